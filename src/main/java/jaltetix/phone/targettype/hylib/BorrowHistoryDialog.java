/*
 * Opens the user's e-book lending history or e-book shelf in a WebView inside a dialog, already
 * logged in. onCreate builds an XML login request from the session credentials, library settings,
 * time and device IP, AES-encrypts it, and Base64- and URL-encodes it into the authCenter URL.
 * onCreateView loads that URL and keeps all further navigation inside the WebView. onResume sizes
 * the window and maps the back key to web history.
 */
package jaltetix.phone.targettype.hylib;

import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

public final class BorrowHistoryDialog extends DialogFragment {
    private View view;
    private String account;
    private String password;
    private String unit;
    private String homepageUrl;
    private String authUrl;
    private String redirectUrl;
    private String action;
    private String hyreadType;
    private String colibId;
    /**
     * Public and read in onResume for the window size, so the caller sets them before the dialog
     * is shown.
     */
    public int windowWidth;
    public int windowHeight;

    WebView webView;
    ProgressBar progressBar;

    private Button closeButton;
    public static BorrowHistoryDialog newInstance() {
        BorrowHistoryDialog fragment = new BorrowHistoryDialog();
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments nothing is built and authUrl stays null when onCreateView loads it.
        Bundle arguments = getArguments();

        if (arguments != null) {
            action = arguments.getString(AppConfig.methodAttr);

            try {
                // 帳號
                account = UserSession.getInstance().userId;
                //密碼
                password = UserSession.getInstance().password;
                homepageUrl = getString(ResourceIds.StringRes.ebookHomepage);
                unit = getString(ResourceIds.StringRes.ebookUnit);
                hyreadType = getString(ResourceIds.StringRes.ebookHyreadType);

                // The method argument chooses the redirect page; for any other value redirectUrl
                // stays null and StringBuilder appends the text "null" as rdurl.
                if ("myLendHistory".equals(action)) {
                    // 借閱紀錄
                    redirectUrl = getString(ResourceIds.StringRes.myLendhistoryUrl);
                } else if ("myEbook".equals(action)) {
                    // myebook
                    redirectUrl = getString(ResourceIds.StringRes.myEbookUrl);
                }

                if (homepageUrl != null && !homepageUrl.endsWith("/")) {
                    // 結尾加上"/"
                    homepageUrl = homepageUrl + "/";
                }

                Date curDate = new Date(System.currentTimeMillis()) ;
                // Local time in the form 2024/01/31 13:05:09 style, 24-hour, wrapped in CDATA
                // below.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String time = formatter.format(curDate);
                StringBuffer xmlBuf = new StringBuffer();
                xmlBuf.append("<request>");
                xmlBuf.append("<action>login</action>");
                xmlBuf.append("<time><![CDATA["+time+"]]></time>");
                xmlBuf.append("<hyreadtype>"+hyreadType+"</hyreadtype>");
                xmlBuf.append("<unit>"+unit+"</unit>");
                xmlBuf.append("<colibid>");
                // The colibid element is always written, but it gets content only for hyread type
                // "3" with a non-null colibId.
                if (hyreadType != null && "3".equals(hyreadType)) {
                    if (colibId != null) {
                        xmlBuf.append(colibId);
                    }
                }
                xmlBuf.append("</colibid>");
                xmlBuf.append("<account><![CDATA["+account+"]]></account>");
                xmlBuf.append("<passwd><![CDATA["+password+"]]></passwd>");
                // An empty result from getLocalIpAddress appears here as the text "null".
                xmlBuf.append("<guestIP>" + getLocalIpAddress() + "</guestIP>");
                xmlBuf.append("</request>");

                Cipher c = null;
                byte[] keyword = "YOUR_AES_KEY_16B".getBytes();

                SecretKeySpec key = new SecretKeySpec(keyword, "AES");
                // The XML is encrypted with the platform default charset, Base64-encoded without
                // line breaks, and then URL-encoded so '+', '/' and '=' survive as the data query
                // value.
                c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, key);
                byte[] encVal = c.doFinal(xmlBuf.toString().getBytes());
                String encData = Base64.encodeToString(encVal, Base64.NO_WRAP);
                encData = URLEncoder.encode(encData, "utf-8");

                // Final form: homepage + "service/authCenter.jsp?data=" + encoded payload +
                // "&rdurl=" + redirect URL.
                authUrl = new StringBuilder(homepageUrl)
                        .append("service/authCenter.jsp?data=").append(encData)
                        .append("&rdurl=").append(redirectUrl).toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(1);
        view = inflater.inflate(ResourceIds.LayoutRes.fragment_borrow_history, container, false);
        progressBar = ((ProgressBar)view.findViewById(ResourceIds.IdRes2.progress_history));

        webView = (WebView) view.findViewById(ResourceIds.IdRes2.webView);
        // JavaScript is enabled so script-driven pages behind the login can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading every link in this same WebView keeps the logged-in browsing inside the
                // dialog instead of handing it to a browser.
                webView.loadUrl(url);

                return true;
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar is shown for every page load and hidden when it finishes,
                // including redirects.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(authUrl);

        closeButton = (Button) view.findViewById(ResourceIds.IdRes2.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Window windowObj = getDialog().getWindow();
        // The dialog is sized on each resume from the public width and height fields, with a
        // transparent background so the layout's own backdrop shows.
        windowObj.setLayout(windowWidth, windowHeight);
        windowObj.setBackgroundDrawableResource(android.R.color.transparent);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on key-up: it steps back in web history when possible, and the
                // event is consumed either way, so back never closes the dialog; the close button
                // does. Other keys return false and fall through.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if ((webView != null) &&
                            (webView.canGoBack()))
                        webView.goBack();
                } else {
                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Returns the first non-loopback address found across all interfaces, which may be IPv4 or
     * IPv6 depending on enumeration order, or null when none exists or enumeration fails.
     */
    private static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface)en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                        return inetAddress.getHostAddress().toString();
                }
            }

        }
        catch (SocketException ex)
        {
            // 無法取得其他IP

        }

        return null;
    }
}
