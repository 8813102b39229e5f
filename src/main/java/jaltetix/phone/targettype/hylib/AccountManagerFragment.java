/*
 * Lists the accounts saved in the "jaltetix.phone.hylib.nicknames" preferences under
 * "accountItems", a JSON object keyed by account whose values are account JSON objects, and lets
 * the user open AddAccountFragment or delete a row after confirming. The first time a view is
 * built, the older "nicknames" map is converted once: each account and nickname is encrypted and
 * Base64-encoded, then a flag is cleared. Each view creation clears the shared accounts list,
 * refills it from preferences, sorts it and refreshes the adapter. Deleting removes the row from
 * that list and rewrites the whole "accountItems" entry from what remains.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.AccountItem;
import jaltetix.phone.utils.Base64Codec;
import jaltetix.phone.utils.FileCrypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagerFragment extends Fragment
{
    private RecyclerView accountList;
    private List<AccountItem> accounts;
    private AccountAdapter accountAdapter;
    private String typeId;
    private String subtypeId;
    /**
     * Package-private, unlike the other fields; it comes from the arguments and is passed on as
     * the title key and to AddAccountFragment.
     */
    String sourceKey;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            typeId = getArguments().getString("param1");
            subtypeId = getArguments().getString("param2");
            sourceKey = getArguments().getString(AppConfig.textAttr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppConfig.setTitleAndResetIcon(getActivity(), sourceKey);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(ResourceIds.LayoutRes.fragment_target_type_hy_lib_multi_account_manager, container, false);

        // Mode 0 is Context.MODE_PRIVATE; every method here reads the same preferences file.
        SharedPreferences hylibSP = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", 0);
        //是否是第一次加密來自SharedPreference的nicknames
        boolean isFirstTimeEncode = hylibSP.getBoolean("isFirstTimeEncode", true);

        // The flag defaults to true, so an install that never stored it runs the conversion once.
        if (isFirstTimeEncode) {
            try {
                // A missing "nicknames" entry parses as "{}", so the loop does nothing and only
                // the flag is cleared.
                String nicknamesString = hylibSP.getString("nicknames", new JSONObject().toString());
                JSONObject jsonObj = new JSONObject(nicknamesString);
                Iterator<String> keysItr = jsonObj.keys();
                Map<String, String> nicknames = new HashMap<>();
                while (keysItr.hasNext()) {
                    String account = keysItr.next();
                    String nickname = (String) jsonObj.get(account);
                    //加密後再用Base64編碼
                    byte[] encodeAccount = Base64Codec.encode(FileCrypto.encrypt(account.getBytes()));
                    byte[] encodeNickname = Base64Codec.encode(FileCrypto.encrypt(nickname.getBytes()));

                    // Both key and value are stored as Base64 text, so a plain account can no
                    // longer be looked up in this map without encrypting it first.
                    nicknames.put(new String(encodeAccount), new String(encodeNickname));
                }
                // Creating Temp JSONObject
                JSONObject hashMapToJsonObj = new JSONObject(nicknames);
                String nicknamesTmp = hashMapToJsonObj.toString();
                SharedPreferences.Editor spe = hylibSP.edit();
                spe.putString("nicknames", nicknamesTmp);
                // The encoded map is committed before the flag is cleared, so the flag turns false
                // only after the new map has been stored.
                spe.commit();
                spe.putBoolean("isFirstTimeEncode", false);
                spe.commit();
            } catch (JSONException e) {
                new StringBuilder("TTHMAM.normalized, JSONException: ").append(e.toString());
            }
        }

        Button addAccountBtn = (Button) rootView.findViewById(ResourceIds.IdRes2.btn_add_account);
        addAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                AddAccountFragment fragment = AddAccountFragment.newInstance(sourceKey);
                ft.replace(ResourceIds.IdRes2.realtabcontent, fragment);
                // Adding to the back stack lets Back return here, and onCreateView then runs again
                // and reloads the list from preferences.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        accountList = (RecyclerView) rootView.findViewById(ResourceIds.IdRes2.rcl_accounts);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        accountList.setLayoutManager(linearLayoutManager);
        accountAdapter = new AccountAdapter();
        accountList.setAdapter(accountAdapter);

        // The fragment instance outlives its view while it is on the back stack, so the list may
        // already hold items from an earlier view.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        // Clearing before loading keeps rows from doubling when the view is rebuilt.
        accounts.clear();
        loadAccounts();
        // Uses AccountItem's natural ordering, so row positions follow the sorted order and not
        // the JSON key order.
        Collections.sort(accounts);
        accountAdapter.notifyDataSetChanged();

        return rootView;
    }

    /**
     * Appends one AccountItem for each key of the "accountItems" object, and the caller must clear
     * the list first. Each value must be a nested JSON object. A JSONException ends the loop
     * early, so items read before it stay in the list.
     */
    private void loadAccounts()
    {
        SharedPreferences hylibSP = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", 0);
        if (hylibSP != null) {
            try {
                String accountItemMapString = hylibSP.getString("accountItems", new JSONObject().toString());
                JSONObject jsonObj = new JSONObject(accountItemMapString);
                Iterator<String> keysItr = jsonObj.keys();
                while (keysItr.hasNext()) {
                    String account = keysItr.next();
                    JSONObject accountItemObject = (JSONObject) jsonObj.get(account);
                    AccountItem accountItem = new AccountItem(accountItemObject);
                    accounts.add(accountItem);
                }
            } catch (JSONException e) {
                new StringBuilder("loadAccountItemMap JSONException: ").append(e.toString());
            }
        }
    }

    /**
     * Reads the fragment's accounts list directly, so any change to that list needs a notify call
     * before the rows update.
     */
    final class AccountAdapter extends RecyclerView.Adapter
    {
        public final class AccountViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nicknameView;
            public TextView accountView;
            public ImageView deleteView;


            public AccountViewHolder(View view)
            {
                super(view);
                nicknameView = (TextView) view.findViewById(ResourceIds.IdRes2.nicknameTV);
                accountView = (TextView) view.findViewById(ResourceIds.IdRes2.accountTV);
                deleteView = (ImageView) view.findViewById(ResourceIds.IdRes2.deleteIV);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.LayoutRes.account_item_layout, parent, false);
            return new AccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
            AccountItem accountItem = accounts.get(position);

            accountViewHolder.nicknameView.setText(accountItem.nickname);

            String plainNum = accountItem.account;

            // hide characters 4 to 9 of the account
            StringBuffer securityNum = new StringBuffer();
            int totalNum = plainNum.length();
            for (int i = 0; i < totalNum; i++) {
                if (i > 2 && i < 9) {
                    securityNum.append("*");
                } else {
                    securityNum.append(plainNum.charAt(i));
                }
            }

            accountViewHolder.accountView.setText(securityNum.toString());
            // The bind position is stored as the tag so the one shared delete listener knows which
            // row was tapped.
            accountViewHolder.deleteView.setTag(position);
            accountViewHolder.deleteView.setOnClickListener(deleteListener);
        }

        @Override
        public int getItemCount()
        {
            return (accounts != null) ? accounts.size() : 0;
        }
    }

    /**
     * One listener instance serves every row and reads the row index from the tapped view's tag.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
            new AlertDialog.Builder(getActivity())
                .setTitle(ResourceIds.StringRes.common_warm_tip)
                .setMessage(ResourceIds.StringRes.hylib_login_sure_delete)
                .setPositiveButton(ResourceIds.StringRes.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int position = (Integer) v.getTag();
                        AccountItem ai = accounts.get(position);
                        accounts.remove(ai);
                        // Rebinding every row after the removal resets the tags, so later
                        // positions shift down by one and match the shorter list.
                        accountAdapter.notifyDataSetChanged();

                        SharedPreferences hylibSP = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", 0);
                        if (hylibSP != null) {
                            // Temp HashMap for Adding into JSON Object
                            Map<String, JSONObject> tempMap = new HashMap<>();
                            int accountNum = accounts.size();
                            for (int i = 0; i < accountNum; i++) {
                                AccountItem accountItem = accounts.get(i);
                                tempMap.put(accountItem.getAccount(), accountItem.toJson());
                            }
                            // Creating Temp JSONObject
                            JSONObject jsonObj = new JSONObject(tempMap);
                            String jsonStr = jsonObj.toString();
                            SharedPreferences.Editor spe = hylibSP.edit();
                            spe.putString("accountItems", jsonStr);
                            spe.commit();
                        }
                    }
                }).setNegativeButton(ResourceIds.StringRes.common_cancel, null).show();
        }
    };
}
