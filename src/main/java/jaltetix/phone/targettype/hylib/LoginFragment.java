/*
 * Runs a login screen. When its view is built, it reads a saved account and password from an
 * encrypted file in app storage, fills the fields (masking the account), and loads two sorted
 * lists from SharedPreferences: stored accounts and per-account use-statement flags. The login
 * button checks input, starts a LoginSynchronizeTask and, once the task reports loggedIn, updates
 * push-topic subscriptions, then shows a user notice or asks the user to accept a use statement,
 * saving that acceptance back to preferences. currentAccount keeps the unmasked account, because
 * the account field often shows a masked copy. The focus listener, list picks and the
 * pendingAccount check in onResume all write to it. The login task is cancelled in onStop and
 * onDestroy.
 */
package jaltetix.phone.targettype.hylib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.GipApplication;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.model.AccountItem;
import jaltetix.phone.task.LoginSynchronizeTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.Base64Codec;
import jaltetix.phone.utils.CryptoUtils;
import jaltetix.phone.utils.FileCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登入 Fragment
 */
public final class LoginFragment extends Fragment {
    // the fragment initialization parameters
    Bundle fragmentArgs;
    /**
     * Task started by the most recent login click. Its listener reads loggedIn from this field,
     * and cancelLoginTask cancels it if it has not finished.
     */
    LoginSynchronizeTask loginTask;

    private TextView loginDescription;

    /**
     * accountEdit may show a masked account. The value actually sent to login comes from
     * currentAccount, except when the field has focus or inputHiddenCodeOption is 2.
     */
    EditText accountEdit, pwdEdit;
    private Button loginButton;
    private Button forgetPwdButton;
    /**
     * These two sections take turns being visible: the select-account button and a list pick
     * switch between them.
     */
    LinearLayout loginSection, pickAccountSection;
    private LinearLayout accountEventSection;
    private LinearLayout applySection;
    private View rootView;
    private Button addAccountButton;
    private Button cancelButton;
    private Button selectAccountButton;

    private RecyclerView accountsRecycler;
    /**
     * Read from a boolean resource in onCreate. When true, the account-event section with the
     * select and add buttons is made visible.
     */
    boolean multiAccountEnabled;
    /**
     * Read from a resource in onCreate. When true, the apply section that opens ApplyPageFragment
     * is made visible.
     */
    boolean applySectionEnabled;
    private AccountAdapter accountAdapter;
    /**
     * Password from the decrypted tmp.data file. It stays empty when the file is absent or holds
     * no second field.
     */
    private String savedPassword;
    /**
     * Unmasked account text. Login, the FCM topic names and the use-statement lookup are all based
     * on this value, not on the text currently shown in accountEdit.
     */
    String currentAccount; //current Account value for check
    Switch saveAccountSwitch;
    /**
     * From the "backHome" argument, false by default. When true, the cancel button leaves this
     * screen by clearing the back stack or selecting the home tab.
     */
    boolean backHome;
    /**
     * Value of the AppConfig.textAttr argument. It is passed on to AddAccountFragment.newInstance.
     */
    String targetKey;
    /**
     * Account read from tmp.data when the view is created, or an empty string. After a login with
     * a different account, its personal FCM topic is unsubscribed.
     */
    String savedAccount;
    /**
     * From the "PREVIOUS_PAGE" argument. Cancel compares it with "TargetTypeHyLibQrcodeOption" to
     * choose where to go.
     */
    String previousPage;
    //本地的帳號

    List<AccountItem> accountItems;
    /**
     * Entries loaded from the use_statements preferences. Each holds an account and whether its
     * use statement was accepted; the login callback scans them by account.
     */
    List<AccountItem> useStatementItems;
    /**
     * Tracks whether pickAccountSection is showing, so the select button can toggle it. A list
     * pick resets it to false.
     */
    boolean accountListShown = false;
    /**
     * Account chosen in AddAccountFragment while this fragment was replaced. onResume applies it
     * once and then clears it.
     */
    String pendingAccount; //for setting account

    public static boolean enabled = false;
    // openHomeTab is set when the home tab is chosen in place of another; while loginJustFinished
    // is true, a page that needs login skips the login page once.
    public static boolean openHomeTab, loginJustFinished;

    /**
     * Optional callback. When a login succeeds it runs first, before topic subscriptions and
     * dialogs.
     */
    public LoginSuccessListener loginSuccessListener;

    /**
     * Callback for a login task that finished with loggedIn set.
     */
    public interface LoginSuccessListener {
        void onLoginSuccess();
    }


    /**
     * Reads the arguments and the module feature flags once per fragment instance, before any view
     * is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, fragmentArgs stays null and that null bundle is later passed to
        // ApplyPageFragment. targetKey and previousPage stay null as well.
        if (getArguments() != null) {
            fragmentArgs = getArguments();
            backHome = fragmentArgs.getBoolean("backHome", false);
            targetKey = getArguments().getString(AppConfig.textAttr);
            previousPage = getArguments().getString("PREVIOUS_PAGE");
        }

        // Both flags come from boolean resources. onCreateView only uses them to make the
        // account-event and apply sections visible.
        multiAccountEnabled =
                this.getActivity().getResources().getBoolean(R.bool.enableMultiAccountModule);
        applySectionEnabled =
                this.getActivity().getResources().getBoolean(R.bool.enableApplySection);
    }

    /**
     * Builds the view, restores any saved login, wires every button and loads the account lists.
     * It returns the inflated root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_target_type_hy_lib_login, container, false);
        AppConfig.setTitleAndResetIcon(getActivity(), "使用者登入");
        AppConfig.clearNavigationIcon(getActivity());
        // Shows the tab bar while this screen is up. onStop sets it visible again.
        MainTabActivity.setTabViewVisible(true);
        loginSection    = (LinearLayout)rootView.findViewById(R.id.linear_login_section);
        accountEventSection = (LinearLayout) rootView.findViewById(R.id.linear_account_event_section);
        pickAccountSection = (LinearLayout)rootView.findViewById(R.id.linear_pick_account_section);

        accountEdit = (EditText) rootView.findViewById(R.id.edit_account);
        pwdEdit     = (EditText) rootView.findViewById(R.id.edit_pwd);
        loginDescription = rootView.findViewById(R.id.text_login_description);
        saveAccountSwitch = (Switch)rootView.findViewById(R.id.switch_save_account);
        accountsRecycler = (RecyclerView)rootView.findViewById(R.id.rcl_accounts);

        forgetPwdButton = (Button)rootView.findViewById(R.id.text_forget_pwd);
        // The hints, the forget-password label and the description text are all service parameters
        // looked up by key, so their content comes from the running application's configuration.
        accountEdit.setHint(GipApplication.getInstance().getServiceParam("webpac.AppLogin.idHint"));
        pwdEdit.setHint(GipApplication.getInstance().getServiceParam("webpac.AppLogin.pwdHint"));
        forgetPwdButton.setText(GipApplication.getInstance().getServiceParam("webpac.AppLogin.btnLink.Message"));
        loginDescription.setText(GipApplication.getInstance().getServiceParam("webpac.AppLogin.Message"));
        // A custom description color is used only when enabled. Otherwise the navigation bar color
        // is used.
        if (getResources().getBoolean(R.bool.enableLoginDescriptionCustomColor)) {
            loginDescription.setTextColor(getResources().getColor(R.color.custom_login_description_color));
        } else {
            loginDescription.setTextColor(getResources().getColor(R.color.custom_navigation_bar_color));
        }
        // Visibility is only ever switched to VISIBLE here. When the flag is off, the layout's own
        // setting applies.
        if (this.getActivity().getResources().getBoolean(R.bool.enableForgetPwd)) {
            forgetPwdButton.setVisibility(View.VISIBLE);
        }
        // Opens the configured forget-password URL with an ACTION_VIEW intent, so an external app
        // handles it.
        forgetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = GipApplication.getInstance().getServiceParam("webpac.AppLogin.btnLink.Url");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        // Reset to empty strings before the file is read. The FCM step then sees "" rather than
        // null when nothing was saved.
        savedAccount="";
        savedPassword="";

        File dataDir = this.getActivity().getFilesDir();
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        // tmp.data in the app files directory holds the encrypted saved login, which decrypts to
        // account and password separated by a comma.
        String encryTargetFilePath = dataDir.getAbsolutePath()+"/tmp.data";
        File accountDataTmpFile = new File(encryTargetFilePath);
        if (accountDataTmpFile.exists()) {
            // Decrypts and splits on commas, using the first two fields. For example, "A123,pw"
            // gives account A123 and password pw. A payload without a comma sets savedAccount,
            // then throws on tmpData[1]; the catch leaves the password empty and the rest of the
            // steps undone.
            byte[] readBytes = FileCrypto.readFileBytes(accountDataTmpFile);
            try {
                byte[] encryData;
                encryData = FileCrypto.decrypt(readBytes);
                String savedUser = new String (encryData);
                String[] tmpData = savedUser.split(",");
                savedAccount = tmpData[0];
                savedPassword= tmpData[1];
                // currentAccount must hold the plain account, because the field is given the
                // masked form on the next lines.
                currentAccount = savedAccount;
                String maskAccount = maskAccount(savedAccount);
                accountEdit.setText(maskAccount);
                pwdEdit.setText(savedPassword);
                saveAccountSwitch.setChecked(true);
                // The account is already filled in, so focus goes to the password field.
                focusInput(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            //沒有
            focusInput(0);
        }

        // Option 2 turns both fields into password inputs and adds no masking listener. In that
        // mode the login handler reads the account straight from the field.
        if (this.getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption)== 2) {
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else {
            // For other options, masking depends on focus. Gaining focus clears the field so the
            // user types a fresh account. Losing focus copies the typed text into currentAccount
            // and then shows the masked copy, so masked text is never read back as the account.
            accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        //點選進入時，
                        accountEdit.setText("");
                    }else {
                        //點選離開時, 遮罩帳號
                        currentAccount = accountEdit.getText().toString();
                        String maskAccount = maskAccount(currentAccount);
                        accountEdit.setText(maskAccount);
                    }
                }
            });
        }

        // Toggles the stored-account list when at least one account is loaded. Otherwise it shows
        // a toast asking the user to add an account first.
        selectAccountButton = (Button) rootView.findViewById(R.id.btn_select_account);
        selectAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountItems.size() > 0) {
                    //有帳號存在
                    if (!accountListShown) {
                        pickAccountSection.setVisibility(View.VISIBLE);
                        accountListShown = true;
                    }else {
                        pickAccountSection.setVisibility(View.GONE);
                        loginSection.setVisibility(View.VISIBLE);
                        accountListShown = false;
                    }
                    // The keyboard is hidden in both toggle directions so it does not cover the
                    // list.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                }else {
                    //沒有帳號存在
                    Toast.makeText(getContext(), "請先新增帳號", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens AddAccountFragment in place of this fragment and adds it to the back stack. The
        // account it reports is stored in pendingAccount, because this fragment's view is not in
        // front until it resumes.
        addAccountButton = (Button) rootView.findViewById(R.id.btn_add_account);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                AddAccountFragment addAccountFragment = AddAccountFragment.newInstance(targetKey);
                addAccountFragment.listener = new AccountSelectListener() {
                    @Override
                    public void onAccountSelected(String account) {
                        pendingAccount = account;
                    }
                };

                transaction.replace(R.id.realtabcontent, addAccountFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Leaves the login screen. Where it goes depends on backHome, previousPage, whether a
        // session exists, and the enableGip flag.
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel_login);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                boolean gipEnabled = GipApplication.getInstance().getResources().getBoolean(R.bool.enableGip);
                // With backHome set and enableGip on, popBackStack is called once per entry; a
                // count of 3 queues three pops, emptying the stack. Without enableGip, the home
                // tab is selected instead.
                if (backHome) {
                    if (gipEnabled) {
                        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        int i = 0;
                        while (i < count) {
                            getActivity().getSupportFragmentManager().popBackStack();
                            i++;
                        }
                    } else {
                        MainTabActivity.selectHomeTab();
                    }
                } else if (!TextUtils.isEmpty(previousPage) && previousPage.equals("TargetTypeHyLibQrcodeOption")) {
                    UserSession inst = UserSession.getInstance();
                    if (inst == null || inst.userId == null || inst.tokenId == null) {
                        if (gipEnabled) {
                            int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                            int i = 0;
                            while (i < count) {
                                getActivity().getSupportFragmentManager().popBackStack();
                                i++;
                            }
                        } else {
                            MainTabActivity.selectHomeTab();
                        }
                    } else {
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            if (gipEnabled) {
                                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                                int i = 0;
                                while (i < count) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    i++;
                                }
                            } else {
                                MainTabActivity.selectHomeTab();
                            }
                        }
                    }
                } else {
                    // In the default case it pops one entry when the back stack is non-empty.
                    // Otherwise it falls back to the enableGip or home-tab handling.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        if (gipEnabled) {
                            int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                            for (int i = 0; i < count; i++) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            MainTabActivity.selectHomeTab();
                        }
                    }
                }
            }
        });


        // Validates the input, starts the login task, and on success runs subscriptions and the
        // use-statement flow.
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //controlling input length.
                if (accountEdit.getText().toString().length() > getActivity().getResources().getInteger(R.integer.hylib_login_input_limit_size)) {
                    // Both fields are checked against the same integer resource. With a limit of
                    // 20, a 21-character entry sets an error on that field and stops the click
                    // without starting a task.
                    showInputLimitError(accountEdit);
                    return;
                }
                if (pwdEdit.getText().toString().length() > getActivity().getResources().getInteger(R.integer.hylib_login_input_limit_size)) {
                    showInputLimitError(pwdEdit);
                    return;
                }

                // Picks where the account comes from. With option 2 the field is never masked, so
                // its text is used. Otherwise the field is read only while it has focus, because
                // the focus-loss listener has not copied it into currentAccount yet. An unfocused
                // field may show masked text.
                if (getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption)== 2) {
                    currentAccount = accountEdit.getText().toString();
                }else {
                    if (accountEdit.hasFocus()){
                        currentAccount = accountEdit.getText().toString();
                    }
                }

                // The account is trimmed and upper-cased, while the password is only trimmed. For
                // example, " a123 " becomes "A123". Topic names and the use-statement lookup later
                // use this upper-cased form.
                final String account = currentAccount.trim().toUpperCase();
                final String pwd = pwdEdit.getText().toString().trim();
                // Both values must be non-empty after trimming. Otherwise a toast says one of them
                // is missing and no task is created.
                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                    // The task gets the account, the password, the ReaderLogin data source path,
                    // false, and the state of the save-account switch.
                    loginTask = new LoginSynchronizeTask(getActivity(), account, pwd,
                            AppConfig.dataSource + "ReaderInfoModel:" + "ReaderLogin", false, saveAccountSwitch.isChecked());

                    loginTask.addListener(new TaskListener() {
                        @Override
                        public void onFinished() {
                            // Everything below runs only when the finished task reports loggedIn.
                            // A failed login leaves the screen unchanged.
                            if (loginTask.loggedIn) {
                                if (loginSuccessListener != null) {
                                    loginSuccessListener.onLoginSuccess();
                                }
                                String channelId = UserSession.getInstance().userId;
                                if (!TextUtils.isEmpty(channelId)){
                                }
                                // openGcm must be the exact string "true". The account is then
                                // sent to the server on a new background thread so the callback
                                // thread is not blocked.
                                if (!TextUtils.isEmpty(AppConfig.openGcm) && "true".equals(AppConfig.openGcm)) {
                                    //update serverid and userid
                                    new Thread(){
                                        @Override
                                        public void run() {
                                            ServerUtilities.sendUserId(getActivity(), account);
                                        }
                                    }.start();
                                }

                                // Topic names are the specified_channel prefix plus the account,
                                // lowercased. For example, a prefix of "user_" and account "A123"
                                // give "user_a123". With enableFCMUserIdEncrypt, the prefix is
                                // followed by digestHex of the lowercased account instead.
                                if (AppConfig.openFcm) {
                                    // Only a saved account that differs from the one just used is
                                    // unsubscribed, so logging in again as the same account keeps
                                    // its topic.
                                    if (!TextUtils.isEmpty(savedAccount) && !savedAccount.equals(account)) {
                                        String channelPrefix = getActivity().getString(R.string.specified_channel);
                                        String channel = (channelPrefix + savedAccount).toLowerCase();

                                        if (getActivity().getResources().getBoolean(R.bool.enableFCMUserIdEncrypt)) {
                                            //有啟用加密，則加密
                                            String encryUserId = CryptoUtils.digestHex(savedAccount.toLowerCase().getBytes());

                                            channel = (channelPrefix + encryUserId).toLowerCase();
                                        }

                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(channel);

                                    }
                                    // Every successful login subscribes to the shared
                                    // all-registered topic and to the personal topic of the
                                    // account just used.
                                    String channelStr = getActivity().getString(R.string.all_registered_channel);
                                    FirebaseMessaging.getInstance().subscribeToTopic(channelStr);

                                    String channelPrefix = getActivity().getString(R.string.specified_channel);
                                    String channel2 = (channelPrefix + account).toLowerCase();
                                    if (getActivity().getResources().getBoolean(R.bool.enableFCMUserIdEncrypt)) {
                                        //有啟用加密，則加密
                                        String encryUserId = CryptoUtils.digestHex(account.toLowerCase().getBytes());
                                        channel2 = (channelPrefix + encryUserId).toLowerCase();
                                    }
                                    FirebaseMessaging.getInstance().subscribeToTopic(channel2);
                                    // fetch the current token
                                    FirebaseInstanceId.getInstance().e();
                                }

                                //登入成功時

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden before any dialog or back-stack pop
                                // follows.
                                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                                // checkResult ends up as the useStatement flag of the last loaded
                                // entry whose account equals the upper-cased account, or false
                                // when none matches.
                                boolean checkResult = false;
                                int accountItemssize = useStatementItems.size();
                                if (useStatementItems != null && accountItemssize != 0 && !TextUtils.isEmpty(account)) {
                                    for (int i = 0; i < accountItemssize; i++) {
                                        AccountItem statementItem = useStatementItems.get(i);
                                        if (statementItem.account.equals(account)) {
                                            checkResult = statementItem.useStatement;
                                        }
                                    }
                                }
                                // An already accepted statement skips the dialog: only the notice
                                // is shown, and one back-stack entry is popped if any exists.
                                if (checkResult) {
                                    showUserNotice();
                                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                } else {
                                    //showUseStatement

                                    if (getActivity().getResources().getBoolean(R.bool.showUseStatement)) {
                                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                        alertDialogBuilder.setCancelable(false);
                                        final ProgressDialog pd;
                                        // The progress dialog is shown after the alert and
                                        // dismissed in onPageFinished once the statement page
                                        // loads.
                                        pd = new ProgressDialog(getActivity());
                                        pd.setMessage("Loading...");

                                        WebView webView = new WebView(getActivity());
                                        webView.getSettings().setSupportZoom(true);
                                        webView.getSettings().setBuiltInZoomControls(true);
                                        // The statement is a local HTML asset under the
                                        // application's folder name inside the assets directory.
                                        webView.loadUrl("file:///android_asset/" + AppConfig.appFolderName + "/html/cp_personal.html");
                                        // Links are loaded inside the same WebView. Returning true
                                        // stops them from opening in another app.
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                view.loadUrl(url);
                                                return true;
                                            }

                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                if (pd.isShowing()) {
                                                    pd.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onReceivedError(WebView view, int errorCode,
                                                                        String description, String failingUrl) {
                                                Toast.makeText(getActivity(), "Error:" + description,
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                        });

                                        alertDialogBuilder.setView(webView);
                                        // On agree, the notice is shown and the whole
                                        // use-statement map is rebuilt. The matching entry is
                                        // marked accepted, and every loaded entry is put back
                                        // under its getAccount() key.
                                        alertDialogBuilder.setPositiveButton(R.string.common_agree, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                showUserNotice();
                                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("jaltetix.phone.hylib.use_statements", Context.MODE_PRIVATE);
                                                String mapStr;
                                                Map accountItems = new HashMap<String, JSONObject>();
                                                if (sharedPreferences != null) {
                                                    String encryAccount;
                                                    boolean hasAccount = false;
                                                    int accountItemssize = useStatementItems.size();
                                                    for (int i = 0; i < accountItemssize; i++) {
                                                        AccountItem statementItem = useStatementItems.get(i);
                                                        if (statementItem.account.equals(account)) {
                                                            //set
                                                            statementItem.useStatement = true;
                                                            hasAccount = true;
                                                        }
                                                        //直接加入accountItems
                                                        accountItems.put(statementItem.getAccount(), statementItem.toJson());
                                                    }
                                                    // When no loaded entry matches, a new accepted entry
                                                    // is added. Its key is the account encrypted with
                                                    // FileCrypto and encoded with Base64Codec, with an
                                                    // empty nickname and the current time as addTime.
                                                    if (!hasAccount) {
                                                        //新增, 沒有原有的帳號資料
                                                        encryAccount = new String(Base64Codec.encode(FileCrypto.encrypt(account.getBytes())));
                                                        AccountItem addItem = new AccountItem();
                                                        addItem.account = account;
                                                        addItem.nickname = "";
                                                        Date now = new Date();
                                                        addItem.addTime = now.getTime();
                                                        addItem.useStatement = true;
                                                        accountItems.put(encryAccount, addItem.toJson());
                                                    }
                                                } else {
                                                    String encryAccount = new String(Base64Codec.encode(FileCrypto.encrypt(account.getBytes())));
                                                    AccountItem addItem = new AccountItem();
                                                    addItem.account = account;
                                                    addItem.nickname = "";
                                                    Date now = new Date();
                                                    addItem.addTime = now.getTime();
                                                    addItem.useStatement = true;
                                                    accountItems.put(encryAccount, addItem.toJson());
                                                }
                                                JSONObject newJson = new JSONObject(accountItems);
                                                mapStr = newJson.toString();

                                                // The rebuilt JSON replaces the whole "accountItems"
                                                // string in use_statements, which is the file
                                                // loadUseStatements reads on the next view creation.
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("accountItems", mapStr);
                                                editor.commit();
                                                if (getActivity().getSupportFragmentManager().getBackStackEntryCount()!= 0) {
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                            }
                                        }).setNeutralButton(R.string.common_refuse, new DialogInterface.OnClickListener() {
                                            // Refusing logs the session out and selects the home
                                            // tab. Nothing is stored, so the same account is asked
                                            // again on its next login.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                UserSession.getInstance().logout();
                                                MainTabActivity.selectHomeTab();
                                            }
                                        });

                                        // The alert is shown first and the progress dialog after
                                        // it, so the progress dialog appears on top while the page
                                        // loads.
                                        alertDialogBuilder.show();
                                        pd.show();

                                    }else {
                                        // With showUseStatement off, every successful login just
                                        // shows the notice and pops one entry if the back stack
                                        // has any.
                                        showUserNotice();
                                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount()!= 0) {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    }
                                }
                            }
                            }
                    });

                    // Runs the task asynchronously. The listener above reacts when it finishes,
                    // and cancelLoginTask can stop it before then.
                    loginTask.execute();

                } else {
                    Toast.makeText(getContext(), "帳號或密碼未填", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens ApplyPageFragment with the same argument bundle this fragment received, which may
        // be null, and adds it to the back stack.
        applySection = (LinearLayout)rootView.findViewById(R.id.linear_apply_section);
        applySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle args = fragmentArgs;
                ApplyPageFragment applyPageFragment = new ApplyPageFragment();
                applyPageFragment.setArguments(args);

                transaction.replace(R.id.realtabcontent, applyPageFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Both sections are only ever made visible here. When a flag is off, the layout default
        // applies.
        if (multiAccountEnabled) {
            accountEventSection.setVisibility(View.VISIBLE);
        }
        if (applySectionEnabled) {
            applySection.setVisibility(View.VISIBLE);
        }


        //以下 for multi account

        migrateNicknames();

        // The account list is set up after migrateNicknames has run, so nickname data is already
        // in its encrypted form.
        accountsRecycler = (RecyclerView) rootView.findViewById(R.id.rcl_accounts);
        LinearLayoutManager tmpLayoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
        accountsRecycler.setLayoutManager(tmpLayoutManager);

        accountAdapter = new AccountAdapter();
        accountsRecycler.setAdapter(accountAdapter);
        // A picked row writes its account through fillAccount, closes the list and moves focus to
        // the password field.
        accountAdapter.listener = new ItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                AccountItem it = accountItems.get(pos);
                fillAccount(it.account);

                pickAccountSection.setVisibility(View.GONE);
                loginSection.setVisibility(View.VISIBLE);
                accountListShown = false;
                //選取帳號後直接跳到密碼欄
                focusInput(1);
            }
        };
        //執行加載
        if (accountItems == null) {
            // The lists are kept across view re-creation. They are cleared before reloading so a
            // second onCreateView does not duplicate entries, then sorted by AccountItem's natural
            // order.
            accountItems = new ArrayList<AccountItem>();
        }
        accountItems.clear();
        loadAccountItems();
        Collections.sort(this.accountItems);
        if (useStatementItems == null) {
            useStatementItems = new ArrayList<AccountItem>();
        }
        useStatementItems.clear();
        loadUseStatements();
        Collections.sort(this.useStatementItems);
        // Refreshes the list only after both loads and the sort, so rows are bound from the final
        // order.
        accountAdapter.notifyDataSetChanged();
        return rootView;
    }

    /**
     * Attaches the input-limit message as an error on the given field. It does not clear or
     * shorten the text.
     */
    private void showInputLimitError(EditText editView) {
        String mesg = getString(R.string.hylib_login_input_limit);
        editView.setError(mesg);
    }

    /**
     * Option 1 masks accounts of four or more characters. Each character from the fourth up to the
     * ninth, or up to the end if shorter, becomes '*'. For example, "A123456789AB" becomes
     * "A12******9AB" and "ABCDE" becomes "ABC**". Option 0 and any other value return the text
     * unchanged, as do null, empty and shorter strings.
     */
    private String maskAccount(String account) {
        if (this.getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption) == 0) {
            //不遮
        }else if (this.getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption) == 1) {
            if (!TextUtils.isEmpty(account) && (account.length() >= 4)) {
                //遮罩：不遮罩前三字，最多遮到第九字。
                int explLength = 9;
                // Both branches together make explLength the smaller of the length and 9. That
                // caps masking at the ninth character.
                if (account.length() > 9) {
                    explLength = 9;
                }else{
                    explLength = account.length();
                }
                StringBuilder maskedAccount = new StringBuilder(account);
                for(int i = 4; i <= explLength ; i++) {
                    maskedAccount.setCharAt(i - 1, '*');
                }
                account = maskedAccount.toString();
            }
        } else {
            //密碼遮罩(非明碼密碼)
        }
        return account;
    }
    /**
     * Code 0 focuses the account field and code 1 the password field; any other code does nothing.
     * The keyboard request is posted to the view's queue so it runs after the focus change. It is
     * skipped if the fragment has detached by then.
     */
    private void focusInput(int focus) {
        if (focus == 0) {
            if (accountEdit != null) {
                this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                accountEdit.requestFocus();
                accountEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity()!=null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(accountEdit, 0);
                        }
                    }
                });
            }
        }else if(focus == 1) {
            if (pwdEdit != null) {
                this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                pwdEdit.requestFocus();
                pwdEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity()!=null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(pwdEdit, 0);
                        }
                    }
                });
            }
        }else {
            //-1 不設定
        }
    }
    /**
     * Stores the plain account in currentAccount. The displayed text is masked only when the field
     * lacks focus, because a focused field is one the user is typing into.
     */
    final void fillAccount(String account) {
        this.currentAccount = account;
        if (!accountEdit.hasFocus()) {
            account = maskAccount(account);
        }
        accountEdit.setText(account);
    }

    /**
     * Binds rows straight from accountItems by position. The adapter itself is the click listener
     * for every row view and reads the position back from the row's tag.
     */
    final class AccountAdapter extends RecyclerView.Adapter implements View.OnClickListener{
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AccountViewHolder holder = (AccountViewHolder) viewHolder;
            // The position is stored as the tag so onClick can cast it back to Integer. The delete
            // icon gets the same tag but is hidden on every bind.
            holder.itemView.setTag(position);
            AccountItem item = accountItems.get(position);

            holder.nicknameView.setText(item.nickname);

            // Stored accounts are shown through maskAccount, using the same rule as the input
            // field.
            String accountStr = maskAccount(item.account);
            holder.accountView.setText(accountStr);

            holder.deleteView.setTag(position);
            holder.deleteView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            if (accountItems != null) {
                return accountItems.size();
            }else{
                return 0;
            }
        }

        /**
         * Forwards the tapped row's position when a listener is set. onCreateView sets the one
         * that fills the account.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick((Integer) v.getTag());
            }
        }

        /**
         * Set in onCreateView. While it is null, row taps are ignored.
         */
        ItemClickListener listener = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.account_item_login_layout, parent, false);
            final AccountAdapter.AccountViewHolder holder = new AccountAdapter.AccountViewHolder(v);
            v.setOnClickListener(this);
            return holder;
        }

        public final class AccountViewHolder extends RecyclerView.ViewHolder {
            public TextView nicknameView;
            public TextView accountView;
            public ImageView deleteView;

            public AccountViewHolder(View itemView) {
                super(itemView);
                nicknameView = (TextView)itemView.findViewById(R.id.nicknameTV);
                accountView = (TextView)itemView.findViewById(R.id.accountTV);
                deleteView = (ImageView)itemView.findViewById(R.id.deleteIV);
            }
        }

    }

    /**
     * Reports the position of a tapped account row.
     */
    public interface ItemClickListener {
        void onItemClick(int pos);
    }


    /**
     * Reports an account chosen in AddAccountFragment.
     */
    public interface AccountSelectListener {
        void onAccountSelected(String account);
    }

    /**
     * Shows a greeting dialog only when the session has a non-empty alertMsg. The tab badge is
     * updated only in that case, and only when bookCount is above zero.
     */
    final void showUserNotice(){
        if (UserSession.getInstance().alertMsg != null && UserSession.getInstance().alertMsg.length() > 0) {
            new AlertDialog.Builder(this.getActivity())
                    .setMessage("Hello ~ "+UserSession.getInstance().readerName + "\n" + UserSession.getInstance().alertMsg)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            if (UserSession.getInstance().bookCount > 0) {
                MainTabActivity.updateTabBadge(UserSession.getInstance().bookCount, true);
            }
        }
    }

    //migration
    private void migrateNicknames() {
        // Runs until it succeeds once, guarded by isFirstTimeEncode, which defaults to true. Each
        // key and value of the stored "nicknames" JSON object is encrypted with FileCrypto,
        // encoded with Base64Codec and written back as a new object.
        SharedPreferences sp = this.getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        boolean isFirstTimeEncode = sp.getBoolean("isFirstTimeEncode", true);
        if (isFirstTimeEncode) {
            String strMap;
            try {
                strMap = sp.getString("nicknames", new JSONObject().toString());
                JSONObject oldEcho = new JSONObject(strMap);
                Iterator<String> it = oldEcho.keys();
                String k;
                String v;
                Map newOldEcho = new HashMap<String, String>();
                while (it.hasNext()){
                    k = it.next();
                    v = (String) oldEcho.get(k);
                    k = new String(Base64Codec.encode(FileCrypto.encrypt(k.getBytes())));
                    v = new String(Base64Codec.encode(FileCrypto.encrypt(v.getBytes())));
                    newOldEcho.put(k, v);
                }

                JSONObject newJson = new JSONObject(newOldEcho);
                strMap = newJson.toString();

                // The converted nicknames are committed before the flag is cleared. The flag
                // therefore turns false only after the data write.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("nicknames", strMap);
                editor.commit();
                editor.putBoolean("isFirstTimeEncode", false);
                editor.commit();
            } catch (JSONException e1) {
                // stored nicknames stay as they are
            }
        }
    }

    /**
     * Reads "accountItems" from the nicknames preferences and builds one AccountItem from each
     * value. The keys are not used. A JSONException stops the loop and keeps any items already
     * added.
     */
    private void loadAccountItems() {

        SharedPreferences sp = this.getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        if (sp != null) {
            String strMap;
            try {
                strMap = sp.getString("accountItems", new JSONObject().toString());
                //JSON table

                JSONObject oldEcho = new JSONObject(strMap);
                Iterator<String> it = oldEcho.keys();
                String k;
                JSONObject v;
                while (it.hasNext()){
                    k = it.next();
                    v = (JSONObject) oldEcho.get(k);

                    AccountItem addItem = new AccountItem(v);
                    accountItems.add(addItem);
                }
            } catch (JSONException e1) {
                return;
            }
        }
    }
    /**
     * Same loading as loadAccountItems, but from use_statements, the file the agree handler
     * writes. Its entries go to useStatementItems.
     */
    private void loadUseStatements() {

        SharedPreferences sp = this.getActivity().getSharedPreferences("jaltetix.phone.hylib.use_statements", Context.MODE_PRIVATE);
        if (sp != null) {
            String strMap;
            try {
                strMap = sp.getString("accountItems", new JSONObject().toString());
                //JSON table

                JSONObject oldEcho = new JSONObject(strMap);
                Iterator<String> it = oldEcho.keys();
                String k;
                JSONObject v;
                while (it.hasNext()){
                    k = it.next();
                    v = (JSONObject) oldEcho.get(k);

                    AccountItem addItem = new AccountItem(v);
                    useStatementItems.add(addItem);
                }
            } catch (JSONException e1) {
                return;
            }
        }
    }

    /**
     * Shows the tab bar again and stops any running login, so the task's callback does not run
     * after the screen is gone.
     */
    @Override
    public void onStop() {
        super.onStop();
        MainTabActivity.setTabViewVisible(true);
        cancelLoginTask();
    }

    /**
     * Applies an account chosen in AddAccountFragment once this fragment is back. pendingAccount
     * is then cleared so a later resume does not apply it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(pendingAccount)) {
            this.fillAccount(pendingAccount);
        }
        pendingAccount = null;

    }

    /**
     * Does nothing when no login was started. Otherwise cancels, with interruption, a task that
     * has not reached FINISHED.
     */
    private void cancelLoginTask() {
        if (loginTask != null) {
            if (loginTask.getStatus() != AsyncTask.Status.FINISHED) {
                loginTask.cancel(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the cancel on destroy for any task started after the last onStop.
        cancelLoginTask();
    }

}
