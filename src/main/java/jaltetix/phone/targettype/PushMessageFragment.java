/*
 * Shows push messages fetched from a server in a striped list, after an optional login check. The
 * flow is one-way. onCreate reads the arguments and prepares the message list. onCreateView gates
 * on login and calls postToken, which posts the stored push token (and account id when known) to a
 * URL taken from a string resource. The request calls back into onResult, which rebuilds the
 * message rows and binds them to the ListView. addStatusMessage supplies a single timestamped
 * status row when the server reports failure or sends nothing.
 */
package jaltetix.phone.targettype;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.StripedSimpleAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.utils.NetworkRequest;
import jaltetix.phone.utils.ResultCallback2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageFragment extends Fragment implements ResultCallback2 {
    protected View rootView;
    private String defaultText = AppConfig.absenceClassUrl;
    protected String needLogin;
    private Bundle fragmentArgs;
    private UserSession account;
    private String pageTitle;
    private Context context;
    private ListView messageList;
    /**
     * Rows bound to the list adapter, each a map with the keys message, taskId and time. It is
     * created in onCreate and refilled on every result.
     */
    private List<Map<String, Object>> messages;
    private List<Map<String, Object>> tempMessages = new ArrayList<>();
    private boolean autoRefresh = true;
    private String absenceTag = "Abscence";

    private String receiveMessageText = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity;
        AppConfig.logDebug("onCreate");
        // getArguments() must be non-null here, since both flags are read from it without a check.
        final Bundle bundle = getArguments();
        fragmentArgs = bundle;
        // Only the exact string "true" turns the login gate on; null or any other value skips it.
        needLogin = bundle.getString(AppConfig.needLoginAttr);
        pageTitle = bundle.getString(AppConfig.textAttr);
        account = UserSession.getInstance();
        activity = getActivity();
        context = activity;
        receiveMessageText = getString(StringRes.gcm_server_receive_message);
        messages = new ArrayList<>();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Clears whatever the container held so that only this fragment's layout shows; container
        // must be non-null.
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");
        rootView = inflater.inflate(LayoutRes.absence_class, container, false);
        MainTabActivity.setTitleText(pageTitle);
        if (needLogin != null && needLogin.equals("true")) {
            // A missing user id or token id counts as logged out, so the request waits for the
            // login dialog to succeed.
            if (account == null || account.userId == null || account.tokenId == null) {
                AppConfig.logDebug("needs to log in");
                AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        // On login success the post is started on a new thread, not on the
                        // callback's thread.
                        Thread th = new Thread() {
                            @Override
                            public void run() {
                                postToken();
                            }
                        };
                        th.start();
                    }
                }, false);
            } else {
                AppConfig.logDebug("user login OK");
                postToken();
            }
        } else {
            AppConfig.logDebug("does't need to log in");
            postToken();
        }
        // Returned at once; the list stays empty until onResult binds the server response.
        return rootView;
    }

    private void postToken() {
        final NetworkRequest req = new NetworkRequest();
        req.callback = this;
        final JSONObject params = new JSONObject();
        // The push token is read from the MyPreferences store, and an empty string is sent when no
        // token has been saved.
        final SharedPreferences gcmSP = context.getSharedPreferences(
                "MyPreferences", 0);
        final String gcmTokenId = gcmSP.getString("gcmTokenId", "");
        try {
            params.put("token", gcmTokenId);
            params.put("OS", "Android");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        // The account field is added only when a user id exists, so unauthenticated requests carry
        // just the token and OS.
        if (account.userId != null) {
            try {
                params.put("account", account.userId);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // The target URL is the string resource loaded in onCreate, and this fragment receives the
        // response through onResult.
        req.execute(receiveMessageText, "POST", params);
    }

    @Override
    public void onResult(final Object result) {
        try {
            final JSONObject jsonObj = (JSONObject) result;
            messages.clear();
            String jsonString = null;
            String success = null;
            if (jsonObj != null) {
                JSONArray msgArray = null;
                try {
                    success = jsonObj.getString("success");
                    // Any value other than YES (case ignored), including an empty one, becomes a
                    // status row instead of message rows.
                    if (success.isEmpty() || !success.equalsIgnoreCase("YES")) {
                        addStatusMessage(success);
                    } else {
                        // The messages field is itself read as a string and then parsed as a JSON
                        // array, so it arrives as encoded JSON text.
                        jsonString = jsonObj.getString("messages");
                        msgArray = new JSONArray(jsonString);
                        if (msgArray.length() == 0) {
                        } else {
                            for (int i = 0; i < msgArray.length(); i++) {
                                final JSONObject msgObj = (JSONObject) msgArray.get(i);
                                final Map<String, Object> message = new HashMap<>();
                                message.put("message", msgObj.getString("message"));
                                // Server messages get an empty taskId; status rows use 0 or 1
                                // here.
                                message.put("taskId", "");
                                message.put("time", msgObj.getString("time"));
                                new StringBuilder().append("message = ").append(msgObj.getString("message"));
                                // The list is cleared when each result arrives, so rows from
                                // earlier results are not repeated.
                                messages.add(message);
                            }
                        }
                    }
                } catch (final JSONException e2) {
                    // A parse failure midway keeps the rows already added, and the list is still
                    // bound below.
                    e2.printStackTrace();
                }
            } else {
                // A null result is treated like an empty success value and produces the empty-push
                // status row.
                addStatusMessage("");
            }

            final List<Map<String, Object>> messages2 = messages;
            messageList = (ListView) rootView.findViewById(IdRes2.absence_class_listview);
            // The three keys map in order onto the three row views: taskId to semaster, time to
            // classsName, and message to date_and_section.
            final StripedSimpleAdapter sAdapter = new StripedSimpleAdapter(context,
                    messages2, LayoutRes.absenceclass_simpleadapter, new String[] {"taskId",
                    "time", "message"}, new int[] {IdRes2.semaster, IdRes2.classsName, IdRes2.date_and_section});
            messageList.setAdapter(sAdapter);
        } catch (final Exception e) {
            new StringBuilder().append("error @ save events:").append(e.getLocalizedMessage());
        }
    }

    private void addStatusMessage(final String success) {
        final Map<String, Object> message = new HashMap<>();
        // NO or false (case ignored) produce the failure notice with taskId 0. An empty value
        // produces the blank-message notice with taskId 1. Any other value sets neither key, so
        // that row shows only the time.
        if (success.equalsIgnoreCase("NO") || success.equalsIgnoreCase("false")) {
            message.put("message", "推播訊息接收失敗，請檢查相關推播服務");
            message.put("taskId", "0");
        } else {
            if (success.isEmpty()) {
                message.put("message", "推播訊息為空白，請檢查相關推播服務");
                message.put("taskId", "1");
            }
        }
        final Date date = new Date();
        // Stamps the row with the local time when the status was built, for example 2024年-03月-05日
        // 14:07:09, not with a server time.
        final SimpleDateFormat sfd = new SimpleDateFormat("yyyy年-MM月-dd日  HH:mm:ss");
        final String dateTime = sfd.format(date);
        message.put("time", dateTime);
        messages.add(message);
    }
}
