/*
 * Shows a login form, an online library-card application page, or, once logged in, a user-function
 * page that loadPage fills from the ReaderInfoModel:userInfoFunctions action. Login runs a
 * LoginSynchronizeTask that is given the keep checkbox state. Its listener greets the reader,
 * updates the tab badge with the book count and switches to the function page. The apply page's
 * agree button runs a BookHoldTask for the module and method taken from the arguments, then opens
 * a QuestionnaireFragment built from the first book entry. Credentials kept in tmp.data are
 * decrypted into the form when the view is built, and pending tasks are cancelled on stop and
 * destroy.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds.DrawableRes;
import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.LoginSynchronizeTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.FileCrypto;

public class UserInfoFragment extends TargetTypeListFragment {

    ScrollView userInfoLayout;
    RelativeLayout lpHylibLayout;
    RelativeLayout loginPageLayout;
    RelativeLayout applyPageLayout;
    String account;
    String password;
    CheckBox keepCheckBox;
    private String pageName;
    private Button applyButton;
    private TextView applyInfoContent;
    private String tmpFilePath;
    private String tmpFileName;
    String action2;
    String module2;
    LoginSynchronizeTask loginTask;
    BookHoldTask moduleTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // module2 and action2 come from the arguments and drive the application task. The
        // inherited action, method and module fields are set to fixed values, whatever the
        // arguments hold.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        module2 = args.getString(AppConfig.moduleAttr);
        action2 = args.getString(AppConfig.methodAttr);
        pageName = args.getString(AppConfig.logoImageAttr);
        action = "ReaderInfoModel:userInfoFunctions";
        method = "userInfoFunctions";
        module = "ReaderInfoModel";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppConfig.setTitleAndResetIcon(getActivity(), title);
        container.removeAllViews();
        session = UserSession.getInstance();
        contentView = inflater.inflate(LayoutRes.hylib_user_info_function, container, false);
        userInfoLayout = (ScrollView) contentView.findViewById(IdRes2.user_info_layout);
        lpHylibLayout = (RelativeLayout) contentView.findViewById(IdRes2.lp_hylib_layout);
        loginPageLayout = (RelativeLayout) contentView.findViewById(IdRes2.loginPageLayout);
        applyPageLayout = (RelativeLayout) contentView.findViewById(IdRes2.applyPageLayout);
        applyInfoContent = (TextView) contentView.findViewById(IdRes2.applyInfoContent);
        applyInfoContent.setMovementMethod(new ScrollingMovementMethod());

        applyButton = (Button) contentView.findViewById(IdRes2.applyBtn);
        // The apply button is hidden only when show_online_apply_card equals "false", ignoring
        // case; any other value keeps it visible.
        if (getActivity() != null && getActivity().getResources().getString(StringRes.show_online_apply_card).equalsIgnoreCase("false")) {
            applyButton.setVisibility(View.GONE);
        }

        ((ImageView) contentView.findViewById(IdRes2.logoImageView)).setBackgroundResource(DrawableRes.logo_name);

        ((Button) contentView.findViewById(IdRes2.applyBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the login form for the application page, and applyCancelBtn swaps them
                // back.
                loginPageLayout.setVisibility(View.GONE);
                applyPageLayout.setVisibility(View.VISIBLE);
            }
        });

        ((Button) contentView.findViewById(IdRes2.loginBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account = ((EditText) contentView.findViewById(IdRes2.account)).getText().toString();
                password = ((EditText) contentView.findViewById(IdRes2.pw)).getText().toString();
                // An empty account or password shows an error dialog instead of starting the task.
                if (account != null && account.length() > 0 && password != null && password.length() > 0) {
                    // The checkbox state is handed to the task; nothing in this fragment writes
                    // the credentials file.
                    loginTask = new LoginSynchronizeTask(getActivity(), account, password
                            , AppConfig.dataSource + "ReaderInfoModel:ReaderLogin", true, keepCheckBox.isChecked());
                    loginTask.addListener(new TaskListener() {
                        @Override
                        public void onFinished() {
                            // Only a successful login changes the view. On failure the form stays
                            // as it was.
                            if (loginTask.loggedIn) {
                                // The greeting and the badge update happen only when the session
                                // has a non-empty readerCode. The switch to the function page
                                // happens for any successful login.
                                if (UserSession.getInstance().readerCode != null && UserSession.getInstance().readerCode.length() > 0) {
                                    String s = "Hello ~ ";
                                    s = s + UserSession.getInstance().readerName + "\n" + UserSession.getInstance().readerCode;
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(s)
                                            .setPositiveButton(StringRes.common_confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                    AppConfig.logDebug(UserSession.getInstance().bookCount + ".....");
                                    // A book count of zero or less leaves the badge untouched.
                                    if(UserSession.getInstance().bookCount > 0){
                                        MainTabActivity.updateTabBadge(UserSession.getInstance().bookCount, true);
                                    }
                                }
                                userInfoLayout.setVisibility(View.GONE);
                                lpHylibLayout.setVisibility(View.VISIBLE);
                                loadPage();
                            }
                        }
                    });
                    loginTask.execute();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(StringRes.common_error)
                            .setMessage(getActivity().getString(StringRes.hylib_login_error_msg_account_pw_cant_be_empty))
                            .setPositiveButton(StringRes.common_confirm, null)
                            .show();

                }
            }
        });

        ((Button) contentView.findViewById(IdRes2.applyAgreeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moduleTask = new BookHoldTask(getActivity(), null, module2 + ":" + action2);
                moduleTask.addListener(new TaskListener() {
                    @Override
                    public void onFinished() {
                        // Nothing happens when the task has no handler or did not succeed.
                        if (moduleTask.getHandler() != null) {
                            if (!moduleTask.isSucceeded())
                                return;

                            // The handler must be a BookDetailResult, or these casts throw.
                            List<Map<String, Object>> tabList = ((BookDetailResult) moduleTask.getHandler()).tabList;
                            HashMap<String, Object> tabListAttributes = ((BookDetailResult) moduleTask.getHandler()).tabListAttributes;
                            List<Map<String, String>> bookList = ((BookDetailResult) moduleTask.getHandler()).bookList;

                            // A null or empty bookList stops here. The form opens only when there
                            // is at least one entry, and only the first entry is used.
                            if (bookList != null) {
                                if (bookList != null && bookList.size() == 0)
                                    return;

                                Map<String, String> bookDetail = ((BookDetailResult) moduleTask.getHandler()).bookList.get(0);

                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();

                                // Open the application form described by the first entry
                                Bundle args = new Bundle();
                                // The entry must hold name, submitModule and submitMethod, or
                                // toString throws. With submitModule "M" and submitMethod "send",
                                // the action becomes "M:send".
                                args.putString("title", bookDetail.get("name").toString());
                                args.putString("action"
                                        , bookDetail.get("submitModule").toString() + ":" + bookDetail.get("submitMethod").toString());

                                args.putString("name"
                                        , bookDetail.get("name").toString());

                                // The cast needs the handler's tabList to be a Serializable list
                                // type.
                                args.putSerializable("tabList", (Serializable) tabList);
                                args.putSerializable("tabListAttributes", tabListAttributes);
                                Fragment fragment = new QuestionnaireFragment();
                                fragment.setArguments(args);
                                // Replaces the tab content area and adds the change to the back
                                // stack, so Back returns to this page.
                                transaction.replace(IdRes2.realtabcontent, fragment);
                                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }
                    }
                });
                moduleTask.execute();
            }
        });

        ((Button) contentView.findViewById(IdRes2.applyCancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginPageLayout.setVisibility(View.VISIBLE);
                applyPageLayout.setVisibility(View.GONE);
            }
        });

        // Restore the saved account and password from the encrypted temp file
        tmpFileName = "tmp.data";
        // Same file and format as the file the login task may keep. If it exists, it is decrypted
        // and split on commas, and the first two parts fill the form.
        tmpFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + tmpFileName;
        keepCheckBox = (CheckBox) contentView.findViewById(IdRes2.keepCb);
        File tmpFile = new File(tmpFilePath);
        if (tmpFile.exists()) {
            byte[] data = FileCrypto.readFileBytes(tmpFile);
            try {
                String decryptStr = new String(FileCrypto.decrypt(data));
                String[] decryptStrList = decryptStr.split(",");
                ((EditText) contentView.findViewById(IdRes2.account)).setText(decryptStrList[0]);
                ((EditText) contentView.findViewById(IdRes2.pw)).setText(decryptStrList[1]);
                keepCheckBox.setChecked(true);
            } catch (Exception e) {
                // A file that fails to decrypt or split is only printed, and the form may stay
                // empty or be only partly filled.
                e.printStackTrace();
            }
        }

        String url = getActivity().getString(StringRes.website_forget_pw);
        // The forget-password link is shown only when that string is non-empty. The click handler
        // reads the string again when clicked.
        if (url != null & url.length() > 0) {
            TextView forgetPW = ((TextView) contentView.findViewById(IdRes2.forgetPW));
            forgetPW.setVisibility(View.VISIBLE);
            forgetPW.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getActivity().getString(StringRes.website_forget_pw);
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
                    startActivity(intent);                        }
            });
        }

        Button cancelBtn = ((Button) contentView.findViewById(IdRes2.cancelBtn));
        // Not every layout has this button, hence the null check. The button only empties both
        // fields.
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) contentView.findViewById(IdRes2.account)).setText("");
                    ((EditText) contentView.findViewById(IdRes2.pw)).setText("");
                }
            });
        }

        // A session that already holds a password skips the login form and loads the function page
        // straight away.
        if (session != null && session.password != null) {
            userInfoLayout.setVisibility(View.GONE);
            lpHylibLayout.setVisibility(View.VISIBLE);
            loadPage();
        }
        return contentView;
    }

    /**
     * Left empty, so this fragment adds no items to the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Cancels only tasks still pending or running. It runs on both stop and destroy, and a second
     * cancel has no effect.
     */
    private void cancelTasks() {
        if (moduleTask != null && moduleTask.getStatus() != AsyncTask.Status.FINISHED) {
            moduleTask.cancel(true);
        }
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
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

}
