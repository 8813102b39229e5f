/*
 * Displays a web page in a WebView whose address depends on the current user's id. onCreate reads
 * the login flag and title from the arguments and takes the UserSession. onCreateView inflates the
 * layout and sets the title. It then builds the address at once, or only after the login dialog
 * reports success. buildUrl picks one of two prefixes from the id's length and calls loadWebView,
 * which configures the WebView and loads the result, so rootView must already be inflated when
 * either runs.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;

/**
 * Shows a web page whose address is built from the logged-in user's id, asking for login first
 * when the arguments require it.
 */
public final class StudentClassFragment extends Fragment {

    private WebView webView;

    protected String needLogin;
    private String title;
    private UserSession userSession;
    private Bundle arguments;
    private Context activity;

    private String url;
    /**
     * Used when the trimmed user id has exactly 8 characters. secondaryUrlPrefix covers every
     * other length, including an empty id.
     */
    private String primaryUrlPrefix =AppConfig.studentClassUrl;
    private String secondaryUrlPrefix =AppConfig.teacherClassUrl;

    /** Root View */
    protected View rootView;

    public StudentClassFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");

        arguments = getArguments();
        // getArguments() must be non-null here, so this fragment has to be created with an
        // arguments bundle.
        needLogin = arguments.getString(AppConfig.needLoginAttr);
        title = arguments.getString(AppConfig.textAttr);
        userSession = UserSession.getInstance();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is cleared before inflating, so a null container fails on this line.
        container.removeAllViews();

        AppConfig.logDebug("onCreateView");
        rootView = inflater.inflate(R.layout.targettype_html, container, false);
        MainTabActivity.setTitleText(title);

        // Only the exact string "true" requires login; a missing value or any other text loads the
        // page straight away.
        if(null != needLogin && needLogin.equals("true")) {
            if(null == userSession || null == userSession.userId || null == userSession.tokenId) {
                AppConfig.logDebug("needs to log in");
                // The page is built only from the success callback, so until login succeeds the
                // WebView stays blank.
                AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        buildUrl();
                    }
                }, false);
            } else {
                AppConfig.logDebug("user login OK");
                buildUrl();
            }
        } else {
            AppConfig.logDebug("does't need to log in");
            buildUrl();
        }
        return rootView;
    }

    private void buildUrl() {
        // userSession is null-checked only in the login branch. The other paths read it directly,
        // so it must be non-null whenever buildUrl runs.
        String userId = userSession.userId;
        // The trimmed id length picks the prefix, but the untrimmed id is appended. "12345678"
        // uses primaryUrlPrefix, "1234567" uses secondaryUrlPrefix.
        url = userId == null ? null
                : (userId.trim().length() != 8 ? (secondaryUrlPrefix + userId) : (primaryUrlPrefix + userId));
        loadWebView();
    }

    private void loadWebView() {
        // Looked up again on every call, so each call reconfigures the same WebView inside
        // rootView before loading.
        webView = (WebView) rootView.findViewById(R.id.web);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Wide viewport plus overview mode opens the page zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        AppConfig.logDebug(url);
        // A null url still reaches loadUrl. The check below only adds a Toast with the resource
        // message after this call.
        webView.loadUrl(url);

        if (url == null) {
            AppConfig.showToast(getActivity(), getResources().getText(R.string.system_error_web_path_null));
        }
    }

}
