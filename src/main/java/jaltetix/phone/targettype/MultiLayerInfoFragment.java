/*
 * Two-level list of info categories loaded in the background. onCreate starts a RowsXmlTask. When
 * it finishes, a failed status shows an alert with the task's message, and a successful non-empty
 * result becomes both items (the top-level list) and the adapter's contents. Tapping a "multiple"
 * node swaps the adapter to that node's children and raises navLevel. The toolbar navigation
 * button and the back key, both installed in onResume, return to items at level 2 or leave through
 * handleBack at level 1. onStop gives navigation handling back to the activity.
 */
package jaltetix.phone.targettype;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.adapter.InfoAdapter;
import jaltetix.phone.task.RowsXmlTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.CategoryNode;
import jaltetix.phone.account.session.UserSession;

import java.util.List;

public class MultiLayerInfoFragment extends Fragment {
	
	private UserSession infoManager;
	private ListView infoListView;
	private String title;
	InfoAdapter adapter;
	
	RowsXmlTask loadTask;
    List<CategoryNode> items;
	/**
	 * 1 while the top-level rows are shown, 2 after opening a "multiple" node; the back handlers
	 * act only on these two values.
	 */
	int navLevel = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setHasOptionsMenu(true);
		
		Bundle args = getArguments();
		// title stays null when there are no arguments, and that null is then passed to the action
		// bar and refreshTitle.
		if(getArguments() != null){
			this.title = args.getString(AppConfig.textAttr);
		}
		infoManager = UserSession.getInstance();
		adapter = new InfoAdapter(getActivity());
		
		// The adapter is created before the task runs, so onFinished can fill it whether or not
		// onCreateView has attached it to the list yet.
		loadTask = new RowsXmlTask(getActivity(), "LBSInfolModel:RelatedURL");
        loadTask.addListener(new TaskListener(){
			@Override
			public void onFinished()
			{
                if("fail".equals(loadTask.status)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("無法取得資料")
                            .setMessage(loadTask.message)
                            .setPositiveButton(ResourceIds.StringRes.common_confirm, null)
                            .show();
                }
                else if (loadTask.isSucceeded())
				{
					items = loadTask.rows;
					// items takes the returned rows even when they are empty, so going back to
					// level 2 shows that same list; an empty result leaves the list blank without
					// an alert.
					if(items != null && adapter != null && items.size() != 0)
					{
						adapter.items = items;
						adapter.notifyDataSetChanged();
					}					
				}
			}								
		});								
		loadTask.execute();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(ResourceIds.LayoutRes.fragment_multilayer_info,
				container, false);
		// find and initiate listview
		infoListView = (ListView) rootView.findViewById((ResourceIds.IdRes2.infoListView));
		infoListView.setAdapter(adapter);
		infoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the adapter's current list, which at level 2 is the opened
				// node's children, not items.
				CategoryNode selnode = ((InfoAdapter)adapter).items.get(position);
				if("multiple".equals(selnode.url))
				{
					navLevel++;
					((InfoAdapter)adapter).items = selnode.children;	
					((InfoAdapter)adapter).notifyDataSetChanged();
					refreshTitle();
				}
				else if("html".equals(selnode.url))
				{
					// A node whose url is "html" opens offline HTML content, with its id as the
					// text and its title as the path.
					Bundle args = new Bundle();
					args.putString("text", selnode.id);
					args.putString("targetType", "html");
					args.putString("targetPath", selnode.title);
					args.putString("updateMode", "offline");
					AppConfig.openTargetFragment(getActivity(), args);
				}
				else
				{
					// Reuses this fragment's own argument Bundle and changes it in place, so the
					// WebPageFragment gets any existing entries plus the node's title as targetUrl
					// and its id under textAttr.
					Bundle args = getArguments();
					args.putString("targetUrl", selnode.title);
					args.putString(AppConfig.textAttr, selnode.id);
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			        Fragment fragment = new WebPageFragment();
			        fragment.setArguments(args);			           
			        fragmentTransaction.replace(ResourceIds.IdRes2.realtabcontent, fragment);
			        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			        // The back stack entry lets back return to this list.
			        fragmentTransaction.addToBackStack(null);
			        fragmentTransaction.commit();
				}
			}
		    
		});
		
        return rootView;
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		// An unfinished load is cancelled so it does not keep running for a destroyed fragment.
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) 
		{
	        loadTask.cancel(true);
		}
    }
	
	@Override
    public void onResume() {
        super.onResume();
        refreshTitle();
        MainTabActivity activity = (MainTabActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(title);
        }

        getActivity();
        // Registered through a static method of MainTabActivity; it stays in effect until onStop
        // reinstalls the activity's own listener.
        MainTabActivity.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(navLevel == 1)
					((MainTabActivity) getActivity()).handleBack();
				else if(navLevel == 2){
					navLevel--;
					adapter.items = items;
					adapter.notifyDataSetChanged();
					refreshTitle();
				}
			}
		});

		// The root view must be focusable and focused, or its key listener never receives the back
		// key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( event.getAction() == KeyEvent.ACTION_DOWN){
					if(keyCode == KeyEvent.KEYCODE_BACK){
						if(navLevel == 1)
							((MainTabActivity) getActivity()).handleBack();
						else if(navLevel == 2){
							navLevel--;
							adapter.items = items;
							adapter.notifyDataSetChanged();
							refreshTitle();
						}
						// Back key-down events are consumed here at any level; key-up events and
						// other keys return false.
						return true;
					}
					else 
						return false;
				}
				else
					return false;
			}
		});
    }

    @Override 
	public void onStop() {
		super.onStop();
		((MainTabActivity) getActivity()).setNavigationListener();
	}

    /**
     * Called on resume and after each level change; it reapplies the same title, so the title does
     * not reflect the current level.
     */
    void refreshTitle(){
    	AppConfig.setTitleAndResetIcon(getActivity(),title);
	}
    
}
