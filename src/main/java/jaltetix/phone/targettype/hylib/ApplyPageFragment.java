/*
 * Shows the personal-data statement page with agree and cancel buttons. Agreeing runs a
 * BookHoldTask for the registration form. When the task succeeds, the first tab it returns
 * supplies the title and action for a QuestionnaireFragment, which replaces this page and goes on
 * the back stack. Cancel simply pops the back stack.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BookDetailResult;

public final class ApplyPageFragment extends Fragment {
    private String searchModuleName;
    private String formName;

    private View rootView;
    private Button agreeButton;

    private Button cancelButton;

    public ApplyPageFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments();
        }

        // These two names are joined as "BookSearchModel:ReaderRegistrationForm" to form the
        // request passed to BookHoldTask.
        this.searchModuleName = "BookSearchModel";
        this.formName = "ReaderRegistrationForm";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppConfig.setTitleAndResetIcon(getActivity(), "個人資料維護聲明");

        this.rootView = inflater.inflate(ResourceIds.LayoutRes.fragment_target_type_hy_lib_apply_page, container, false);

        this.agreeButton = (Button)this.rootView.findViewById(ResourceIds.IdRes2.btn_apply_agree);
        this.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The task is recreated on every press, so repeated presses send repeated
                // requests.
                BookHoldTask task = new BookHoldTask(ApplyPageFragment.this.getActivity(), null, ApplyPageFragment.this.searchModuleName + ":" + ApplyPageFragment.this.formName);
                task.addListener(new TaskListener() {
                    @Override
                    public final void onFinished() {
                        // Nothing happens unless the task produced a result object, reported
                        // success, and the fragment is still attached.
                        if ((task.getHandler() == null) || (!task.isSucceeded()) || (ApplyPageFragment.this.getActivity() == null))
                            return;
                        ArrayList<Map<String, Object>> tabList = ((BookDetailResult)task.getHandler()).tabList;
                        HashMap<String, Object> tabListAttributes = ((BookDetailResult)task.getHandler()).tabListAttributes;
                        List<Map<String, String>> tabs = ((BookDetailResult)task.getHandler()).tabInfos;

                        // The condition reduces to tabs being non-null and non-empty.
                        if ((tabs != null) &&
                                ((tabs == null) || (tabs.size() != 0)))
                        {
                            // Only the first tab is used; any later tabs are ignored.
                            Map tabInfo = (Map)tabs.get(0);
                            FragmentTransaction transaction = ApplyPageFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                            Bundle args = new Bundle();
                            String curTabName = ((String)tabInfo.get("name")).toString();
                            // The action is built as "submitModule:submitMethod"; a missing key in
                            // the tab map fails here with a null dereference.
                            String curTabAction = ((String)tabInfo.get("submitModule")).toString() + ":" + ((String)tabInfo.get("submitMethod")).toString();
                            args.putString("title", curTabName.toString());
                            args.putString("action", curTabAction);
                            args.putString("name", curTabName.toString());

                            // The full tab list and its attributes are handed over whole so the
                            // questionnaire can build every tab itself.
                            args.putSerializable("tabList", tabList);
                            args.putSerializable("tabListAttributes", tabListAttributes);

                            Fragment f = new QuestionnaireFragment();
                            f.setArguments(args);

                            transaction.replace(ResourceIds.IdRes2.realtabcontent, f);
                            transaction.setTransition(0);
                            // Putting this on the back stack lets back return from the
                            // questionnaire to this page.
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                });
                task.execute(new Void[0]);
            }
        });

        this.cancelButton = (Button)this.rootView.findViewById(ResourceIds.IdRes2.btn_apply_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Popping is skipped when the back stack is empty, so cancel does nothing on a
                // root page.
                if (ApplyPageFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                    ApplyPageFragment.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return this.rootView;
    }
}
