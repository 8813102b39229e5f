/*
 * Shows a searchable list of branches from KeepSiteDatabase and opens LbsDetailFragment for a
 * tapped row. onCreateView wires the search box, the search icon and the list, then calls
 * loadPage. loadPage queries the database with searchText and sortMode and pushes the result into
 * BranchListAdapter. Tapping the search icon, or pressing Enter or the D-pad centre key in the
 * box, copies the box text into searchText and reloads. The options menu item flips sortMode
 * between stroke order and district grouping and also reloads.
 */
package jaltetix.phone.lbs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.hylib.PagedListFragment;

public class BranchListFragment
  extends PagedListFragment
{
  private final String tag = BranchListFragment.class.getSimpleName();

  private ListView branchListView;
  private BranchListAdapter branchListAdapter;
  private ImageView searchIcon;
  private EditText contentEdit;
  /**
   * 0 loads branches through findAllByStroke, and any other value loads them through
   * findAllByDistrict; loadPage also copies it into the adapter's groupMode.
   */
  private int sortMode = 0;
  private String argId;
  /**
   * Starts empty, so the first load passes an empty filter; it changes only when the search icon
   * is clicked, not as the user types.
   */
  private String searchText = "";

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Assumes arguments were set; the text under AppConfig.textAttr becomes the screen title in
    // onCreateView.
    argId = getArguments().getString(AppConfig.textAttr);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppConfig.setTitleAndResetIcon(this.getActivity(), argId);
    this.contentView = inflater.inflate(R.layout.hylib_lbs_all_branch, container, false);
    this.contentEdit = ((EditText)this.contentView.findViewById(R.id.lbs_search_edit));
    this.contentEdit.setOnKeyListener(new View.OnKeyListener() {
      public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Action 0 is ACTION_DOWN, and key codes 23 and 66 are DPAD_CENTER and ENTER, so either
        // key runs the same search as tapping the icon. Returning true consumes the event.
        // searchIcon is only assigned further down, but this listener cannot run before
        // onCreateView returns.
        if ((event.getAction() == 0) && ((keyCode == 23) || (keyCode == 66))) {
          BranchListFragment.this.searchIcon.performClick();
          return true;
        }

        return false;
      }
    });
    this.contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
          // Hides the soft keyboard once the box loses focus.
          InputMethodManager inputMethodManager = (InputMethodManager)BranchListFragment.this.getActivity().getSystemService("input_method");
          inputMethodManager.hideSoftInputFromWindow(BranchListFragment.this.contentEdit.getWindowToken(), 0);
        }
      }
    });
    this.searchIcon = ((ImageView)this.contentView.findViewById(R.id.lbs_search_icon));
    this.searchIcon.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)BranchListFragment.this.getActivity().getSystemService("input_method");
        inputMethodManager.hideSoftInputFromWindow(BranchListFragment.this.contentEdit.getWindowToken(), 2);
        // Takes a snapshot of the box text; edits made after this click have no effect until the
        // next search.
        BranchListFragment.this.searchText = BranchListFragment.this.contentEdit.getEditableText().toString();
        BranchListFragment.this.loadPage();
      }
    });
    this.branchListAdapter = new BranchListAdapter(getActivity());
    this.branchListView = ((ListView)this.contentView.findViewById(R.id.lbs_branch_list));
    this.branchListView.setAdapter(this.branchListAdapter);
    this.branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentManager fragmentManager = BranchListFragment.this.getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Bundle arguments = BranchListFragment.this.getArguments();
        // Writes into this fragment's own arguments Bundle, so the detail fragment gets argId
        // along with the keep-site id, which is read from the tapped row view's tag; "isFromLbs"
        // is "0" here, while JsBridge.showBranchLibDetial passes "1".
        arguments.putString("keepSiteId", view.getTag().toString());
        arguments.putString("isFromLbs", "0");
        Fragment fragment = new LbsDetailFragment();
        fragment.setArguments(arguments);
        transaction.replace(R.id.realtabcontent, fragment);
        transaction.setTransition(0);
        // Adding to the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();
      }
    });
    this.loadPage();
    return this.contentView;
  }

  @Override
  public final void loadPage() {
    // groupMode is set before the new branches arrive, so the adapter groups them by the current
    // mode.
    this.branchListAdapter.groupMode = this.sortMode;
    KeepSiteDatabase keepSiteDatabase = new KeepSiteDatabase(getActivity());
    if (this.sortMode == 0)
      this.branchListAdapter.setBranches(keepSiteDatabase.findAllByStroke(this.searchText));
    else
      this.branchListAdapter.setBranches(keepSiteDatabase.findAllByDistrict(this.searchText));
    this.branchListAdapter.notifyDataSetChanged();
    // Scrolls back to the top after every reload, because the old scroll position refers to the
    // previous result.
    this.branchListView.setSelection(0);
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Item id 100 is matched in onOptionsItemSelected. The title names the mode a tap switches to,
    // and it starts as district because sortMode starts at 0.
    menu.add(Menu.NONE, 100, 0, "依行政區").setShowAsAction(1);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == 100) {
      // Example: in stroke mode (0) a tap sets 1, retitles the item to stroke order and reloads by
      // district; the next tap reverses this.
      if (this.sortMode == 0) {
        item.setTitle("依筆順");
        this.sortMode = 1;
      } else {
        this.sortMode = 0;
        item.setTitle("依行政區");
      }
      this.loadPage();
    }
    return super.onOptionsItemSelected(item);
  }
}
