/*
 * Shows a login form that, after a successful login, swaps to a panel with the reader's name and a
 * list loaded through the parent list fragment. The login button runs a LoadTask whose request
 * passes through loadBytes, which appends an account and a password to every action. The task's
 * listener reads the parser's login info, writes or deletes the kept-credentials file, and fills
 * the shared UserSession. restoreSavedLogin must run before any login, because it sets tmpFileName
 * and tmpFilePath, which that listener writes to. Tapping a list item opens it with the session's
 * tokenId appended, and a long press asks for confirmation and runs a DeleteMessageTask that
 * reloads the list when done.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.targettype.TargetListFragment;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.Base64Codec;
import jaltetix.phone.utils.FileCrypto;

public class LoginFragment2 extends TargetListFragment{

    TextView userNameView;
    private Button logoutButton;
    LinearLayout loginPageLayout;
    LinearLayout lpHylibLayout;
    CheckBox keepCheckBox;
    String tmpFileName;
    String tmpFilePath;
    String account;
    String password;
    UserSession session;
    Map<String, String> loginResult;
    private TextView forgetPwView;
    private TextView signUpView;
    private TextView introView;
    LoadTask loginTask;
    private DeleteMessageTask deleteTask;
    /**
     * Clears the session and both input fields and switches back to the login page. It then
     * re-reads the kept credentials, so a saved account and password reappear in the form.
     */
    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (session != null) {
                session.logout();
            }
            ((EditText) rootView.findViewById(IdRes2.account)).setText("");
            ((EditText) rootView.findViewById(IdRes2.pw)).setText("");
            loginPageLayout.setVisibility(View.VISIBLE);
            lpHylibLayout.setVisibility(View.GONE);
            restoreSavedLogin();
        }
    };
    // Opens the URL stored in the clicked view's tag
    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String url = (String) v.getTag();
            // A view whose tag is null or empty does nothing when clicked.
            if (url != null && url.length() > 0) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(intent);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments. The title is pushed to the tab bar later,
        // and only when it is non-empty.
        title = getArguments().getString(AppConfig.textAttr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears whatever the container held before, so only this fragment's view is shown in it.
        container.removeAllViews();
        session = UserSession.getInstance();
        rootView = inflater.inflate(LayoutRes.nsc_user_info_function, container, false);
        lpHylibLayout = (LinearLayout) rootView.findViewById(IdRes2.lp_hylib_layout);
        userNameView = (TextView) rootView.findViewById(IdRes2.userName);
        logoutButton = (Button) rootView.findViewById(IdRes2.logoutBtn);
        logoutButton.setOnClickListener(logoutClickListener);
        loginPageLayout = (LinearLayout) rootView.findViewById(IdRes2.loginPageLayout);

        forgetPwView = (TextView) rootView.findViewById(IdRes2.hylib_login_forget_pw);
        // Each link view carries its URL as a tag, which linkClickListener reads back on click.
        forgetPwView.setTag(getString(StringRes.website_forget_pw));
        forgetPwView.setOnClickListener(linkClickListener);
        signUpView = (TextView) rootView.findViewById(IdRes2.hylib_login_sign_up);
        signUpView.setTag(getString(StringRes.website_sign_up));
        signUpView.setOnClickListener(linkClickListener);
        introView = (TextView) rootView.findViewById(IdRes2.hylib_login_intro);
        introView.setTag(getString(StringRes.website_indro));
        introView.setOnClickListener(linkClickListener);


        // keepCheckBox must be assigned before restoreSavedLogin runs, because that method ticks
        // it when kept credentials decrypt.
        keepCheckBox = (CheckBox) rootView.findViewById(IdRes2.keepCb);

        ((Button) rootView.findViewById(IdRes2.loginBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed values are read at click time and kept in fields, because loadBytes
                // uses them while the session has no password yet.
                account = ((EditText) rootView.findViewById(IdRes2.account)).getText().toString();
                password = ((EditText) rootView.findViewById(IdRes2.pw)).getText().toString();

                // Cleared so that a result from an earlier attempt cannot count as success for
                // this one.
                loginResult = null;

                // A new task is made on every click, because an AsyncTask can be executed only
                // once.
                loginTask = new LoadTask();
                loginTask.items.add(new TaskListener() {
                    @Override
                    public void onFinished() {
                        // A null map, or any "logined" value other than "true", counts as failure:
                        // an alert is shown and the form and session stay unchanged.
                        loginResult = parser.getLoginInfo();
                        if (loginResult == null || !loginResult.get("logined").equals("true")) {
                            new AlertDialog.Builder(getActivity()).setMessage("登入失敗").setPositiveButton(StringRes.common_confirm, null).show();
                            return;
                        }

                        // Keep or forget the encrypted credentials depending on the checkbox
                        if (keepCheckBox.isChecked()) {
                            try {
                                // The two values are joined with a comma, so "abc" and "pw1"
                                // become "abc,pw1". restoreSavedLogin splits on commas and takes
                                // the first two parts.
                                String account_pw = account + "," + password;
                                byte[] data = FileCrypto.encrypt(account_pw.getBytes());
                                String encryptStr = new String(Base64Codec.encode(data));
                                // Any old file is removed first. openFileOutput writes under
                                // tmpFileName into the app's files directory, which is the same
                                // path restoreSavedLogin built.
                                File tmpFile = new File(tmpFilePath);
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                    AppConfig.logDebug("tmpFile delete in LoginSynchronizeTask");
                                }
                                FileOutputStream fos = getActivity().openFileOutput(tmpFileName, Context.MODE_PRIVATE);
                                fos.write(encryptStr.getBytes());
                                fos.close();
                                AppConfig.logDebug("tmpFile replace in LoginSynchronizeTask");
                            } catch (Exception e) {
                                AppConfig.logDebug(e.toString());
                            }
                        } else {
                            // With the box unchecked, any previously kept credentials are removed.
                            File tmpFile = new File(tmpFilePath);
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                                AppConfig.logDebug("tmpFile delete in LoginSynchronizeTask");
                            }
                        }

                        loginPageLayout.setVisibility(View.GONE);
                        lpHylibLayout.setVisibility(View.VISIBLE);
                        // Setting session.password marks the user as logged in: onCreateView and
                        // loadBytes both test it.
                        session.userId = account;
                        session.password = password;
                        session.readerName = loginResult.get("name");
                        session.tokenId = loginResult.get("tokenId");

                        userNameView.setText(session.readerName);
                    }
                });
                // Executes the task only if it has not already finished.
                if (loginTask.getStatus() != LoadTask.Status.FINISHED) {
                    loginTask.execute();
                }
            }
        });

        // Sets the temp file path and fills in the form if credentials were kept.
        restoreSavedLogin();


        if (title != null && title.length() > 0) {
            MainTabActivity.setTitleText(title);
        }

        // A session that already holds a password skips the form, shows the reader's name and
        // loads the list straight away.
        if (session != null && session.password != null) {
            loginPageLayout.setVisibility(View.GONE);
            lpHylibLayout.setVisibility(View.VISIBLE);
            userNameView.setText(session.readerName);
            startLoad();
        }
        return rootView;
    }

    /**
     * Builds the path of the kept-credentials file inside the app's files directory. If the file
     * exists, it decrypts the file, splits the text on commas and puts the first two parts into
     * the account and password fields. Any failure is printed, for example text with no comma, and
     * the fields may be left unchanged or only partly filled.
     */
    private void restoreSavedLogin() {
        tmpFileName = "tmp.data";
        tmpFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + tmpFileName;
        File tmpFile = new File(tmpFilePath);
        if (tmpFile.exists()) {
            byte[] data = FileCrypto.readFileBytes(tmpFile);
            try {
                String decryptStr = new String(FileCrypto.decrypt(data));
                String[] decryptStrList = decryptStr.split(",");
                ((EditText) rootView.findViewById(IdRes2.account)).setText(decryptStrList[0]);
                ((EditText) rootView.findViewById(IdRes2.pw)).setText(decryptStrList[1]);
                keepCheckBox.setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Appends the session's credentials, or the ones just typed in, to the request
    @Override
    public final byte[] loadBytes(String action) throws Exception {
        // The action must already carry a query string, because the parameters are added with "&"
        // only. For example, "x?a=1" with account "a b" becomes "x?a=1&account=a+b&password=…",
        // since URLEncoder encodes a space as a plus.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(action);
        // Once logged in, the session's credentials are used. Before that, the fields captured at
        // the login click are used, and they must be non-null, since URLEncoder.encode rejects
        // null.
        if (session != null && session.password != null) {
            urlBuilder.append("&account=").append(URLEncoder.encode(session.userId, "UTF-8"));
            urlBuilder.append("&password=").append(URLEncoder.encode(session.password, "UTF-8"));
        } else {
            urlBuilder.append("&account=").append(URLEncoder.encode(account, "UTF-8"));
            urlBuilder.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
        }

        return super.loadBytes(urlBuilder.toString());
    }

    @Override
    public final void setupListView() {
        // Lets the parent build the list first, then attaches this fragment's click and long-click
        // handlers.
        super.setupListView();

        ListView listView = (ListView) rootView.findViewById(IdRes2.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored when there are no links. Otherwise position indexes both the
                // links list and the articles list, so the two lists must line up.
                if (parser.getArticleLinks().isEmpty()) {
                    return;
                }

                Bundle bundle = new Bundle();

                Map<String, String> params = parser.getArticleLinks().get(position);
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);

                    // Only the targetId value gets the token appended: "42" with token "T" becomes
                    // "42&tokenId=T". All other keys are copied unchanged.
                    if ("targetId".equals(key)) {
                        value = value + "&tokenId=" + session.tokenId;
                    }
                    bundle.putString(key, value);
                }

                // The article's title, when it is present and non-empty, is passed under the key
                // "text".
                Object titleValue = parser.getArticles().get(position).get("title");
                String title = titleValue != null ? titleValue.toString() : null;
                if (title != null && title.length() > 0) {
                    bundle.putString("text", title);
                }

                AppConfig.openTargetFragment(getActivity(), bundle);
            }

        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Nothing happens unless the confirm button is chosen.
                new AlertDialog.Builder(getActivity()).setMessage("是否刪除訊息?").setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> map = parser.getArticles().get(position);
                        // Each article's itemAction must be a HashMap whose "url" is a path
                        // relative to the website string, because requestDelete prefixes that
                        // string.
                        HashMap<String, String> actionMap = (HashMap<String, String>) map.get("itemAction");
                        String url = actionMap.get("url");

                        deleteTask = new DeleteMessageTask(url);
                        deleteTask.execute();
                    }
                }).show();
                // Returning true consumes the long press, so the normal item click does not fire
                // as well.
                return true;
            }
        });
    }

    /**
     * Cancels only tasks that have not finished. It is called from both onStop and onDestroy, and
     * cancelling a task that is already cancelled has no effect.
     */
    private void cancelTasks() {
        if (loginTask != null && loginTask.getStatus() != LoadTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
        if (deleteTask != null && deleteTask.getStatus() != DeleteMessageTask.Status.FINISHED) {
            deleteTask.cancel(true);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        cancelTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTasks();
    }

    /**
     * Sends the delete request in the background, then reloads the list with startLoad on the UI
     * thread so that the removed item disappears.
     */
    public final class DeleteMessageTask extends AsyncTask<Void, Integer, Void> {

        private String url;

        public DeleteMessageTask(final String url) {
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return requestDelete();
        }

        @Override
        protected void onPostExecute(Void result) {
            startLoad();
            super.onPostExecute(result);
        }

        private Void requestDelete() {
            try {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(getString(StringRes.website));
                urlBuilder.append(url);

                // Calls the parent's loadBytes directly, bypassing this class's override, so no
                // account or password is appended to the delete URL.
                byte[] results = LoginFragment2.super.loadBytes(urlBuilder.toString());
                StringBuilder builder = new StringBuilder();
                builder.append("qq=").append(new String(results));
            } catch (Exception e) {
                // Errors are only printed. doInBackground still returns normally, so onPostExecute
                // reloads the list unless the task was cancelled.
                e.printStackTrace();
            }
            return null;
        }
    }
}
