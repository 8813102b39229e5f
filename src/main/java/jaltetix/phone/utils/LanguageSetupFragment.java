/*
 * onCreate copies the title text and login flag out of the fragment arguments and captures the
 * hosting activity and session, and onCreateView then inflates the layout and branches on that
 * flag. Only when the flag is not the string "true" are the switch and label looked up, set from
 * the saved language and given a listener that writes each toggle back to preferences. The login
 * branch only logs whether the session carries both ids.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;

/**
 * Settings screen with one switch between two language states. The state is kept under the
 * "supports_languages" key of the "settings" preferences file, where SettingsManager reads the
 * language, as "gb" (checked, 簡體) or "zh" (unchecked, 繁體).
 */
public final class LanguageSetupFragment extends Fragment
{
    /**
     * Hosting activity, captured in onCreate and used later for preference access and toasts, so
     * the listener depends on it being set.
     */
    Context context;
    protected View rootView;
    /**
     * Compared case-sensitively with "true" in onCreateView; null or any other value selects the
     * switch branch.
     */
    protected String loginFlag;
    private String extraValue;

    private UserSession userSession;
    private Bundle arguments;

    Switch languageSwitch;
    TextView languageLabel;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");

        // Read without a null check, so the fragment must be given an arguments bundle before it
        // is created.
        arguments = getArguments();
        loginFlag = arguments.getString(AppConfig.needLoginAttr);
        extraValue = arguments.getString(AppConfig.textAttr);
        userSession = UserSession.getInstance();

        context = this.getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Clears whatever the container already shows; the new view is inflated unattached and
        // returned for the framework to add.
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");

        rootView = inflater.inflate(R.layout.language_setup, container, false);
        MainTabActivity.setTitleText(extraValue);

        if (loginFlag != null && loginFlag.equals("true"))
        {
            // A missing session or a null user or token id counts as not logged in; either case
            // only logs.
            if (userSession == null || userSession.userId == null || userSession.tokenId == null)
            {
                AppConfig.logDebug("needs to log in");
            }
            else
            {
                AppConfig.logDebug("user login OK");
            }
        }
        else
        {
            AppConfig.logDebug("does't need to log in");

            languageSwitch = (Switch) rootView.findViewById(R.id.switch1);
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // A missing value reads as "". That, and any value other than "gb", shows the unchecked
            // 繁體 state.
            String CurrentLanguageStr = settings.getString("supports_languages", "");
            languageLabel = (TextView) rootView.findViewById(R.id.textView2);

            if (CurrentLanguageStr.equals("gb")) {
                languageSwitch.setChecked(true);
                languageLabel.setText("簡體");
            }
            else {
                languageSwitch.setChecked(false);
                languageLabel.setText("繁體");
            }

            // The listener is attached after the initial setChecked, so showing the saved state
            // does not itself write preferences or show a toast.
            languageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    // 設定 or 變更語言
                    SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (isChecked) {
                        editor.putString("supports_languages", "gb");
                        Toast.makeText(context, "簡體", Toast.LENGTH_SHORT).show();
                        languageLabel.setText("簡體");
                    }
                    else {
                        editor.putString("supports_languages", "zh");
                        Toast.makeText(context, "繁體", Toast.LENGTH_SHORT).show();
                        languageLabel.setText("繁體");
                    }
                    // commit writes synchronously, so the new code is stored under the key
                    // SettingsManager reads before the handler returns.
                    editor.commit();
                }
            });

        }
        return rootView;
    }
}
