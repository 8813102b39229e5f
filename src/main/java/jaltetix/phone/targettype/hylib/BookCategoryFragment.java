/*
 * Shows the SpecifiedBook table as a two-level expandable list, grouped by the column named in the
 * "type" argument. onCreate copies the fragment arguments into fields. onCreateView inflates the
 * layout and calls loadPage, which runs cancelAction to fill groups and children from the database
 * and then setupList to bind them to the list through BookGroupAdapter. The groups and children
 * lists are index-aligned: children.get(i) holds the rows whose grouping column equals the name in
 * groups.get(i). Tapping a child opens a TargetTypeListFragment for that row's scId and pushes it
 * on the back stack.
 */
package jaltetix.phone.targettype.hylib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
 *依教師、系科或科目分組顯示指定用書的畫面
 */
public final class BookCategoryFragment extends PagedListFragment{
	String childSql;
	String groupSql;
	private Cursor childCursor;
	private AppDatabaseHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Group rows for the adapter, rebuilt on each cancelAction call. Each has a "group" label, and
	 * an "image" asset path only for the three grouping columns cancelAction knows.
	 */
	List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	/**
	 * Parallel to groups: entry i lists the child maps of group i, each holding title, subtitle,
	 * scId and numOfBooks.
	 */
	List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
	private Cursor groupCursor;
	/**
	 * Column name that is concatenated into both SQL statements. It also picks the group icon and
	 * which columns become title and subtitle.
	 */
	String groupField;
	private String query;
	private String filterName;
	private String filterValue;
	private String sortOrder;
	private String contentId;

	private View rootView = null;
	private Bundle argsBundle = new Bundle();
	Map<Integer, Object> tagMap = new HashMap<Integer, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		// getArguments must be non-null here; a missing key leaves the matching field null.
		Bundle arguments = getArguments();
		query = arguments.getString(AppConfig.idAttr);
		filterName = arguments.getString(AppConfig.menuTypeAttr);
		filterValue = arguments.getString(AppConfig.targetTypeAttr);
		sortOrder = arguments.getString(AppConfig.targetIdAttr);
		contentId = arguments.getString(AppConfig.textAttr);
		// groupField must be present, since cancelAction calls equals on it and puts it into its
		// SQL.
		groupField = arguments.getString("type");
		AppConfig.logDebug(groupField);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MainTabActivity.setTitleText(contentId);
		AppConfig.setTitleAndResetIcon(getActivity(),contentId);
		container.removeAllViews();
		rootView = inflater.inflate(ResourceIds.LayoutRes.expandlist, container, false);
		// loadPage runs after inflation because setupList looks the list up in rootView.
		loadPage();

		return rootView;
	}

	 /**
	 *從資料庫選出分組名稱和分項結果，並且存到變數裡面
	 */
	private void cancelAction() {
		groups= new ArrayList<Map<String, String>>();
		children = new ArrayList<List<Map<String, String>>>();
		dbHelper = new AppDatabaseHelper(getActivity());
		db = dbHelper.getWritableDatabase();
		// DISTINCT yields one group per value of the chosen column. There is no ORDER BY, so group
		// order is whatever SQLite returns.
		groupSql="SELECT DISTINCT "+groupField+" FROM SpecifiedBook";
		groupCursor = db.rawQuery(groupSql,null);
		//向下一列抓到滿，
		for (groupCursor.moveToFirst();!groupCursor.isAfterLast();groupCursor.moveToNext()){
			Map<String, String> groupItem = new HashMap<String, String>();
			AppConfig.logDebug(""+groupCursor.getString(0));
			// tagName is both the group label and the bind argument of the child query, so each
			// group's children are exactly the rows that share its value.
			String tagName=groupCursor.getString(0);
			groupItem.put("group", tagName);
			// Any other groupField gets no "image" key, and the adapter then looks up a null
			// image.
			if(groupField.equals("courseName")){
				groupItem.put("image", "images/class.gif");
			}else if(groupField.equals("department")){
				groupItem.put("image", "images/department.gif");
			}else if(groupField.equals("teacherName")){
				groupItem.put("image", "images/teacher.gif");
			}
			groups.add(groupItem);

			// One child query runs per group, reusing the childCursor field. Only the bound value
			// changes between groups.
			childSql="SELECT * FROM SpecifiedBook WHERE "+groupField+"=?";
			AppConfig.logDebug(childSql);
			// If the column value is NULL, String.valueOf yields the text "null", and that string
			// is what the query compares against.
			childCursor = db.rawQuery(childSql,new String[]{String.valueOf(tagName)});
			List<Map<String, String>> childItems = new ArrayList<Map<String, String>>();
			for(childCursor.moveToFirst();!childCursor.isAfterLast();childCursor.moveToNext()){
				Map<String, String> child = new HashMap<String, String>();
				AppConfig.logDebug(""+childCursor.getString(0));
				String tmp=childCursor.getString(1)+","+childCursor.getString(2);
				// Each grouping uses a different pair of columns 1 to 3: courseName uses 2 and 3,
				// department uses 1 and 3, and teacherName uses 1 and 2.
				if(groupField.equals("courseName")){
					child.put("title", childCursor.getString(2));
					child.put("subtitle", childCursor.getString(3));
				}else if(groupField.equals("department")){
					child.put("title", childCursor.getString(1));
					child.put("subtitle", childCursor.getString(3));
				}else if(groupField.equals("teacherName")){
					child.put("title", childCursor.getString(1));
					child.put("subtitle", childCursor.getString(2));
				}
				child.put("scId", childCursor.getString(0));
				// Kept as text, but the adapter parses it with Integer.parseInt, so column 4 must
				// hold an integer.
				child.put("numOfBooks", childCursor.getString(4));
				childItems.add(child);
			}
			children.add(childItems);
			// Closed as soon as its rows are copied, before the next group's query reassigns the
			// field.
			childCursor.close();
		}
		groupCursor.close();
		// All data needed later has been copied into groups and children, so the database is
		// closed here.
		db.close();
	}
	 /**
	 *將尺寸從dp轉為px
	 *
	 *@param  dp 輸入dp尺寸
	 *@return 輸出的int像素尺寸
	 */
	private int dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 35dp at density 1.5 gives 52.5
        // + 0.5 = 53.0, so 53 px.
        return (int) (dp * scale + 0.5f);
    }

	 /**
	 *設定ExpandableListView的內容與點選事件
	 */
	private void setupList() {
		ExpandableListView expListView = (ExpandableListView) rootView.findViewById(ResourceIds.IdRes2.mExpandableListView);
		BookGroupAdapter mAdapter = new BookGroupAdapter(
			getActivity(),
			groups,
			children);
		expListView.setAdapter(mAdapter);

		// The indicator bounds are measured from the full display width. At 1080 px and density 3,
		// they run from 1080 - 105 = 975 to 1080 - 15 = 1065.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		expListView.setIndicatorBounds(width-dpToPx(35), width-dpToPx(5));
		int groupCount = mAdapter.getGroupCount();
		// 預設展開第一層
		if(groupCount>0){
			// The loop body runs once, expanding only group 0; the groupCount check keeps
			// expandGroup from being called on an empty list.
			for (int i = 0; i <= 0; i++) {
				expListView.expandGroup(0);
			}
		}

		// 單一層被收回時
		expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

		// 點選時觸發
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition,
                    long id) {

           	AppConfig.logDebug(""+children.get(groupPosition));
           	AppConfig.logDebug(""+children.get(groupPosition).get(childPosition));

			// The tapped row is read from children by the same two indexes the adapter uses, so
			// both must see the lists in the same order.
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			// The arguments name the SClassBookSearchHoldResult method of BookSearchModel, and use
			// the row's title as the page text.
			bundle.putString(AppConfig.needLoginAttr, "false");
			bundle.putString("method","SClassBookSearchHoldResult");

			bundle.putString("module", "BookSearchModel");
			// scId selects the books. For example, scId 42 gives "&parameter=scId:42".
			bundle.putString("tmpParams", "&parameter=scId:"+children.get(groupPosition).get(childPosition).get("scId"));
			bundle.putString("text", children.get(groupPosition).get(childPosition).get("title"));
			TargetTypeListFragment request = new TargetTypeListFragment();
			request.setArguments(bundle);
			transaction.replace(ResourceIds.IdRes2.realtabcontent, request);
			transaction.setTransition(0);
			// 若手機按上一頁可回上個module
			transaction.addToBackStack(null);
			transaction.commit();
               // Returning false reports the click as not consumed.
               return false;
            }
        });
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	 /**
	 *從資料庫讀取分類資料並設定清單
	 */
	@Override
	protected void loadPage(){
		// cancelAction must finish first because the adapter is built from the lists it fills.
		cancelAction();
		setupList();
	}

	 /**
	 *關閉尚未關閉的Cursor
	 */
	@Override
	public void onDestroy(){
		// Closes any cursor left open, for example when a query loop ended on an exception before
		// its close call ran.
		if ((this.childCursor != null) && (!this.childCursor.isClosed())){
			this.childCursor.close();
		}
		if ((this.groupCursor != null) && (!this.groupCursor.isClosed())){
			this.groupCursor.close();
		}
		super.onDestroy();
	}
}
