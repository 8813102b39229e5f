/*
 * Shows a form for adding a library account under a nickname and saves it to private
 * SharedPreferences. Pressing save validates both fields, loads the stored JSON map of accounts,
 * and rejects the entry if its encoded account key is already present. Otherwise it stores a new
 * AccountItem under that key and pops the fragment off the back stack. Cancel clears the fields
 * and pops the fragment. When the fragment is destroyed, the listener receives the last validated
 * account string, whether or not a save took place.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.AccountItem;
import jaltetix.phone.utils.Base64Codec;
import jaltetix.phone.utils.FileCrypto;

public final class AddAccountFragment extends Fragment {

    EditText nicknameEdit;
    EditText accountEdit;

    /**
     * Filled by validateInputs on every save press, so they keep the trimmed values from the last
     * attempt even if validation failed.
     */
    String nickname;
    String account;

    /**
     * Package-visible and not assigned here; when set, it is told the account in onDestroy.
     */
    LoginFragment.AccountSelectListener listener;

    /**
     * Scratch copy of the stored map, cleared and reloaded from preferences on every save so the
     * duplicate check sees the current data.
     */
    Map<String, Object> accounts = new HashMap();
    private View rootView;
    /**
     * Static, so newInstance overwrites it for every instance; onCreateView reads whatever title
     * was passed last.
     */
    private static String title;

    public static AddAccountFragment newInstance(String _title) {
        title = _title;
        AddAccountFragment fragment = new AddAccountFragment();
        return fragment;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutRes.fragment_target_type_add_account, container, false);
        nicknameEdit = rootView.findViewById(ResourceIds.IdRes2.nicknameET);
        accountEdit = rootView.findViewById(ResourceIds.IdRes2.accountET);

        AppConfig.setTitleAndResetIcon(getActivity(), title);

        Button cancelBtn = (Button) rootView.findViewById(ResourceIds.IdRes2.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clearing before popping means a fragment restored from the back stack does not
                // show the old text.
                clearInputs();
                getActivity().getSupportFragmentManager().popBackStack();
                hideKeyboard();
            }
        });

        Button saveBtn = (Button) rootView.findViewById(ResourceIds.IdRes2.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                if (validateInputs()) {
                    saveAccount();
                } else {
                    showInputError();
                }
                // Runs after both branches, so the keyboard is also hidden while the error dialog
                // is showing.
                hideKeyboard();
            }
        });

        return rootView;
    }

    final void clearInputs() {
        nicknameEdit.setText("");
        nicknameEdit.clearFocus();
        accountEdit.setText("");
        accountEdit.clearFocus();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The edit fields are only bound in onCreateView, so this skips the focus request if the
        // view was never created.
        if (nicknameEdit != null){
            nicknameEdit.requestFocus();
            // Posting delays the keyboard request until the view has been laid out and focused;
            // the activity check covers a fragment detached in the meantime.
            nicknameEdit.post(new Runnable() {
                @Override
                public final void run() {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nicknameEdit, 0);
                    }
                }
            });
        }
    }

    @Override
    public final void onDestroy() {
        if (listener != null) {
            // account is null if save was never pressed.
            listener.onAccountSelected(account);
        }
        super.onDestroy();
    }

    private void hideKeyboard()
    {
        // Requires an attached activity; it uses the decor view's token, so whichever field has
        // focus loses its keyboard.
        InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    private boolean validateInputs() {
        // check nickname
        boolean okFlag = true;
        nickname = nicknameEdit.getText().toString().trim();
        // The nickname must be 1 to 8 characters after trimming, e.g. "  Amy  " becomes "Amy" (3,
        // valid), while a 9-character name fails.
        if (nickname == null || nickname.length() <= 0 || nickname.length() > 8){
            okFlag = false;
        }

        // check account
        account = accountEdit.getText().toString().trim().toUpperCase();

        boolean okFlag2 = true;
        if(account == null || account.length() <= 0){
            okFlag2 = false;
        }

        // Both checks always run, so nickname and account are refreshed even when the first check
        // fails.
        return okFlag && okFlag2;
    }

    private void saveAccount() {
        // show nicknames
        accounts.clear();

        SharedPreferences prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            try
            {
                // 讀取資料
                JSONObject jObj;
                // An empty object is the default, so the first save starts from an empty map.
                String accountN = prefs.getString("accountItems", (new JSONObject()).toString());
                jObj = new JSONObject(accountN);

                Iterator<?> keys = jObj.keys();
                while( keys.hasNext() )
                {
                    String key = (String)keys.next();

                    // Each stored value is expected to be a JSON object, the form written by
                    // AccountItem.toJson below.
                    JSONObject value = (JSONObject) jObj.get(key);
                    accounts.put(key, value);
                }
            }
            catch (JSONException e) {}
        }

        // 儲存資料
        String hashAccount = new String(Base64Codec.encode(FileCrypto.encrypt(account.getBytes())));
        // For a duplicate the dialog is shown and the method returns before anything is written,
        // so the fragment stays open.
        if (accounts.containsKey(hashAccount)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(ResourceIds.StringRes.common_tip)
                    .setMessage(ResourceIds.StringRes.hylib_login_account_exist)
                    .setPositiveButton(ResourceIds.StringRes.common_confirm, null)
                    .show();
            return;
        }
        prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            AccountItem item = new AccountItem();
            item.account = account;
            item.nickname = nickname;
            // Addition time in epoch milliseconds.
            item.addTime = new Date().getTime();
            item.useStatement = false;

            accounts.put(hashAccount,item.toJson());

            // The whole map, old entries plus the new one, replaces the stored string in one
            // write.
            String accountString = (new JSONObject(accounts)).toString();

            SharedPreferences.Editor e = prefs.edit();
            e.putString("accountItems", accountString);
            // commit writes synchronously, so the data is stored before the fragment is popped.
            e.commit();
        }

        clearInputs();

        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void showInputError() {
        new AlertDialog.Builder(getActivity())
                .setTitle(ResourceIds.StringRes.common_error)
                .setMessage(ResourceIds.StringRes.hylib_login_input_error)
                .setPositiveButton(ResourceIds.StringRes.common_confirm, null)
                .show();
    }
}
