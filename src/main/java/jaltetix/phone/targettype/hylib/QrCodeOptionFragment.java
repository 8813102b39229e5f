/*
 * Screen shown before a member QR code. It reads a title and a login flag from its arguments. When
 * the flag is "true" but the session lacks a user id or token, it replaces itself with
 * LoginFragment and binds no views. Otherwise it greets the reader, wires the generate-code,
 * switch-account and logout controls, shows or hides the account controls by a boolean resource,
 * and fetches library card text in the background. The arguments Bundle is shared, because both
 * the QR button and the login path write keys into it before passing it on.
 */
package jaltetix.phone.targettype.hylib;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;

public class QrCodeOptionFragment extends Fragment {

    /**
     * Action bar title. It comes from AppConfig.textAttr, or from the "title" argument when that
     * is missing.
     */
    private String titleText;
    protected UserSession account;
    private View rootView;

    private TextView userNameText;

    private TextView promptText;

    private TextView libraryCardText;

    private Button switchAccountButton;

    private Button genQrcodeButton;

    private LinearLayout logoutLayout;

    private ImageView logoImage;

    /**
     * Value of the AppConfig.needLoginAttr argument. Only the exact string "true" makes
     * onCreateView require a logged-in session.
     */
    protected String fromType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // With no arguments both fields stay null, so the title is null and the login check is
        // skipped.
        if (bundle != null) {
            fromType = bundle.getString(AppConfig.needLoginAttr);

            titleText =  bundle.getString(AppConfig.textAttr);

            if(titleText == null){
                titleText = bundle.getString("title");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutRes.fragment_target_type_hy_lib_qrcode_option, container, false);
        AppConfig.setTitleAndResetIcon(getActivity(), titleText);
        // Captured once here for the logout handler, while bindAccountViews reads the singleton
        // again on each access.
        account = UserSession.getInstance();

        // if login before, use account's field: displayName userName
        if (fromType != null && fromType.equals("true")) {
            // Both userId and tokenId must be non-null; if either is missing, the user goes to
            // login and no view is bound.
            if(account != null && account.userId != null && account.tokenId != null) {
                bindAccountViews();
            }else{
                openLogin();
            }
        } else {
            bindAccountViews();
        }

        return rootView;
    }

    /**
     * Finds and fills every view. It must finish before updateAccountVisibility, which uses
     * logoutLayout, promptText and switchAccountButton found here.
     */
    private void bindAccountViews() {
        userNameText = (TextView) rootView.findViewById(ResourceIds.IdRes2.text_user_name);
        // Prefers the masked reader name; when that is null or empty, the full readerName is
        // greeted instead.
        String displayName = (TextUtils.isEmpty(UserSession.getInstance().maskReaderName) ? UserSession.getInstance().readerName : UserSession.getInstance().maskReaderName) + " 您好";
        userNameText.setText(displayName);
        promptText = (TextView) rootView.findViewById(ResourceIds.IdRes2.text_qrcode_option_prompt);

        libraryCardText = (TextView) rootView.findViewById(ResourceIds.IdRes2.txt_library_card_content);

        logoImage = (ImageView) rootView.findViewById(ResourceIds.IdRes2.logo);
        // The logo keeps its layout visibility unless the resource flag is true.
        if(getResources().getBoolean(ResourceIds.BoolRes.showMobileBorrowLogo)) {
            logoImage.setVisibility(View.VISIBLE);
        }
        genQrcodeButton = (Button) rootView.findViewById(ResourceIds.IdRes2.btn_gen_qrcode);

        genQrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes into this fragment's own arguments Bundle, so these keys stay on it after
                // navigating; getArguments() must be non-null at this point.
                Bundle bundle = getArguments();
                // 600 seconds is ten minutes, passed to the screen opened through the hylib target
                // type with module "MyQRCode".
                bundle.putInt("timeLimitInSecond", 600); //magic number.
                bundle.putString(AppConfig.targetTypeAttr, AppConfig.hyLibType);
                bundle.putString(AppConfig.moduleAttr, "MyQRCode");
                AppConfig.openTargetFragment(getActivity(), bundle);
            }
        });

        switchAccountButton = (Button) rootView.findViewById(ResourceIds.IdRes2.btn_switch_account);
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin();
            }
        });

        // Bind Logout button
        logoutLayout = (LinearLayout) rootView.findViewById(ResourceIds.IdRes2.logout_button_layout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown and dismissed within the same click, around the
                // account.logout() call on the UI thread.
                ProgressDialog dialog = ProgressDialog.show(getActivity(), "登出中", "請稍後...");
                if (account != null)
                    account.logout();
                dialog.dismiss();

                // Runs even when account is null.
                MainTabActivity.onLogout();
            }
        });

        loadLibraryCard();

        updateAccountVisibility();
    }

    /**
     * Replaces the tab content with LoginFragment and passes the same arguments Bundle tagged with
     * a PREVIOUS_PAGE value naming this screen. Adding the transaction to the back stack lets Back
     * return here.
     */
    private void openLogin() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = getArguments();
        bundle.putString("PREVIOUS_PAGE", "TargetTypeHyLibQrcodeOption");
        Fragment loginFragment = new LoginFragment();
        loginFragment.setArguments(bundle);
        fragmentTransaction.replace(ResourceIds.IdRes2.realtabcontent, loginFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void updateAccountVisibility() {
        // When the multi-account resource is on, the logout and switch-account controls are
        // visible and the prompt uses the multi-account text; otherwise both controls are GONE.
        boolean enableMultiAccountModule = getActivity().getResources().getBoolean(ResourceIds.BoolRes.enableMultiAccountModule);

        if (enableMultiAccountModule) {
            logoutLayout.setVisibility(View.VISIBLE);
            promptText.setText(getString(ResourceIds.StringRes.hylib_qrcode_option_prompt_for_accounts));

            switchAccountButton.setVisibility(View.VISIBLE);
        } else {
            logoutLayout.setVisibility(View.GONE);
            promptText.setText(getString(ResourceIds.StringRes.hylib_qrcode_option_prompt));

            switchAccountButton.setVisibility(View.GONE);
        }

    }

    /**
     * Runs a BookHoldTask against the URL in the library_card_txt_api string resource. The card
     * text view is only shown when the task succeeded, its handler is non-null and the result
     * message equals "success".
     */
    private void loadLibraryCard(){
        final String libraryCardTxtApi = getActivity().getResources().getString(ResourceIds.StringRes.library_card_txt_api);
        final BookHoldTask holdTask = new BookHoldTask(getActivity(), null, libraryCardTxtApi);

        holdTask.addListener(new TaskListener() {
            @Override
            public void onFinished() {
                if (holdTask.getHandler() != null && holdTask.isSucceeded()) {
                    // The handler is assumed to be a BookDetailResult; any other type would throw
                    // ClassCastException.
                    BookDetailResult result = (BookDetailResult)holdTask.getHandler();
                    new StringBuilder("libraryCardTxtApi Msg:").append(result.message);
                    if("success".equals(result.message)) {
                        String msg = result.content;
                        // Turns literal backslash-n pairs in the content into real line breaks, so
                        // "A\\nB" becomes two lines.
                        if(msg.contains("\\n")) {
                            msg = msg.replace("\\n", System.getProperty("line.separator"));
                        }
                        libraryCardText.setVisibility(View.VISIBLE);
                        libraryCardText.setText(msg);
                    }
                }
            }
        });
        holdTask.execute();
    }
}
