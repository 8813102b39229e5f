/*
 * Hosts a configurable WebView page inside the main tab screen, with optional login gating, a
 * toolbar and a theme background. onCreate reads the URL, title and flags from the arguments.
 * onCreateView checks the login state and then runs initViews, either at once or after the login
 * dialog succeeds. initViews wires the WebView, the navigation buttons and the background image.
 * The WebView clients send dial links to the phone dialer, hand downloads to an external viewer,
 * and make the page background transparent on a matching site. The options menu adds one back item
 * that steps through the WebView history.
 */
package jaltetix.phone.targettype;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;


import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.base.BaseFragment;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.app.ResourceIds.StringRes;

public class WebPageFragment extends BaseFragment {
    private View rootView;
    private String targetUrl;
    private WebView webView;
    private String pageTitle;
    protected String needLogin;
    protected ProgressBar progressBar;
    /**
     * Resource name for the background image, taken from the arguments; null or empty disables the
     * background and the transparency logic.
     */
    private String themeBackground;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");
        final Bundle bundle = getArguments();
        targetUrl = bundle.getString(AppConfig.targetUrlAttr);
        // For URLs containing icuitem, the current language is appended as an extra query
        // parameter. For example, a URL ending ?id=3 with language x becomes ?id=3&xlan=x.
        if (targetUrl.contains("icuitem") && AppConfig.currentLang != null)
            targetUrl += "&xlan=" + AppConfig.currentLang;
        pageTitle = bundle.getString(AppConfig.textAttr);
        needLogin = bundle.getString(AppConfig.needLoginAttr);
        themeBackground = bundle.getString(AppConfig.themeBackgroundAttr);
        // Needed so that onCreateOptionsMenu is called and the back item is added to the action
        // bar.
        setHasOptionsMenu(true);
        new StringBuilder().append("curThemeBackground = ").append(themeBackground);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        MainTabActivity.setTitleText(pageTitle);
        AppConfig.setTitleAndResetIcon(getActivity(), pageTitle);
        // Removes earlier content so that this page replaces it in the shared container.
        container.removeAllViews();
        rootView = inflater.inflate(LayoutRes.targettype_html, container, false);

        if (needLogin != null && needLogin.equals("true")) {
            final UserSession account = UserSession.getInstance();
            // Without a user id or token id, view setup waits for the login dialog. Until then the
            // inflated layout is shown with no WebView configured and nothing loaded.
            if (account == null || account.userId == null || account.tokenId == null) {
                AppConfig.logDebug("needs to log in");
                AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        initViews();
                    }
                }, false);
            } else {
                AppConfig.logDebug("user login OK");
                initViews();
            }
        } else {
            AppConfig.logDebug("does't need to log in");
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(IdRes2.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        final Bundle bundle = getArguments();
        final String displayTool = bundle.getString(AppConfig.displayToolAttr);
        // The toolbar stays visible only when displayTool equals the toolbar tag; a missing value
        // hides it.
        if (!(displayTool != null && displayTool.equals(AppConfig.webviewWithToolbarTag)))
            ((LinearLayout) rootView.findViewById(IdRes2.webToolbar)).setVisibility(View.GONE);
        // The WebView must be looked up first, because the navigation handlers and the page
        // callbacks all use the webView field.
        setupWebView();
        setupNavButtons();
        new StringBuilder().append("curThemeBackground = ").append(themeBackground);
        if (themeBackground != null)
            applyBackground();
    }

    private void setupNavButtons() {
        ImageView imgWebviewPrevPage = (ImageView) rootView.findViewById(IdRes2.imgWebviewPrevPage);
        ImageView imgWebviewNextPage = (ImageView) rootView.findViewById(IdRes2.imgWebviewNextPage);
        ImageView imgWebviewRefresh = (ImageView) rootView.findViewById(IdRes2.imgWebviewRefresh);
        // Alpha 150 out of 255 draws the buttons at roughly 59 percent opacity, so they sit
        // lightly over the page.
        imgWebviewPrevPage.setAlpha(150);
        imgWebviewNextPage.setAlpha(150);
        imgWebviewRefresh.setAlpha(150);
        imgWebviewPrevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Back and forward do nothing at the ends of the history rather than leaving the
                // page.
                if (webView.canGoBack())
                    webView.goBack();
            }
        });
        imgWebviewNextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });
        imgWebviewRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                webView.reload();
            }
        });
    }

    private void applyBackground() {
        // Loads the drawable named by themeBackground. Nothing changes if the drawable or the
        // background view cannot be found.
        final Drawable bg = AppConfig.loadDrawable(getActivity(), themeBackground);
        if (bg != null) {
            final View bgView = rootView.findViewById(IdRes2.iv_background);
            new StringBuilder().append("bgView = ").append(bgView);
            if (bgView != null) {
                ((ImageView) bgView).setImageDrawable(bg);
            }
        }
    }

    private void setupWebView() {
        webView = (WebView) rootView.findViewById(IdRes2.web);
        final WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled so that script-driven pages can run and keep
        // local state.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Display web pages in limited size set in the meta tag in the html code
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        AppConfig.logDebug(targetUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // tel: links go to the dialer, and only when an app can handle the intent.
                // Returning true in both cases stops the WebView from trying to load the tel: URL
                // itself.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    ComponentName dialer = null;
                    if (getActivity() != null)
                        dialer = intent.resolveActivity(getActivity().getPackageManager());
                    if (null != dialer)
                        startActivity(intent);
                    return true;
                }
                // Every other URL returns false, so the WebView keeps navigating in place.
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // The spinner shown in initViews is hidden on the first finished page, whatever
                // that page is.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
                if (themeBackground == null || themeBackground.length() <= 0)
                    return;
                new StringBuilder().append("ConstantClass.APP_WEBSITE_CP = ").append(AppConfig.cpWebsiteUrl);
                new StringBuilder().append("targetUrl = ").append(targetUrl);
                // indexOf <= 0 rejects a URL without wsxd/ (-1) and one that starts with it (0).
                if (targetUrl.indexOf("wsxd/") <= 0) // 不是CP的網站
                    return;
                final String tempTarget = targetUrl.substring(0, targetUrl.indexOf("wsxd/") + 5);
                if (AppConfig.cpWebsiteUrl.indexOf("wsxd/") <= 0)
                    return;
                // The WebView becomes transparent, so the theme image shows through, only when
                // this prefix matches the configured site's prefix, ignoring case.
                if (tempTarget.equalsIgnoreCase(AppConfig.cpWebsiteUrl.substring(0, AppConfig.cpWebsiteUrl.indexOf("wsxd/") + 5)))
                    webView.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                new StringBuilder().append("errorCode:").append(errorCode).append(",description:").append(description).append(",failingUrl:")
                        .append(failingUrl);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Defers to the default SSL handling, which cancels loading of the failing
                // resource.
                super.onReceivedSslError(view, handler, error);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                new StringBuilder().append("Download url:").append(url).append(",userAgent;").append(userAgent).append(",contentDisposition;")
                        .append(contentDisposition).append(",mimetype;").append(mimetype).append(",contentLength;").append(contentLength);
                // Downloads leave the app and go to an external viewer for the URL.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // URLs containing a hyphen are tied to the Chrome package instead of any app that
                // can view them.
                if (url.contains("-"))
                    intent.setPackage("com.android.chrome");
                startActivity(intent);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
                new StringBuilder().append("onCreateWindow resultMsg: ").append(resultMsg);
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                new StringBuilder().append("onJsAlert, url: ").append(url).append(", message:").append(message).append(", result:").append(result);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onCloseWindow(final WebView window) {
                // When a page closes its window, the view steps back in history instead of being
                // removed.
                if (window.canGoBack())
                    window.goBack();
            }

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                new StringBuilder().append(consoleMessage.message()).append(" -- From line ").append(consoleMessage.lineNumber()).append(" of ").append(consoleMessage.sourceId());
                // A script tried to close the page: step back or reload the start page instead
                if ("Scripts may close only the windows that were opened by it.".equals(consoleMessage.message())) {
                    if (webView.canGoBack())
                        webView.goBack();
                    else
                        webView.loadUrl(targetUrl);
                }
                // Returning true marks every console message as handled, so the WebView does not
                // log it by default.
                return true;
            }
        });
        webView.loadUrl(targetUrl);
        // When no URL was supplied, the user sees a system-error toast about the missing web path.
        if (targetUrl == null)
            AppConfig.showToast(getActivity(), getResources().getText(StringRes.system_error_web_path_null));
        if ((themeBackground != null) && themeBackground.length() > 0) {
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        // Item id 1, labelled previous page, is always shown as an action, and
        // onOptionsItemSelected matches on that id.
        menu.add(0, 1, 0, "上一頁").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        final int id = item.getItemId();
        switch (id) {
            case 1:
                if (webView != null && webView.canGoBack())
                    webView.goBack();
                break;
        }
        // Returns false even after handling id 1, so the selection is never reported as consumed.
        return false;
    }

}
