/*
 * Shows a server-driven paged list inside a tab. onCreate reads the request settings from the
 * fragment arguments, and onCreateView either swaps in LoginFragment (login required, no session
 * token) or calls loadPage. loadPage runs a BookHoldTask whose result bindListView turns into a
 * ListPageAdapter, click handlers, an optional logout header and an optional setting row; for
 * BookQuery lists an AccountTask first fetches the searchable fields that setSearchView offers.
 * Search and sort choices are built as "&parameter=name:value" strings: submitSearch and the
 * sort-options dialog open a new instance of this fragment, while the plain sort and location
 * dialogs store sortParameter or extraParams and reload in place. Row actions either call doAction
 * after a confirm dialog or open a QuestionnaireFragment, and running tasks are cancelled on stop,
 * detach and destroy.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import jaltetix.phone.adapter.list.ListPageAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.model2.MultiSectionXmlHandler;
import jaltetix.phone.task.AccountTask;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.ReportTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.account.session.UserSession;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetTypeListFragment extends PagedListFragment {
   /**
    * Ready-made sort suffix that loadPage appends to every request; it comes from the
    * "sortParameter" argument or is rebuilt by the MENU_SORT dialog.
    */
   protected String sortParameter;

   /**
    * Only the starting value of the empty-result message in loadPage, and each branch there
    * replaces it.
    */
   private static final String TAG = "o";
   protected String module;
   protected String method;
   private List<Map<String, String>> menuItems;
   /**
    * String flag; onCreateView demands a session only when it is exactly "true".
    */
   protected String needLogin;
   /**
    * Per-menu-entry data, index-aligned with menuItems: entry i becomes options item id i + 1 and,
    * when it is not empty, the "data" handed to QuestionnaireFragment.
    */
   private ArrayList<ArrayList<Map<String, Object>>> menuRows;
   protected UserSession session;
   /**
    * Read from the "zero" argument. When it is true, an empty page does not stay as a blank list
    * but triggers one of the empty-result dialogs or a back-stack pop in loadPage. submitSearch
    * sets it for every fragment it opens.
    */
   private boolean zeroResult = false;

   /**
    * Latest page-load task. loadPage reads the previous result's resid from it before replacing
    * it, and the listener reads the new result back through this field.
    */
   private BookHoldTask listTask;
   private AccountTask searchTask;
   /**
    * Request prefix for every page load, usually "module:method" plus parameters. baseAction keeps
    * the raw argument value from before the fallback, so NewBookQuery searches can reuse it.
    */
   protected String action;
   protected String baseAction;
   protected String extraParams;
   private String listType;
   private String searchBox;
   private String keyword;
   private String searchField;
   private String orderField;
   private String order;
   /**
    * Parameters placed before the paging ones on each load. onCreate makes it non-null.
    */
   protected String tmpParams;

   private BaseAdapter listAdapter;
   private ActionMode actionMode;
   private String disabledMessage;
   /**
    * Per-row navigation data, index-aligned with listRows, batchNote and itemActions. Click
    * handlers index all of them by list position, so loadManualUserInfoList appends to all four
    * together.
    */
   private List<Map<String, Object>> rowAttributes;
   protected String title;
   private ListView listView;
   private List<Map<String, String>> batchNote;
   private String submitType;
   /**
    * Set in onStop and never cleared, so the silent pop for an empty hold lookup happens only once
    * the fragment has been stopped.
    */
   private boolean stopped = false;
   private EditText searchEdit;
   private LinearLayout searchZone;
   /**
    * Display names and request values of the search fields, index-aligned. They are filled only
    * for BookQuery after the field query succeeds and are null otherwise.
    */
   private ArrayList<String> searchFieldNames;
   private ArrayList<String> searchFieldValues;
   private int searchFieldIndex = 0;

   private boolean hideSort = false;
   private ArrayList<String> sortNames;
   private ArrayList<String> sortParamNames;
   ArrayList<Map<String, String>> sortItems;
   /**
    * sortIndex and sortOrderIndex are the applied choices that requests are built from. The
    * Pending pair hold the spinner picks until a dialog is confirmed, so cancelling leaves the
    * applied choice unchanged.
    */
   int sortIndex = 0;
   int sortIndexPending = 0;
   int sortOrderIndex = 0;
   int sortOrderPending = 0;
   /**
    * Labels shown in the order spinner. Position i pairs with sortOrderValues[i], and only the
    * value goes into the request.
    */
   private String[] sortOrderLabels = {"升", "降"};
   String[] sortOrderValues = {"0", "1"};

   private ArrayList<Map<String, String>> locationItems;
   /**
    * Supplies the location dialog title under "name" and the preselected value under
    * "defaultValue".
    */
   private HashMap<String, String> locationInfo;
   private ArrayList<String> locationNames;
   private int locationIndex = 0;

   /**
    * Index of the chosen option in the setting row. It indexes settingOptionNames and is sent as
    * the value parameter.
    */
   private int settingValue;

   /**
    * Choices that showItemActions filters against the row's KeepSiteId and RegionId before handing
    * them to the questionnaire.
    */
   ArrayList<Map<String, String>> regionItems;
   Map<String, String> otherParam;
   private ProgressDialog progressDialog;
   private LogoutTask logoutTask;

   /**
    * One list of action maps per row, indexed by row position.
    */
   ArrayList<Object> itemActions;
   List<Map<String, Object>> listRows;

   /**
    * Stops sendStatistics from reporting more than once per instance; it is called from onCreate
    * and again from onCreateView.
    */
   private boolean userInfoLoaded;
   private View scrollCover;

   /**
    * Options menu ids. Server menu entries use ids 1..n, and onOptionsItemSelected tells them
    * apart from these fixed ids by range.
    */
   private int MENU_SORT = 100;
   private int MENU_LOCATION = 101;
   private int MENU_SORT_OPTIONS = 200;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppConfig.logDebug("onCreate");
      // Resets the shared selection and loading state so that a position saved by another list is
      // not restored into this one.
      AppConfig.restoreSelection = false;
      AppConfig.loadingData = false;
      AppConfig.selectedPosition = 0;
      Bundle bundle = getArguments();
      listType = bundle.getString(AppConfig.idAttr);
      title = bundle.getString(AppConfig.textAttr);
      module = bundle.getString(AppConfig.moduleAttr);
      method = bundle.getString(AppConfig.methodAttr);
      needLogin = bundle.getString(AppConfig.needLoginAttr);
      action = bundle.getString(AppConfig.actionAttr);
      sortParameter = bundle.getString("sortParameter");
      // Keeps the argument as given, possibly null or empty, before the module:method fallback
      // below.
      baseAction = action;
      submitType = bundle.getString("submitType");
      searchBox = bundle.getString("searchBox");
      keyword = bundle.getString("keyword");
      searchField = bundle.getString("search_field");
      orderField = bundle.getString("order_field");
      order = bundle.getString("order");
      AppConfig.logDebug("-------");

      if (searchField != null) {
         AppConfig.logDebug(searchField);
      }
      if (orderField != null) {
         AppConfig.logDebug(orderField);
      }
      // Maps the incoming order value to its spinner index. For example, order "1" selects index
      // 1; an unknown value keeps index 0.
      if (order != null) {
         AppConfig.logDebug(order);
         for (int i = 0; i < sortOrderValues.length; i++) {
            if (order != null && order.equals(sortOrderValues[i])) {
               sortOrderIndex = i;
               break;
            }
         }
      }

      // getBoolean yields false when the "zero" key is absent.
      zeroResult = bundle.getBoolean("zero");
      tmpParams = bundle.getString("tmpParams");

      if (tmpParams == null) {
         tmpParams = "";
      }

      // With no explicit action, the request prefix is module:method. For example, module A and
      // method B give "A:B".
      if (action == null || action.length() == 0) {
         action = module + ":" + method;
      }

      session = UserSession.getInstance();

      // Reads resources through getActivity, so the fragment must be attached. If the user is
      // already logged in here, the report is sent now and the call from onCreateView does
      // nothing.
      sendStatistics();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Sets the title on the tab header and on the activity bar on every view creation, including
      // when the fragment comes back from the back stack.
      MainTabActivity.setTitleText(title);
      AppConfig.setTitleAndResetIcon(getActivity(), title);
      // Clears what the container already shows before this fragment's layout is inflated into it.
      container.removeAllViews();
      AppConfig.logDebug("onCreateView");
      AppConfig.logDebug("needLogin:" + needLogin);
      contentView = inflater.inflate(R.layout.lp_hylib_list, container, false);
      searchZone = (LinearLayout) contentView.findViewById(R.id.searchZone);
      // The search bar appears only for BookQuery lists, and then only when the searchBox argument
      // is absent or "true".
      if (method != null) {
         if (method.equals("BookQuery")) {
            if (searchBox == null || searchBox.equals("true")) {
               searchZone.setVisibility(View.VISIBLE);
            }
         }
      }

      session = UserSession.getInstance();

      // A list that needs login, opened with no token or user id, is replaced by LoginFragment.
      // LoginFragment gets the same arguments plus backHome=true, and no page is loaded in that
      // pass.
      if (needLogin != null && needLogin.equals("true")) {
         if (session == null || session.tokenId == null || session.userId == null) {
            if (!LoginFragment.loginJustFinished) {//登入不重download data
               FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                       .beginTransaction();
               Bundle bundle = getArguments();
               bundle.putBoolean("backHome", true);
               Fragment target = new LoginFragment();
               target.setArguments(bundle);
               fragmentTransaction.replace(R.id.realtabcontent, target);
               fragmentTransaction.addToBackStack(null);
               fragmentTransaction.commit();
            } else {
               LoginFragment.loginJustFinished = false;
            }
         } else {
            AppConfig.logDebug("user login OK");
            // loadPage only starts an asynchronous task. The list is bound later by bindListView
            // from the task's listener.
            loadPage();

            sendStatistics();
         }
      } else {
         AppConfig.logDebug("no login");
         loadPage();
      }

      // The cover is hidden at creation and again once a result is bound.
      scrollCover = contentView.findViewById(R.id.view_scroll_cover);
      scrollCover.setVisibility(View.GONE);

      return contentView;
   }

   /**
    * Called from loadPage's listener with each successful result. It copies the result's
    * index-aligned lists into fields, creates a new adapter and rewires every handler. Each call
    * rebuilds the whole view, so a reload after a sort or location change replaces the previous
    * rows.
    */
   protected final void bindListView(BookDetailResult results) {
      AppConfig.logDebug("setListView");
      if (scrollCover == null) scrollCover = contentView.findViewById(R.id.view_scroll_cover);
      Boolean showCheckBox = false;
      Boolean enable = true;
      rowAttributes = results.rowAttributes;
      List<String> keyNames = results.keyNames;
      List<String> fieldNames = results.fieldNames;
      List<String> fieldType = results.fieldTypes;
      batchNote = results.batchNote;
      ArrayList<Object> itemParams = results.itemParams;
      listRows = results.listRows;
      boolean hasLogout = false;
      // A row whose method is Logout is taken out of the attributes and replaced by a header with
      // the user name and a logout button. The loop breaks right after the removal, so the
      // iterator is not advanced past a structural change.
      for (Map addRow : rowAttributes) {
         if (addRow.get("method") != null && addRow.get("method").equals("Logout")) {
            rowAttributes.remove(addRow);
            hasLogout = true;
            break;
         }
      }

      if (hasLogout) {
         // The matching display row is found by its functionName label, not by position.
         for (Map row : listRows)
            if (row.get("functionName") != null && row.get("functionName").equals("帳號登出")) {
               listRows.remove(row);
               break;
            }
      }

      if (hasLogout) {
         contentView.findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
         // Greets with the nickname, falling back to the user id when the nickname is empty.
         String userName = TextUtils.isEmpty(UserSession.getInstance().nickname) ?
                 UserSession.getInstance().userId : UserSession.getInstance().nickname;
         ((TextView) contentView.findViewById(R.id.userName)).setText("Hi~" + userName);
         ((TextView) contentView.findViewById(R.id.userName)).setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.lib_list_title));

         ((Button) contentView.findViewById(R.id.logoutBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Each click runs a new LogoutTask. Its listener switches to the first tab on the
               // UI thread once the logout has finished.
               LogoutTask task = new LogoutTask();
               TaskListener listener = new TaskListener() {
                  @Override
                  public void onFinished() {
                     getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           MainTabActivity.tabHost.setCurrentTab(0);
                        }
                     });
                  }
               };
               task.listeners.add(listener);
               task.execute();
            }
         });
      }

      // The remaining result parts are kept in fields for the menu, sort, location and item-action
      // handlers that run later.
      itemActions = results.itemActions;

      List<Map<String, String>> batchInfo = results.batchInfo;
      menuRows = results.menuRows;

      menuItems = results.menuItems;
      Map<String, String> batchActionsAttributes = results.batchActionsAttributes;
      ArrayList<Map<String, Object>> batchActions = results.batchActions;

//sort
      sortItems = results.sortItems;

//location filter
      locationItems = results.locationItems;
      locationInfo = results.locationInfo;

      regionItems = results.regionItems;

      otherParam = results.otherParam;

      // Must run after listRows, rowAttributes, batchNote and itemActions are assigned, since it
      // appends manual rows to each of them.
      loadManualUserInfoList();

      // Sort names are built only on the first bind of this instance, and later results reuse that
      // list.
      if (sortNames == null) {
         sortNames = new ArrayList<String>();
         sortParamNames = new ArrayList<String>();
         if (sortItems != null && sortItems.size() > 0) {
            AppConfig.logDebug(sortItems + "");
            for (int i = 0; i < sortItems.size(); i++) {
               sortNames.add(sortItems.get(i).get("name").toString());
               sortParamNames.add(sortItems.get(i).get("paramName").toString());
            }
         }
      }

      // Preselects the sort field named by the order_field argument. For example, order_field "p"
      // with sort params ["t","p"] sets sortIndex to 1; with no match sortIndex keeps its value.
      for (int i = 0; i < sortParamNames.size(); i++) {
         AppConfig.logDebug(orderField + "," + sortParamNames.get(i));
         if (orderField != null && orderField.equals(sortParamNames.get(i))) {
            sortIndex = i;
            break;
         }
      }

      // Batch actions turn on row checkboxes. "disabled" set to "true" shows them disabled, and a
      // non-empty disabledMessage is shown above the list.
      if (batchActionsAttributes != null) {
         AppConfig.logDebug("batchActionsAttributes:" + batchActionsAttributes.toString());
         showCheckBox = true;
         if (batchActionsAttributes.get("disabled") != null && batchActionsAttributes.get("disabled").equals("true")) {
            enable = false;
         }
         AppConfig.logDebug("CheckBoxEnable:" + enable);
         if (batchActionsAttributes.get("disabledMessage") != null) {
            disabledMessage = batchActionsAttributes.get("disabledMessage");
         }
         if (!TextUtils.isEmpty(disabledMessage)) {
            TextView textView = (TextView) contentView.findViewById(R.id.show_info);
            textView.setVisibility(View.VISIBLE);
            textView.setText(disabledMessage);
         }
      }
      // Display options for ListPageAdapter. The adapter also receives this fragment as its
      // submitter and the result's batchInfo.
      Bundle bundle = new Bundle();
      bundle.putBoolean("showCheckBox", showCheckBox);
      bundle.putBoolean("CheckBoxEnable", enable);

      bundle.putString("title", title);
      bundle.putString("method", method);
      bundle.putString("module", module);
      bundle.putSerializable("batchAction", batchActions);
      bundle.putSerializable("batchNote", (Serializable) batchNote);
      bundle.putSerializable("rowsAttributes", (Serializable) rowAttributes);
      bundle.putSerializable("itemActions", itemActions);

      // Each bind creates a fresh adapter over the new rows and key, field and type lists.
      listView = (ListView) contentView.findViewById(R.id.listView);
      listAdapter = new ListPageAdapter(getActivity(), listRows, keyNames, fieldNames, fieldType, actionMode, bundle, listView);
      ((ListPageAdapter) listAdapter).batchInfo = batchInfo;
      ((ListPageAdapter) listAdapter).submitter = this;
      listView.setAdapter(listAdapter);
      if (scrollCover != null) {
         scrollCover.setVisibility(View.GONE);
      }

      listView.setOnTouchListener(pageScrollListener);

      // A long press opens the row's action dialog only outside action mode and only when the row
      // has no renew action. It returns false, so the press is not consumed.
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(AdapterView<?> adapterView, View view, int checkedId, long l) {
            if (((ListPageAdapter) listAdapter).actionMode == null && hasRenewAction(checkedId) == false) {
               showItemActions(checkedId);
            }
            return false;
         }
      });

      // Detaches the checkbox listener from views going to the scrap heap, so a reused view does
      // not report a change for the row it showed before.
      listView.setRecyclerListener(new AbsListView.RecyclerListener() {
         @Override
         public void onMovedToScrapHeap(View view) {
            ((ListPageAdapter.RowViewHolder) view.getTag()).checkBox.setOnCheckedChangeListener(null);
         }
      });

      // Outside action mode, a row with a targetType opens that target with a bundle built from
      // its attributes, and a row without one shows its action dialog. The tapped position is
      // saved so the next bind scrolls back to it.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            AppConfig.logDebug(String.valueOf(i));
            listView.requestFocus();
            AppConfig.logDebug(rowAttributes.get(i).toString());
            AppConfig.logDebug("onItemClick in TargetTypeHyLibLp list");
            Map<String, Object> item = listRows.get(i);
            Bundle targetBundle = null;
            if (((ListPageAdapter) listAdapter).actionMode == null) {
               AppConfig.logDebug("targetType = " + rowAttributes.get(i).get("targetType"));
               if (rowAttributes.get(i).get("targetType") != null) {

                  targetBundle = new Bundle();
                  AppConfig.logDebug(method);
                  for (int j = 0; j < fieldNames.size(); j++) {
                     AppConfig.logDebug(fieldNames.get(j));
                     // The first field typed "title" supplies the target's title and text, with
                     // XML escapes undone.
                     if (fieldType.get(j) != null && fieldType.get(j).equals("title")) {
                        String text = (String) listRows.get(i).get(fieldNames.get(j));

                        text = AppConfig.unescapeXml(text);
                        AppConfig.logDebug(text);
                        targetBundle.putString("text", text);
                        targetBundle.putString("title", text);
                        break;
                     }
                  }

                  String module = (String) rowAttributes.get(i).get("module");
                  String method = (String) rowAttributes.get(i).get("method");

                  targetBundle.putString("targetType", (String) rowAttributes.get(i).get("targetType"));
                  targetBundle.putString("targetUrl", (String) rowAttributes.get(i).get("targetUrl"));
                  targetBundle.putString("targetId", (String) rowAttributes.get(i).get("targetId"));
                  targetBundle.putString("updateMode", (String) rowAttributes.get(i).get("updateMode"));
                  targetBundle.putString("module", (String) rowAttributes.get(i).get("module"));
                  targetBundle.putString("method", method);
                  targetBundle.putString("needLogin", (String) rowAttributes.get(i).get("needLogin"));
                  // Default target action is the row's module:method. When row parameters exist,
                  // it is overwritten below.
                  targetBundle.putString("action", module + ":" + method);

                  AppConfig.logDebug(itemParams.size() + "");
                  // itemParams is indexed by row position when present. For example, params a=1
                  // and b=2 make the action "M:N&parameter=a:1&parameter=b:2".
                  if (itemParams.size() > 0) {
                     AppConfig.logDebug(itemParams.toString());
                     AppConfig.logDebug(i + "," + itemParams.get(i).toString());
                     ArrayList<Map<String, String>> params = (ArrayList<Map<String, String>>) itemParams.get(i);
                     String queryParam = "";
                     for (int k = 0; k < params.size(); k++) {
                        Map<String, String> queryTxt = params.get(k);
                        queryParam += "&parameter=" + queryTxt.get("name") + ":"
                                + queryTxt.get("value");
                     }
                     targetBundle.putString("action", rowAttributes.get(i).get("module").toString() + ":"
                             + rowAttributes.get(i).get("method").toString() + queryParam);
                     AppConfig.logDebug(rowAttributes.get(i).get("module").toString() + ":"
                             + rowAttributes.get(i).get("method").toString() + queryParam);
                  }

               } else {
                  // A row without a target falls back to its item actions, so a tap shows the same
                  // action dialog a long press would.
                  if (rowAttributes.get(i).get("targetType") == null || rowAttributes.get(i).get("menuType") == null) {
                     showItemActions(i);
                  }
               }
            }
            AppConfig.openTargetFragment(getActivity(), targetBundle);
            // restoreSelection and selectedPosition let the next bindListView restore this row
            // once.
            AppConfig.restoreSelection = true;
            AppConfig.selectedPosition = i;
         }
      });

      // Optional setting row. defaultValue and each option's value are parsed as ints, and each
      // option value is the index its label takes in settingOptionNames. For example, options
      // {A:"0", B:"1"} give ["A","B"], and defaultValue "1" shows "(B)". A non-numeric value
      // throws NumberFormatException, and an index outside 0..n-1 throws
      // ArrayIndexOutOfBoundsException.
      if (results.settingInfo != null) {
         Map<String, String> settingInfo = results.settingInfo;
         // A one-element array holds the name so the click listener can read the prefixed value
         // assigned further down.
         final String[] name = {settingInfo.get("name")};
         if (name[0] != null && !name[0].equals("")) {
            settingValue = Integer.parseInt(settingInfo.get("defaultValue"));
            HashMap<String, String> settingOptions = results.settingOptions;
            final String[] settingOptionNames = new String[settingOptions.keySet().size()];
            for (String key : settingOptions.keySet())
               settingOptionNames[Integer.parseInt(settingOptions.get(key))] = key;
            name[0] = "設定" + name[0];

            final String settingModule = results.settingInfo.get("submitModule");
            final String settingMethod = results.settingInfo.get("submitMethod");

            LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.settingLL);
            // Existing setting rows are removed so a reload does not stack a second row.
            if (linearLayout != null && linearLayout.getChildCount() != 0)
               linearLayout.removeAllViews();

            View rowLayout = View.inflate(getActivity(), R.layout.lp_hylib_template, null);
            ((LinearLayout) rowLayout.findViewById(R.id.listItem)).setBackgroundColor(Color.parseColor("#E3E3E3"));

            rowLayout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

            TextView textView = new TextView(getActivity());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.lib_list_title));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(name[0]);

            LinearLayout descript = (LinearLayout) rowLayout.findViewById(R.id.descript);
            descript.addView(textView);

            ((TextView) rowLayout.findViewById(R.id.bubble)).setText("(" + settingOptionNames[settingValue] + ")");
            ((TextView) rowLayout.findViewById(R.id.bubble)).setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.lib_list_count));
            ((TextView) rowLayout.findViewById(R.id.bubble)).setVisibility(View.VISIBLE);

            rowLayout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The dialog opens on the current settingValue. Only an explicit choice
                  // (itemChosen) updates it and submits; dismissing without a choice changes
                  // nothing.
                  final NotificationSettingDialog dialog = new NotificationSettingDialog(getActivity(), settingOptionNames, settingValue);
                  dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.itemChosen) {
                           settingValue = dialog.selectedIndex;
                           // The chosen option index is sent as the value. For example, picking
                           // index 1 sends "<submitModule>:<submitMethod>&parameter=value:1".
                           String urlParams = settingModule + ":" + settingMethod + "&parameter=value:" + settingValue;
                           // The two-character "設定" prefix added above is skipped, so up to the
                           // next four characters of the server-supplied name are passed as the
                           // action name.
                           doAction(urlParams, name[0].substring(2, Math.min(6, name[0].length())));
                        }
                     }
                  });
                  dialog.show();
               }
            });

            linearLayout.addView(rowLayout);
            linearLayout.setVisibility(View.VISIBLE);
         }
      }

      // loadingBefore jumps to the end of the list. Otherwise a position saved by an item click is
      // restored once and then cleared.
      if (loadingBefore) {
         listView.setSelection(listView.getCount());
         loadingBefore = false;
      } else if (AppConfig.restoreSelection) {
         listView.setSelection(AppConfig.selectedPosition);
         AppConfig.restoreSelection = false;
      }

      // Rebuilds the options menu so the sort, location and server menu entries match the new
      // result. Without an activity the NullPointerException is swallowed.
      try {
         getActivity().invalidateOptionsMenu();
      } catch (NullPointerException e) {
      }
   }

   /**
    * Wires the BookQuery search bar. It runs after searchFieldNames and searchFieldValues are
    * filled, because the field picker reads them. The delete and search buttons show only while
    * the box has text, and both submit paths call submitSearch before clearing the box and hiding
    * the keyboard.
    */
   protected final void setSearchView() {

      AppConfig.logDebug("setSearchView");
      searchEdit = (EditText) contentView.findViewById(R.id.search_edit);
      final ImageView delete = (ImageView) contentView.findViewById(R.id.search_delete);
      final ImageView searchBtn = (ImageView) contentView.findViewById(R.id.search_btn);
      ImageView searchIcon = (ImageView) contentView.findViewById(R.id.search_icon);
      // A keyword from the arguments refills the box, so the result page shows what was searched.
      if (keyword != null && keyword.length() > 0) {
         AppConfig.logDebug(keyword);
         searchEdit.setText(keyword);
         delete.setVisibility(View.VISIBLE);
         searchBtn.setVisibility(View.VISIBLE);
      }

      searchIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String[] nameArray = searchFieldNames.toArray(new String[searchFieldNames.size()]);
            AlertDialog.Builder Dialog = new AlertDialog.Builder(getActivity());
            Dialog.setTitle("搜尋欄位");
            // Picking a field only changes searchFieldIndex, which takes effect on the next
            // submit.
            Dialog.setSingleChoiceItems(nameArray, searchFieldIndex, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  searchFieldIndex = which;
                  dialog.dismiss();
               }
            });
            Dialog.setNegativeButton(R.string.common_cancel, null);
            Dialog.create().show();
         }
      });

      delete.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            searchEdit.setText("");
         }
      });

      searchBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // submitSearch reads the text before the next line clears it.
            submitSearch(searchEdit);
            searchEdit.setText("");
            InputMethodManager imm = (InputMethodManager) getActivity()
		            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
		            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
         }
      });

      searchEdit.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable text) {
            if (text.length() > 0) {
               delete.setVisibility(View.VISIBLE);
               searchBtn.setVisibility(View.VISIBLE);
            } else {
               delete.setVisibility(View.GONE);
               searchBtn.setVisibility(View.GONE);
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });

      // Enter or D-pad center submits like the search button. Returning true consumes the key; any
      // other key is left to the box.
      searchEdit.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
		            && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
               submitSearch(searchEdit);
               if (searchEdit != null)
                  searchEdit.setText("");
               InputMethodManager imm = (InputMethodManager) getActivity()
		               .getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
		               .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
               return true;
            }
            return false;
         }
      });
   }

   /**
    * Builds a search request and opens a new TargetTypeListFragment for it on the back stack. The
    * new instance gets the keyword, field and sort so it can preselect them. The search proceeds
    * when there is no edit box (the sort-options dialog may pass null), when the box has text, or
    * when the search bar is hidden. An empty box with a visible bar only shows a toast.
    */
   protected final void submitSearch(EditText search_edit) {

      if (search_edit == null || search_edit.getText().length() > 0 || searchZone.getVisibility() == View.GONE) {
         String str = null;
         if (search_edit == null) {
            str = "";
         } else {
            str = search_edit.getText().toString();
         }

         // For example, method BookQuery, input "a b", field value f, sort param p and order index
         // 1 give
         // "BookSearchModel:BookQuery&parameter=input:a+b&parameter=field:f&parameter=sortfield:p&parameter=sorttype:1".
         // URLEncoder turns the space into "+".
         String req = "BookSearchModel:" + method + "&parameter=input:" + URLEncoder.encode(str);
         // searchFieldValues is null unless the field query succeeded, and then the field
         // parameter is left out.
         if (searchFieldValues != null) {
            req += "&parameter=field:" + searchFieldValues.get(searchFieldIndex);
         }

//排序
         if (sortParamNames.size() > 0) {
            req += "&parameter=sortfield:" + sortParamNames.get(sortIndex);
            req += "&parameter=sorttype:" + sortOrderValues[sortOrderIndex];
         }

         AppConfig.logDebug("checkInput action:" + req);
         FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
         Fragment target = null;
         Bundle bundle = new Bundle();
         bundle.putString("text", title);
         bundle.putString("module", "BookSearchModel");
         bundle.putString("text", title);
         bundle.putString("submitType", submitType);
         // NewBookQuery keeps its original action and hides the search bar; only the sort below
         // changes. Other methods get the typed search request as their action.
         if (method != null && method.equals("NewBookQuery")) {
            bundle.putString("method", "NewBookQuery");
            bundle.putString("searchBox", "false");
            bundle.putString("action", baseAction);
            bundle.putBoolean("zero", true);
            AppConfig.logDebug(req);

         } else {
            bundle.putString("method", method);
            bundle.putString("action", req);
            bundle.putBoolean("zero", true);
            // tmpParams is never null after onCreate, so it is always passed on here.
            if (tmpParams != null)
               bundle.putString("tmpParams", tmpParams);
            bundle.putString("keyword", str);
            if (searchFieldValues != null) {
               bundle.putString("search_field", searchFieldValues.get(searchFieldIndex));
            }
         }

//排序
         // A result without sort items has no sort to pass on.
         if (sortParamNames.size() > 0) {
            // The new instance's loadPage appends this suffix. For example, param "p" with order
            // index 0 gives "&parameter=sortfield:p&parameter=sorttype:0".
            bundle.putString("sortParameter", "&parameter=sortfield:" + sortParamNames.get(sortIndex) + "&parameter=sorttype:" + sortOrderValues[sortOrderIndex]);
            bundle.putString("order_field", sortParamNames.get(sortIndex));
            bundle.putString("order", sortOrderValues[sortOrderIndex]);
            AppConfig.logDebug(sortParamNames.get(sortIndex));
            AppConfig.logDebug(sortOrderValues[sortOrderIndex]);
         }
         // Replacing the tab content with the back stack enabled lets Back return to this list.
         target = new TargetTypeListFragment();
         target.setArguments(bundle);
         fragmentTransaction.replace(R.id.realtabcontent, target);
         fragmentTransaction.setTransition(0);
         fragmentTransaction.addToBackStack(null);
         fragmentTransaction.commit();
      } else {
         Toast.makeText(getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected void loadPage() {
      try {
         AppConfig.loadingData = true;
         AppConfig.logDebug("toLoadData");

         // For example, tmpParams "", page 3 and page size 20 give
         // "&parameter=nowpage:3&parameter=pagesize:20".
         String nextPageAction = tmpParams + "&parameter=nowpage:" + currentPage + "&parameter=pagesize:"
		         + pageSize;

         // Pages after the first pass back the resid of the previous result, read from the old
         // task before listTask is replaced. For example, resid "r9" appends
         // "&parameter=resid:r9".
         if (currentPage > 1) {
            if (((BookDetailResult) listTask.getHandler()).resId != null) {
               nextPageAction += "&parameter=resid:" + ((BookDetailResult) listTask.getHandler()).resId;
            }
         }

//儲館位置
         if (extraParams != null)
            nextPageAction += extraParams;
         if (sortParameter != null) {
            nextPageAction += sortParameter;
         }

         // For example, action "A:B", empty tmpParams, page 1 and size 20 send
         // "A:B&parameter=nowpage:1&parameter=pagesize:20".
         listTask = new BookHoldTask(getActivity(), session, action + nextPageAction);
         listTask.addListener(new TaskListener() {
            @Override
            public void onFinished() {
               // A failed result, or one without a handler, binds nothing and leaves loading and
               // AppConfig.loadingData unchanged.
               if (listTask.getHandler() != null && listTask.isSucceeded()) {

                  AppConfig.logDebug("got rows => " + ((BookDetailResult) listTask.getHandler()).listRows.size());

                  String recommendUrl = ((BookDetailResult) listTask.getHandler()).recommendUrl;
                  int size = ((BookDetailResult) listTask.getHandler()).listRows.size();
                  totalCount = ((BookDetailResult) listTask.getHandler()).totalCount;
                  // The subtitle shows the total only when it is positive.
                  if (((BookDetailResult) listTask.getHandler()).totalCount > 0) {
                     AppConfig.setActionBarSubtitle(getActivity(), "共" + ((BookDetailResult) listTask.getHandler()).totalCount + "筆");
                  }

                  // Empty pages on a zero-flagged list take one of three paths. A reserve or ILL
                  // hold lookup silently pops back once the fragment has been stopped. A
                  // recommendUrl containing "http" offers a button that opens it. Any other case
                  // shows a message whose confirm button pops back.
                  if (zeroResult) {
                     AppConfig.logDebug(action + ".");
                     if (stopped && size == 0 && action != null
                             && (action.contains("GetReserveHoldByMarcId") || action.contains("GetIllHoldByMarcId"))) {
                        getActivity().getSupportFragmentManager().popBackStack();
                     } else if (size == 0) {
                        if (recommendUrl != null && recommendUrl.length() > 0 && recommendUrl.contains("http")) {
                           final String url = recommendUrl;
                           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                           builder.setTitle(title)
		                           .setNegativeButton("圖書推薦系統", new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(final DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("targetType", "url");
                                    bundle.putString("targetUrl", url);
                                    AppConfig.openTargetFragment(getActivity(), bundle);
                                 }
                              }).setMessage(R.string.hylib_lp_search_no_data_tmpl).setPositiveButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 getActivity().getSupportFragmentManager().popBackStack();
                              }
                           }).show();
                        } else {
                           String message = TAG;
                           if (method != null && method.equals("BookQuery")) {
                              message = getActivity().getResources().getString(R.string.hylib_lp_no_book_data);
                           } else if ((!TextUtils.isEmpty(method) && method.equals("GetIllHoldByMarcId"))
		                           || (!TextUtils.isEmpty(method) && method.equals("GetReserveHoldByMarcId"))) {
                              // For the two hold lookups, the server's recommendUrl text is shown
                              // as the message itself.
                              message = recommendUrl;
                           } else {
                              message = getActivity().getResources().getString(R.string.hylib_lp_search_no_reserve_data);
                           }
                           new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
		                           .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                 }).show();
                        }
                     }
                  }

                  if (method != null && method.equals("BookQuery")) {
                     AppConfig.logDebug("toLoadData");
                     if (!loading) {
                        // The search-field query runs before binding so setSearchView has the
                        // field list. If the query fails, this page is not bound.
                        final AccountTask queryItemsTask = new AccountTask(getActivity(), session, "BookSearchModel:BookQueryItems");
                        queryItemsTask.addListener(new TaskListener() {
                           @Override
                           public void onFinished() {
                              if (queryItemsTask.getHandler() != null && queryItemsTask.isSucceeded()) {
                                 searchFieldNames = new ArrayList<String>();
                                 searchFieldValues = new ArrayList<String>();
                                 for (Map rowdata : (List<Map>) ((MultiSectionXmlHandler) queryItemsTask.getHandler()).sections
		                                 .get(0).get("item")) {
                                    searchFieldNames.add(rowdata.get("text").toString());
                                    searchFieldValues.add(rowdata.get("value").toString());
                                 }
                                 // Preselects the field named by the search_field argument; with
                                 // no match, searchFieldIndex keeps its value.
                                 for (int i = 0; i < searchFieldValues.size(); i++) {
                                    if (searchField != null && searchField.equals(searchFieldValues.get(i))) {
                                       searchFieldIndex = i;
                                       break;
                                    }
                                 }
                                 bindListView((BookDetailResult) listTask.getHandler());
                                 setSearchView();
                              }
                           }
                        });
                        queryItemsTask.execute();

                     } else {
                        bindListView((BookDetailResult) listTask.getHandler());
                        setSearchView();
                     }
                  } else {
                     bindListView((BookDetailResult) listTask.getHandler());
                  }
                  // These are cleared as soon as the field query has been started, not when it
                  // finishes.
                  loading = false;
                  AppConfig.loadingData = false;
               }
            }
         });
         listTask.execute();
      } catch (NullPointerException nullpointer_ex) {
      }
   }

   /**
    * Server menu entries come first, with ids 1..n. Then come the method checks. For GetHoldByBid,
    * and for the four account lists when show_sort_option_in_list_page is "true", control falls
    * through and adds the sort and location items when their data exist. Every other method
    * returns early, adding only the sort-options item for BookQuery and NewBookQuery.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      if (method != null) {
         AppConfig.logDebug("onCreateOptionsMenu method:" + method);
      }
      if (menuRows != null) {
         for (int i = 0; i < menuRows.size(); i++) {
            menu.add(Menu.NONE, i + 1, Menu.NONE, menuItems.get(i).get("name").toString()).setIcon(R.drawable.content_new).setShowAsAction(1);
         }
      } else {
         // With no menu rows, an untitled item is added.
         menu.add(null);
      }
      if (method == null || (!method.equals("GetHoldByBid"))) {
         if (method == null || !method.equals("LendBookList") ||
		         !getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")) {
            if (method == null || !method.equals("UserReserveList") ||
		            !getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")) {
               if (method == null || !method.equals("LendfileHistoryList") ||
		               !getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")) {
                  if (method == null || !method.equals("ReserveHistoryList") ||
		                  !getActivity().getString(R.string.show_sort_option_in_list_page).equals("true")) {

                     if (method != null && (method.equals("BookQuery") || method.equals("NewBookQuery"))) {
                        if (!hideSort) {
                           menu.add(Menu.NONE, MENU_SORT_OPTIONS, Menu.NONE, "排序選項")
                                   .setIcon(R.drawable.collections_sort_by_size).setShowAsAction(1);
                        }
                     }

                     AppConfig.logDebug("onCreateOptionsMenu");
                     super.onCreateOptionsMenu(menu, inflater);
                     return;
                  }
               }
            }
         }
      }
      AppConfig.logDebug(hideSort + "");
      AppConfig.logDebug(sortItems + "");
      // The sort item appears only when the result carried sort items; the location item appears
      // only when it carried location items.
      if (sortItems != null && sortItems.size() > 0) {
         menu.add(Menu.NONE, MENU_SORT, Menu.NONE, "排序")
                 .setIcon(R.drawable.collections_sort_by_size).setShowAsAction(1);
      }
      if (locationItems != null && locationItems.size() > 0) {
         menu.add(Menu.NONE, MENU_LOCATION, Menu.NONE, "館藏地篩選").setIcon(R.drawable.location).setShowAsAction(1);
      }

      AppConfig.logDebug("onCreateOptionsMenu");
      super.onCreateOptionsMenu(menu, inflater);
   }

   /**
    * Ids 1..n map back to menuItems[id - 1] and open a QuestionnaireFragment when that entry has
    * rows. The MENU_SORT, MENU_LOCATION and MENU_SORT_OPTIONS ids are checked only when sortItems
    * is not null.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      AppConfig.logDebug(item.getItemId() + "");
      switch (item.getItemId()) {
         case android.R.id.home:
            break;
         default:
            AppConfig.logDebug(item.getItemId() + "");
            // For example, item id 3 selects menuItems[2]. The fixed ids fall outside 0..n-1 while
            // the menu has fewer than 100 entries, so they skip this block.
            int menuIndex = item.getItemId() - 1;
            if (menuItems != null && menuItems.size() > 0) {
               if (menuIndex < menuItems.size() && menuIndex >= 0) {
                  AppConfig.logDebug(menuItems.toString());
                  AppConfig.logDebug(String.valueOf(menuRows.get(menuIndex)));
                  Map<String, String> menuItem = menuItems.get(menuIndex);
                  String module = menuItem.get("submitModule");
                  String method = menuItem.get("submitMethod");
                  if (menuRows.get(menuIndex).size() > 0) {
                     FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                     Fragment target = null;
                     Bundle bundle = new Bundle();
                     bundle.putString("title", menuItems.get(menuIndex).get("name").toString());
                     bundle.putString("action", menuItem.get("submitModule").toString() + ":" + menuItem.get("submitMethod").toString());
                     bundle.putSerializable("data", menuRows.get(menuIndex));
                     target = new QuestionnaireFragment();
                     target.setArguments(bundle);
                     fragmentTransaction.replace(R.id.realtabcontent, target);
                     fragmentTransaction.setTransition(0);
                     fragmentTransaction.addToBackStack(null);
                     fragmentTransaction.commit();
                  }
               }
            }
            break;
      }
      if (sortItems != null) {
         if (item.getItemId() == MENU_LOCATION) {
            showLocationDialog();
         } else if (item.getItemId() == MENU_SORT) {
            // This sort dialog reloads in place. The field and order spinners set only the pending
            // indexes; confirm applies them, rebuilds sortParameter and calls loadPage on this
            // same fragment.
            Spinner spinner = new Spinner(getActivity());
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
		            android.R.layout.simple_spinner_item, sortNames);
            spinnerAdapter.setDropDownViewResource(
		            android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            // Both spinners open on the applied choices.
            spinner.setSelection(sortIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view,
		                                    int position, long id) {
                  sortIndexPending = position;
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }
            });

            Spinner spinner2 = new Spinner(getActivity());
            spinnerAdapter = new ArrayAdapter<String>(getActivity(),
		            android.R.layout.simple_spinner_item, sortOrderLabels);
            spinnerAdapter.setDropDownViewResource(
		            android.R.layout.simple_spinner_dropdown_item);
            spinner2.setAdapter(spinnerAdapter);
            spinner2.setSelection(sortOrderIndex);
            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view,
		                                    int position, long id) {
                  sortOrderPending = position;
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }
            });

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.cp_hylib_add_dialog, null);
            LinearLayout addLayout = (LinearLayout) view.findViewById(R.id.add_layout);
            addLayout.addView(spinner);
            addLayout.addView(spinner2);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("排序");
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.common_confirm,
		            new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Confirm copies the pending picks. sortParameter then uses the pending
                        // order, which equals sortOrderIndex after the copy.
                        sortOrderIndex = sortOrderPending;
                        sortIndex = sortIndexPending;
                        // Same shape as the sortParameter submitSearch passes on:
                        // "&parameter=sortfield:<paramName>&parameter=sorttype:<0|1>". loadPage
                        // appends it as is.
                        sortParameter = "&parameter=sortfield:" + sortItems.get(sortIndex).get("paramName") +
                                "&parameter=sorttype:" + sortOrderValues[sortOrderPending];
                        loadPage();
                     }
                  });
            builder.setNegativeButton(R.string.common_cancel,
		            new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                     }
                  });
            builder.create().show();
         } else if (item.getItemId() == MENU_SORT_OPTIONS) {
            showSortDialog();
         }
      }
      return super.onOptionsItemSelected(item);
   }


   /**
    * Sort dialog for search lists. Unlike the MENU_SORT dialog, it resubmits through submitSearch,
    * which opens a new fragment carrying the chosen field and order. The order spinner is preset
    * from the order argument each time the dialog opens.
    */
   private void showSortDialog() {
      if (sortItems != null) {
         LayoutInflater inflater = LayoutInflater.from(getActivity());
         View view = inflater.inflate(R.layout.cp_hylib_add_dialog, null);
         LinearLayout addLayout = (LinearLayout) view.findViewById(R.id.add_layout);

         Spinner spinner = new Spinner(getActivity());
         ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
		         android.R.layout.simple_spinner_item, sortNames);
         spinnerAdapter.setDropDownViewResource(
		         android.R.layout.simple_spinner_dropdown_item);
         spinner.setAdapter(spinnerAdapter);
         spinner.setSelection(sortIndex);
         spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
		                                 int position, long id) {
               sortIndexPending = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         addLayout.addView(spinner);

         for (int i = 0; i < sortOrderValues.length; i++) {
            if (order != null && order.equals(sortOrderValues[i])) {
               sortOrderIndex = i;
               break;
            }
         }
         Spinner spinner2 = new Spinner(getActivity());
         spinnerAdapter = new ArrayAdapter<String>(getActivity(),
		         android.R.layout.simple_spinner_item, sortOrderLabels);
         spinnerAdapter.setDropDownViewResource(
		         android.R.layout.simple_spinner_dropdown_item);
         spinner2.setAdapter(spinnerAdapter);
         spinner2.setSelection(sortOrderIndex);
         spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
		                                 int position, long id) {
               sortOrderPending = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         addLayout.addView(spinner2);

         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle("排序選項");
         builder.setView(view);
         builder.setCancelable(false);
         builder.setPositiveButton(R.string.common_confirm,
		         new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     sortOrderIndex = sortOrderPending;
                     sortIndex = sortIndexPending;
                     // searchEdit is null on lists without a search bar, and submitSearch then
                     // searches with empty text.
                     submitSearch(searchEdit);
                     if (searchEdit != null)
                        searchEdit.setText("");
                     InputMethodManager imm = (InputMethodManager) getActivity()
			                     .getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
			                     .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                  }
               });
         builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
         });
         builder.create().show();
      }
   }


   /**
    * Lets the user pick one location. Names and the default index are built once from
    * locationItems; the last item whose value equals locationInfo's defaultValue is preselected.
    * The spinner writes locationIndex as soon as a position is picked, and confirm turns it into
    * extraParams and reloads in place.
    */
   private void showLocationDialog() {
      // With no location items there is nothing to choose, so no dialog is shown.
      if (locationItems == null || (locationItems != null && locationItems.size() == 0)) {
         return;
      }
      if (locationNames == null) {
         locationNames = new ArrayList<String>();
         if (locationItems != null && locationItems.size() > 0) {
            for (int i = 0; i < locationItems.size(); i++) {
               locationNames.add(locationItems.get(i).get("text").toString());
               if (locationInfo != null && locationInfo.get("defaultValue") != null &&
		               locationInfo.get("defaultValue").equals(locationItems.get(i).get("value").toString())) {
                  locationIndex = i;
               }
            }
         }
      }
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      View view = inflater.inflate(R.layout.cp_hylib_add_dialog, null);
      ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
		      android.R.layout.simple_spinner_item, locationNames);
      spinnerAdapter.setDropDownViewResource(
		      android.R.layout.simple_spinner_dropdown_item);

      Spinner spinner = new Spinner(getActivity());
      spinner.setAdapter(spinnerAdapter);
      spinner.setSelection(locationIndex);

      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view,
		                              int position, long id) {
            locationIndex = position;
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      LinearLayout addLayout = (LinearLayout) view.findViewById(R.id.add_layout);
      addLayout.addView(spinner);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      if (locationInfo != null && locationInfo.get("name") != null) {
         builder.setTitle(locationInfo.get("name").toString());
      }
      builder.setView(view);
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // The location filter is appended as extraParams on every later page load, for example
            // "&parameter=ksCode:<value>".
            extraParams = "&parameter=ksCode:" + locationItems.get(locationIndex).get("value").toString();
            loadPage();
         }
      });
      builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      builder.create().show();
   }

   /**
    * Reads the row's actions from their string form with org.json and reports whether any
    * itemAction has the name checked below. A JSONException is logged and the method returns
    * false.
    */
   private boolean hasRenewAction(int position) {
      boolean hasRenewAction = false;
      try {
         JSONArray ia = new JSONArray(itemActions.get(position).toString());
         for (int i = 0; i < ia.length(); i++) {
            JSONObject jo = (JSONObject) ia.get(i);
            JSONObject itemAction = jo.getJSONObject("itemAction");
            String name = itemAction.getString("name");
            if (name.equals("續借")) {
               hasRenewAction = true;
               break;
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return hasRenewAction;
   }

   @Override
   public void onStart() {
      AppConfig.logDebug("onStart");
      super.onStart();
   }

   @Override
   public void onDetach() {
      super.onDetach();
      AppConfig.logDebug("onDetach");
      cancelTasks();
   }

   @Override
   public void onStop() {
      // The empty-hold check in loadPage reads this flag, so it is set before the tasks are
      // cancelled.
      stopped = true;
      cancelTasks();
      if ((listAdapter) != null) {
         // The adapter owns the action mode. It is read back here only to finish it, so it does
         // not outlive the list.
         actionMode = ((ListPageAdapter) listAdapter).actionMode;
         if (actionMode != null) {
            actionMode.finish();
            AppConfig.logDebug("finish");
         }
         actionMode = null;

      }
      super.onStop();
   }

   /**
    * Cancels any running tasks, detaches the adapter from the list and clears Glide's memory
    * cache.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();

      cancelTasks();
      if (listView != null) {
         listView.setAdapter(null);
      }

      Glide.get(getActivity()).clearMemory();
      // The disk-cache clearing thread is built but never started.
      new Thread(new Runnable() {
         @Override
         public void run() {
            Glide.get(getActivity()).clearDiskCache();
         }
      });
   }

   /**
    * Cancels each task that exists and has not finished. Called from onStop, onDetach and
    * onDestroy; once the tasks have finished it does nothing.
    */
   private void cancelTasks() {
      if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED) {
         listTask.cancel(true);
      }
      if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
         searchTask.cancel(true);
      }
      if (logoutTask != null && logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
         logoutTask.cancel(true);
      }
   }

   /**
    * Logs the session out on a background thread behind a progress dialog. Afterwards it runs its
    * listeners, refreshes the adapter, reopens the session's tab and pops one back-stack entry if
    * there is one.
    */
   public final class LogoutTask extends AsyncTask<Void, Integer, Void> {
      /**
       * Checked once when doInBackground calls logout; only onCancelled clears it.
       */
      private boolean running = true;
      /**
       * Filled by the caller before execute, and run in order on the UI thread after logout.
       */
      List<TaskListener> listeners = new ArrayList<TaskListener>();

      @Override
      protected Void doInBackground(Void... params) {
         return logout();
      }

      @Override
      protected void onPostExecute(Void result) {
         // The dialog was created in onPreExecute, which runs before the background step.
         progressDialog.dismiss();
         for (TaskListener each : listeners) {
            each.onFinished();
         }
         listAdapter.notifyDataSetChanged();
         MainTabActivity.openTab(UserSession.getInstance().tabName, false);
         if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0){
             getActivity().getSupportFragmentManager().popBackStack();
         }
         super.onPostExecute(result);
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
         if (!isCancelled())
            super.onProgressUpdate(values);
      }

      private Void logout() {
         if (running) {
            if(session != null)
               session.logout();
            try {
               // Sleeps 300 ms after the logout call, so the progress dialog stays up at least
               // that long.
               Thread.sleep(300);
            } catch (InterruptedException e) {
               AppConfig.logDebug(e.getMessage());
            }
         }
         return null;
      }

      @Override
      protected void onCancelled() {
         running = false;
         AppConfig.logDebug("onCancelled");
         super.onCancelled();
      }

      @Override
      protected void onPreExecute() {
         // Shows a non-interactive progress dialog while the logout runs.
         progressDialog = ProgressDialog.show(getActivity(), "登出中", "請稍後...");
         super.onPreExecute();
      }
   }


   /**
    * For the userInfoFunctions list, and only when the enableUserInfoAddManualList flag is set,
    * appends rows from the userInfoManualList JSON string resource. Each entry needs functionName,
    * targetType, module, method and needLogin. A missing key throws JSONException, which ends the
    * loop but keeps the rows already added.
    */
   private void loadManualUserInfoList() {
      if (getActivity() == null || !getActivity().getResources().getBoolean(R.bool.enableUserInfoAddManualList)) {
         return;
      }
      if ("userInfoFunctions".equals(method)) {
         try {
            JSONArray list = new JSONArray(getString(R.string.userInfoManualList));
            for (int i = 0; i < list.length(); i++) {
               JSONObject obj = list.getJSONObject(i);
               String functionName = obj.getString("functionName");
               String targetType = obj.getString("targetType");
               String module = obj.getString("module");
               String method = obj.getString("method");
               String needLogin = obj.getString("needLogin");

               // One display row, one attribute map, an empty batch note and an empty action list
               // are added per entry, so the four lists keep the same length and position i means
               // the same row in each.
               Map<String, Object> row = new HashMap<>();
               row.put("functionName", functionName);
               listRows.add(row);

               Map<String, Object> rowAttribute = new HashMap<>();
               rowAttribute.put("targetType", targetType);
               rowAttribute.put("module", module);
               rowAttribute.put("method", method);
               rowAttribute.put("needLogin", needLogin);
               rowAttributes.add(rowAttribute);

               Map<String, String> batchNote = new HashMap<>();
               this.batchNote.add(batchNote);

               ArrayList<Map<String, Object>> action = new ArrayList<>();
               itemActions.add(action);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Sends one statistic per instance when custom statistics are enabled and the session has both
    * a user id and a token. userInfoFunctions reports "2" and notificationFunctions reports "3".
    * userInfoLoaded is set even for other methods, so later calls send nothing.
    */
   private void sendStatistics() {
      if (getActivity().getResources().getBoolean(R.bool.enableCustomStatistical)
              && session != null && !TextUtils.isEmpty(session.userId)
              && !TextUtils.isEmpty(session.tokenId) && !userInfoLoaded) {
         if ("userInfoFunctions".equals(method)) {
            ReportTask reportTask = new ReportTask(getActivity());
            reportTask.reportStatistic(session.userId, "2");
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else if ("notificationFunctions".equals(method)) {
            ReportTask reportTask = new ReportTask(getActivity());
            reportTask.reportStatistic(session.userId, "3");
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
         userInfoLoaded = true;
      }
   }

   /**
    * Shows the row's action names in a list dialog and runs the chosen one. The action URL is
    * module:method plus "&parameter=name:value" for each param. Delete actions, and actions
    * without form fields, ask for confirmation and then call doAction. Actions with form fields
    * open a QuestionnaireFragment with the fields, the params and, when otherParam exists, the
    * filtered region choices.
    */
   private void showItemActions(final int position) {
      // When the result carried no row actions, itemActions is empty and no dialog appears.
      if (itemActions.size() > 0) {
         AppConfig.logDebug(itemActions.get(position).toString());
         ArrayList<Map<String, Object>> actionList = (ArrayList<Map<String, Object>>) itemActions.get(position);
         if (actionList.size() > 0) {
            ArrayList<String> itemActionNames = new ArrayList<String>();
            AppConfig.logDebug(actionList.size() + "");
            for (int i = 0; i < actionList.size(); i++) {
               Map<String, Object> rowAction = actionList.get(i);
               AppConfig.logDebug(rowAction.get("itemAction").toString());
               Map<String, Object> actionDetail = (Map<String, Object>) rowAction.get("itemAction");
               AppConfig.logDebug(actionDetail.get("name").toString());
               itemActionNames.add(actionDetail.get("name").toString());
            }

            final String[] menuNames = new String[itemActionNames.size()];
            itemActionNames.toArray(menuNames);

            new AlertDialog.Builder(getActivity()).setItems(menuNames, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The list is fetched again by position inside the click, so the chosen index
                  // maps to the same action whose name was shown.
                  ArrayList<Map<String, Object>> actionList = (ArrayList<Map<String, Object>>) itemActions.get(position);
                  Map<String, Object> rowAction = actionList.get(which);
                  AppConfig.logDebug(rowAction.toString());
                  Map<String, Object> actionDetail = (Map<String, Object>) rowAction.get("itemAction");
                  AppConfig.logDebug(actionDetail.toString());
                  List<Map<String, String>> actionParams = (ArrayList<Map<String, String>>) rowAction.get("param");
                  String actionName = (String) actionDetail.get("name").toString();
                  String actionModule = actionDetail.get("module").toString();
                  String actionMethod = actionDetail.get("method").toString();
                  // Each itemAction map needs name, module and method for the URL, and type to
                  // choose the path.
                  String type = (String) actionDetail.get("type").toString();
                  //送參數去server
                  String queryParam = "";
                  // For example, params id=5 and t=x turn module M and method N into
                  // "M:N&parameter=id:5&parameter=t:x".
                  for (int j = 0; j < actionParams.size(); j++) {
                     queryParam += "&parameter=" + actionParams.get(j).get("name") + ":" + actionParams.get(j).get("value");
                  }
                  final String actionUrl = actionModule + ":" + actionMethod + queryParam;
                  AppConfig.logDebug(actionModule + "," + actionMethod + "," + queryParam);
                  AppConfig.logDebug("actionUrl=" + actionUrl);
                  // Delete actions always confirm with the server-supplied confirmText before
                  // calling doAction.
                  if (type.equals("delete")) {
                     String confirmText = actionDetail.get("confirmText").toString();
                     new AlertDialog.Builder(getActivity()).setTitle(actionName).setMessage(confirmText)
                             .setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           doAction(actionUrl, actionName);
                        }
                     }).show();
                  } else {
                     AppConfig.logDebug(actionList.get(which) + "");
                     Map<String, Object> itemAction = actionList.get(which);
                     List<Map<String, String>> data = (List<Map<String, String>>) itemAction.get("field");
                     List<Map<String, String>> param = (List<Map<String, String>>) itemAction.get("param");
                     AppConfig.logDebug(String.valueOf(data));
                     AppConfig.logDebug(data.size() + "");
                     // Only a non-empty field list opens the questionnaire; an empty one falls
                     // through to the confirm dialogs below.
                     if (data != null && data.size() > 0) {
                        String confirmText = null;
                        if (actionDetail.get("confirmText") != null) {
                           confirmText = actionDetail.get("confirmText").toString();
                        }
//塞region至Bundle
                        ArrayList<HashMap> other_param_value = new ArrayList<HashMap>();
                        AppConfig.logDebug(regionItems.size() + "");
                        for (int j = 0; j < regionItems.size(); j++) {
                           AppConfig.logDebug(listRows.get(position).get("KeepSiteId") + "," + regionItems.get(j).get("value"));
                           AppConfig.logDebug(listRows.get(position).get("RegionId") + "," + regionItems.get(j).get("region"));
                           // For a row with a RegionId, a region is left out when it matches both
                           // the row's KeepSiteId and RegionId, so only the other choices are
                           // offered. For example, a row at S1 in R1 with regions (S1,R1) and
                           // (S2,R1) offers only S2. A row without RegionId lists every region,
                           // without the region key.
                           if (listRows.get(position).get("RegionId") != null) {
                              if (!listRows.get(position).get("KeepSiteId").equals(regionItems.get(j).get("value")) || !listRows.get(position).get("RegionId").equals(regionItems.get(j).get("region"))) {
                                 HashMap<String, String> other_param = new HashMap<String, String>();
                                 other_param.put("value", regionItems.get(j).get("value"));
                                 other_param.put("region", regionItems.get(j).get("region"));
                                 other_param.put("text", regionItems.get(j).get("text"));
                                 other_param_value.add(other_param);
                              }
                           } else {
                              HashMap<String, String> other_param = new HashMap<String, String>();
                              other_param.put("value", regionItems.get(j).get("value"));
                              other_param.put("text", regionItems.get(j).get("text"));
                              other_param_value.add(other_param);
                           }
                        }//add_region
                        AppConfig.logDebug(String.valueOf(other_param_value));
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment target = null;
                        Bundle bundle = new Bundle();
                        // The questionnaire gets the bare module:method as "action" and the params
                        // separately under "param".
                        bundle.putString("title", menuNames[which]);
                        bundle.putString("action", actionModule + ":" + actionMethod);
                        bundle.putString("confirmText", confirmText);
                        bundle.putString("name", actionName);
                        bundle.putSerializable("data", (Serializable) data);
                        bundle.putSerializable("param", (Serializable) param);
                        // Region choices are passed only when the result carried otherParam, under
                        // the parameter name it names.
                        if (otherParam != null) { //新增region攜帶的參數
                           bundle.putSerializable("other_param_id", otherParam.get("parameterName"));
                           bundle.putSerializable("other_param_value", other_param_value);
                        }
                        target = new QuestionnaireFragment();
                        target.setArguments(bundle);
                        fragmentTransaction.replace(R.id.realtabcontent, target);
                        fragmentTransaction.setTransition(0);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                     } else if (actionDetail.get("confirmText") != null) {
                        String confirmText = actionDetail.get("confirmText").toString();
                        new AlertDialog.Builder(getActivity()).setTitle(actionName).setMessage(confirmText)
                                .setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              doAction(actionUrl, actionName);
                           }
                        }).show();
                     } else {
                        // When there is no confirmText, a generic question built from the action
                        // name is asked instead.
                        new AlertDialog.Builder(getActivity()).setTitle("訊息").setMessage("您確定要" + actionName + "嗎？")
                                .setNegativeButton(R.string.common_cancel, null).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              doAction(actionUrl, actionName);
                           }
                        }).show();
                     }
                  }
               }
            }).show();
         }
      }
   }
}
