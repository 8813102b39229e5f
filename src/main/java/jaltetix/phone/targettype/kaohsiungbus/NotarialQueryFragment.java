/*
 * Provides a search page whose sample buttons each open a preset address in a WebPageFragment
 * inside the tab content area. onCreate reads the login flag and title from the arguments Bundle
 * and resolves the five sample strings. onCreateView inflates the layout, sets the tab title and
 * wires the buttons only when no login is required. The arguments Bundle is shared state: every
 * sample click writes the chosen address and a fixed title into it and hands the same object to
 * the new page. onCreate must run before onCreateView, because the listeners read the fields it
 * fills.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.WebPageFragment;

/**
 * Search page with five sample buttons. Each sample opens its string resource value in a
 * WebPageFragment, which replaces this page in the tab content area.
 */
public class NotarialQueryFragment extends Fragment {

    /**
     * The inflated layout, replaced on every onCreateView call. The button lookups and the return
     * value both use this same view.
     */
    protected View rootView;
    /**
     * The object returned by getArguments() is kept here without copying. Sample clicks add keys
     * to it and pass it on.
     */
    Bundle arguments;

    /**
     * "true" when this page requires a logged-in user
     */
    protected String loginState;

    /**
     * Read from AppConfig.textAttr in onCreate and shown again through
     * MainTabActivity.setTitleText each time the view is created.
     */
    private String tabTitle;

    /**
     * Read only in the login-required branch of onCreateView, where it affects nothing but which
     * debug line is logged.
     */
    private UserSession userSession;
    private String serviceUrl = AppConfig.studentClassUrl;
    private String serviceTag = AppConfig.teacherClassUrl;


    /**
     * targetUrl holds whichever sample string was clicked last. certNoQueryText is the same title
     * for every sample and is passed as the "text" argument.
     */
    String targetUrl, certNoQueryText;

    /**
     * Each is filled once in onCreate and belongs to the button with the matching number,
     * R.id.sample1 through R.id.sample5.
     */
    String sampleCode1, sampleCode2, sampleCode3, sampleCode4, sampleCode5;

    /**
     * Captured in onCreate and used for resource lookups and Toasts, so it refers to the host
     * present at creation time.
     */
    Context activity;

    /**
     * The fragment must be created with an arguments Bundle, because a null from getArguments()
     * fails on the next read. The sample strings are resolved here once, from the resources in
     * effect at creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");

        // Stored as a field rather than read again, so later clicks write into this same Bundle.
        arguments = getArguments();
        // A missing key gives null, which onCreateView treats the same as any value other than
        // "true": no login required.
        loginState = arguments.getString(AppConfig.needLoginAttr);

        tabTitle = arguments.getString(AppConfig.textAttr);

        // Taken once here. onCreateView reads its userId and tokenId only when login is required.
        userSession = UserSession.getInstance();

        // This must be non-null, because the following lines call getString on it.
        activity = getActivity();

        // These five resource strings become the "targetUrl" handed to WebPageFragment, so each
        // must hold an address that page can load.
        sampleCode1 = activity.getString(R.string.all_code_china_copy_query_sample_3_1);
        sampleCode2 = activity.getString(R.string.all_code_china_copy_query_sample_3_2);
        sampleCode3 = activity.getString(R.string.all_code_china_copy_query_sample_3_3);
        sampleCode4 = activity.getString(R.string.all_code_china_copy_query_sample_3_4);
        sampleCode5 = activity.getString(R.string.all_code_china_copy_query_sample_3_5);


        // One fixed text for all five samples, whichever button is clicked.
        certNoQueryText = "依公證書字號查詢";


    }


    /**
     * Buttons get listeners only when loginState is not exactly "true". When login is needed, both
     * branches only log and the buttons do nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Clears whatever the container still shows before the new view is inflated, so container
        // must not be null here.
        container.removeAllViews();

        AppConfig.logDebug("onCreateView");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.sef_searchpage_all_cod_tw_copy_query, container, false);

        // Set before the login check, so the title appears whether or not the buttons get
        // listeners.
        MainTabActivity.setTitleText(tabTitle);


        // The comparison is case-sensitive, so null, "TRUE" and any other value all take the
        // no-login branch.
        if (loginState != null && loginState.equals("true")) {

            // A session counts as logged in only when the session object, its userId and its
            // tokenId are all non-null.
            if (userSession != null && userSession.userId != null && userSession.tokenId != null) {
                AppConfig.logDebug("user login OK");


            } else {
                // user needs to log in first
                AppConfig.logDebug("needs to log in");

            }
        } else {
            AppConfig.logDebug("does't need to log in");

            // The layout must contain all seven ids. A missing one gives null, and its
            // setOnClickListener call below throws NullPointerException.
            final Button submit = (Button) rootView.findViewById(R.id.submit);
            final Button clear = (Button) rootView.findViewById(R.id.clear);
            final Button sample1 = (Button) rootView.findViewById(R.id.sample1);
            final Button sample2 = (Button) rootView.findViewById(R.id.sample2);
            final Button sample3 = (Button) rootView.findViewById(R.id.sample3);
            final Button sample4 = (Button) rootView.findViewById(R.id.sample4);
            final Button sample5 = (Button) rootView.findViewById(R.id.sample5);


            submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each listener is attached to one button only, so this id check always passes
                    // here.
                    if (v.getId() == R.id.submit) {
                        // Shows a short Toast and runs no search.
                        Toast.makeText(activity, "查詢 實做中....",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            clear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows a short Toast only. Nothing on the page is cleared.
                    if (v.getId() == R.id.clear) {
                        Toast.makeText(activity, "清除文字  實做中....",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            sample1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.sample1) {
                        // Kept in the field as well as in the Bundle, so targetUrl still holds the
                        // last choice after this page is replaced.
                        targetUrl = sampleCode1;

                        // This modifies the same Bundle this fragment received before passing it
                        // on. After a click, this fragment's own arguments also hold "targetUrl"
                        // and "text" for the last chosen sample.
                        arguments.putString("targetUrl", targetUrl);
                        arguments.putString("text", certNoQueryText);

                        // getActivity() returns null once the fragment is detached, and this line
                        // would then throw.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Each click builds a fresh WebPageFragment rather than reusing an earlier
                        // one.
                        Fragment older = new WebPageFragment();
                        // The new page gets this same Bundle. It sees the "targetUrl" and "text"
                        // just written, plus the login and title keys this page was created with.
                        older.setArguments(arguments);
                        // With the back stack entry, Back restores this search page. Without
                        // addToBackStack the page would be dropped.
                        fragmentTransaction.replace(R.id.realtabcontent, older);
                        // No transition animation is played when the pages swap.
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(null);
                        // commit() only schedules the transaction to run later on the main thread.
                        // It throws IllegalStateException if called after the activity has saved
                        // its state.
                        fragmentTransaction.commit();


                    }
                }
            });
            // sample2 to sample5 repeat sample1's steps, each with its own sample string, so a
            // change to one block belongs in all five.
            sample2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.sample2) {
                        // This writes to the same Bundle keys as the sample1 listener, so
                        // whichever sample is clicked last decides what the Bundle holds.
                        targetUrl = sampleCode2;

                        arguments.putString("targetUrl", targetUrl);
                        arguments.putString("text", certNoQueryText);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment older = new WebPageFragment();
                        older.setArguments(arguments);
                        fragmentTransaction.replace(R.id.realtabcontent, older);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    }
                }
            });
            sample3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.sample3) {
                        targetUrl = sampleCode3;

                        arguments.putString("targetUrl", targetUrl);
                        arguments.putString("text", certNoQueryText);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment older = new WebPageFragment();
                        older.setArguments(arguments);
                        fragmentTransaction.replace(R.id.realtabcontent, older);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    }
                }
            });
            sample4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.sample4) {
                        targetUrl = sampleCode4;

                        arguments.putString("targetUrl", targetUrl);
                        arguments.putString("text", certNoQueryText);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment older = new WebPageFragment();
                        older.setArguments(arguments);
                        fragmentTransaction.replace(R.id.realtabcontent, older);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            });
            sample5.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.sample5) {
                        targetUrl = sampleCode5;

                        arguments.putString("targetUrl", targetUrl);
                        arguments.putString("text", certNoQueryText);

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment older = new WebPageFragment();
                        older.setArguments(arguments);
                        fragmentTransaction.replace(R.id.realtabcontent, older);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            });
        }

        // The view is returned in the login-required branch too. There the buttons are shown but
        // have no listeners.
        return rootView;
    }

}
