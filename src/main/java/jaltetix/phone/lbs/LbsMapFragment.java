/*
 * Shows either the branches that hold a book or one chosen branch as markers on a map page in a
 * WebView, and can also show them as a list sorted by distance. With a marcId argument, loadPage
 * runs BookHoldSyncTask and takes its branches; without one, onCreate builds a one-item list from
 * the keepSiteId argument. cancelAction hands the branches to JsBridge and loads traffic.html from
 * assets, and MapPageClient.onPageFinished then calls the page's JavaScript to place markers and
 * closes the progress dialog. The page calls back through JsBridge to show info windows, open
 * LbsDetailFragment or plan a route.
 */
package jaltetix.phone.lbs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.targettype.hylib.PagedListFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LbsMapFragment
  extends PagedListFragment
{
  /**
   * Last known network-provider fix, set by the my-location button or by locateMeFirst, and copied
   * into distanceCalculator so later distances are measured from it.
   */
  protected Location location = null;

  private final String tag = LbsMapFragment.class.getSimpleName();

  private final String pageUrl = "traffic.html";
  
  private WebView webView;
  private JsBridge bridge;
  private ProgressDialog progressDialog;
  private DistanceCalculator distanceCalculator;
  /**
   * Selects the mode everywhere: null means single-branch mode built from keepSiteId, and non-null
   * means the branches come from BookHoldSyncTask.
   */
  private String marcId;

  /**
   * Replaced by the sync task result or by the all-branches button; read by both buttons, the
   * list-mode menu and MapPageClient.
   */
  private List<Branch> branches;
  private Button myLocationButton;
  /**
   * Set only when marcId is null; its marker gets a special colour, and it is the branch the
   * current-library button selects.
   */
  private Branch keepBranch;
  private ListView listView;
  private Button currentLibButton;
  private Button allLibButton;
  private NearbyBranchAdapter adapter;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppConfig.logDebug("onCreate");
    Bundle arguments = getArguments();
    marcId = arguments.getString("marcId");
    if (marcId == null)
    {
      String keepSiteId = arguments.getString("keepSiteId");
      // Wrapping the single branch in a list lets the map, buttons and bridge handle both modes
      // the same way.
      keepBranch = new KeepSiteDatabase(getActivity()).findByKeepSiteId(keepSiteId);
      branches = new ArrayList();
      branches.add(keepBranch);
    }
    new StringBuilder().append("marcId=").append(marcId);
  }

  /**
   * 使用this.contentView：
   *   this.listView
   *   this.adapter
   * 使用this.webView:
   *   this.bridge
   *
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup pv, Bundle savedInstanceState)
  {
    contentView = inflater.inflate(R.layout.hylib_lbs_map, pv, false);
    listView = ((ListView)contentView.findViewById(R.id.lbs_list));
    adapter = new NearbyBranchAdapter(getActivity());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
      }
    });
    webView = ((WebView)contentView.findViewById(R.id.lbs_webview));
    WebSettings webSettings = webView.getSettings();
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    // JavaScript is needed both for the locateAt, centerAt, markParking and showInfoWindow calls
    // made from Java and for the page's calls into the bridge.
    webSettings.setJavaScriptEnabled(true);
    webView.invokeZoomPicker();
    webView.setWebViewClient(new MapPageClient());
    webView.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public final boolean onJsAlert(WebView view, String url, String message, JsResult result)
      {
        // Shows page alert() messages in a native dialog. result.confirm() runs right away rather
        // than from the button, so the page script continues without waiting for the user.
        new AlertDialog.Builder(view.getContext()).setTitle("提示").setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
          }
        }).create().show();
        result.confirm();
        return true;
      }
    });
    bridge = new JsBridge();
    // The page script reaches JsBridge under the name "tts".
    webView.addJavascriptInterface(this.bridge, "tts");
    webView.removeJavascriptInterface("accessibility");
    webView.removeJavascriptInterface("accessibilityTraversal");
    distanceCalculator = new DistanceCalculator(getActivity());
    myLocationButton = ((Button)contentView.findViewById(R.id.lbs_my_location));
    myLocationButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is consulted. A toast appears only when that provider is
        // disabled; when it is enabled but has no last fix, the click does nothing.
        if (locationManager.isProviderEnabled("network"))
        {
          LbsMapFragment.this.location = locationManager.getLastKnownLocation("network");
          if (LbsMapFragment.this.location != null)
          {
            LbsMapFragment.this.distanceCalculator.setLocation(LbsMapFragment.this.location);
            String script = "javascript:locateAt('" + LbsMapFragment.this.location.getLatitude() + "','" + LbsMapFragment.this.location.getLongitude() + "');";
            webView.loadUrl(script);
            return;
          }
        }
        else
          Toast.makeText(getActivity(), "請開啟GPS", 0).show();
      }
    });
    this.currentLibButton = ((Button)contentView.findViewById(R.id.lbs_current_lib));
    currentLibButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        double distance = 0.0;
        int i = 0;
        if ((branches == null) || branches.isEmpty())
          return;
        for (int y = 0; y < branches.size(); y++)
        {
          String centerLat = ((Branch)branches.get(y)).latitude;
          String centerLong = ((Branch)branches.get(y)).longitude;
          try
          {
            double branchDistance = distanceCalculator.distanceTo(Double.parseDouble(centerLat), Double.parseDouble(centerLong));
            // In single-branch mode the chosen index is keepBranch's position in the list; with a
            // marcId the nearest branch wins. Example: distances 3.2, 1.5 and 2.0 give i = 1. A
            // branch whose coordinates fail to parse is skipped by the catch, and if every branch
            // fails, i stays 0.
            if ((marcId == null) && (keepBranch.keepsiteId.equals(((Branch)branches.get(y)).keepsiteId)))
              i = y;
            else if (marcId != null)
              if ((distance == 0.0) || (branchDistance < distance))
              {
                i = y;
                distance = branchDistance;
              }
          }
          catch (Exception e)
          {
            new StringBuilder().append("Exception @ getting nearest branch, i = ").append(y).append(", centerLat = ").append(centerLat).append(", centerLong = ").append(centerLong);
          }
        }
        new StringBuilder("the current is =").append(((Branch)branches.get(i)).name);
        String String = "javascript:centerAt('" + jsStringContent(((Branch)branches.get(i)).latitude) + "','" + jsStringContent(((Branch)branches.get(i)).longitude) + "');";
        webView.loadUrl(String);
        bridge.showParkingDetial(i);
      }
    });
    this.allLibButton = ((Button)contentView.findViewById(R.id.lbs_all_lib));
    allLibButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        KeepSiteDatabase keepSiteDatabase = new KeepSiteDatabase(getActivity());
        // Swaps in every branch in stroke order (an empty filter) and rebuilds the map from them.
        branches = keepSiteDatabase.findAllByStroke("");
        cancelAction();
      }
    });
    // Visibility 8 is GONE. Single-branch mode shows only the all-branches button, and marcId mode
    // shows only the current-library button.
    if (this.marcId == null)
      this.currentLibButton.setVisibility(8);
    else
      this.allLibButton.setVisibility(8);
    if (this.keepBranch != null)
      AppConfig.setActionBarTitle(getActivity(), this.keepBranch.name);
    else
      AppConfig.setActionBarTitle(getActivity(), "書在館的分館");
    return this.contentView;
  }

  public void onStart() {
    AppConfig.logDebug("onStart");
    super.onStart();
  }

  public void onStop() {
    AppConfig.logDebug("onStop");
    super.onStop();
  }

  public void onResume() {
    super.onResume();
    AppConfig.logDebug("onResume");
    // Runs on every resume, so returning from a detail screen reruns the sync task or reloads the
    // page.
    loadPage();
  }

  /**
   * 顯示載入中對話框；有marcId時先取得館藏分館，再呼叫this.cancelAction()載入地圖
   */
  @Override
  public final void loadPage() {
    // The dialog is dismissed either in MapPageClient.onPageFinished or by the button of the
    // empty-list alert.
    progressDialog = ProgressDialog.show(getActivity(), "請稍候", "資料載入中", true);
    progressDialog.setCancelable(true);
    try {
      AppConfig.logDebug("toLoadData");
      if (marcId == null) {
        cancelAction();
      } else {
        final BookHoldSyncTask bookHoldSyncTask = new BookHoldSyncTask(getActivity(), marcId);
        bookHoldSyncTask.addListener(new TaskListener() {
          @Override
          public void onFinished() {
            // The task's result replaces branches before the map is built from it.
            branches = bookHoldSyncTask.branches;
            cancelAction();
          }
        });
        bookHoldSyncTask.execute();
      }
    } catch (Exception e) {
      new StringBuilder().append("toLoadData Exception =").append(e.toString());
    }
  }

  /**
   * 無分館時顯示提示並返回；否則將分館交給this.bridge，並從assets載入traffic.html
   */
  private void cancelAction() {
    new StringBuilder().append("in LoadMap(), branchList = ").append(this.branches);
    // With no branches, the page is never loaded; pressing OK closes the progress dialog and pops
    // this fragment off the back stack.
    if ((this.branches == null) || ((this.branches != null) && (this.branches.size() == 0))) {
      new AlertDialog.Builder(getActivity()).setMessage("本書現無任何分館有在館書籍可供借閱").setPositiveButton("確定", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          progressDialog.dismiss();
          getActivity().getSupportFragmentManager().popBackStack();
        }
      }).show();
    } else {
      new StringBuilder().append("in LoadMap(), branchList count = ").append(this.branches.size());
      // The bridge receives the same list that the markers are built from, so indices passed in
      // from the page refer to the same branches.
      this.bridge.setBranchList(this.branches);
      try {
        InputStream stream = getResources().getAssets().open("traffic.html");
        String s = "";
        while (true) {
          // Reads the asset in chunks of up to 10000 bytes and stops when available() reports
          // nothing left or read returns -1; each chunk is turned into text on its own and
          // appended.
          if (stream.available() <= 0)
            break;
          byte[] buffer = new byte[10000];
          int read = stream.read(buffer);
          if (read == -1) {
            break;
          }
          s = s + new String(buffer, 0, read);

        }
        this.webView.loadDataWithBaseURL("file://", s, "text/html", "utf-8", "ERROR:404");
      } catch (Exception e) {
        new StringBuilder().append("e=").append(e.getMessage());
      }
    }
  }

  private static String jsStringContent(String value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Item id 100 toggles between map and list; the title names the mode a tap switches to.
    menu.add(Menu.NONE, 100, 0, "清單模式").setShowAsAction(1);
  }
  /**
   * 使用：
   *   *MenuItem item
   *   this.listView
   *   this.adapter
   *   this.branches
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == 100) {
      // Visibility 0 is VISIBLE: when the list is showing, a tap hides it and returns to the map.
      if (this.listView.getVisibility() == 0) {
        this.listView.setVisibility(8);
        item.setTitle("清單模式");
      } else {
        item.setTitle("地圖模式");
        NearbyBranchAdapter nearbyAdapter = this.adapter;
        List<Branch> branchList = this.branches;
        if (branchList != null) {
          // Rebuilds the adapter's list from branches on every switch into list mode, measuring
          // with the adapter's own locationHelper rather than this fragment's distanceCalculator.
          nearbyAdapter.branches = new ArrayList<>();
          for (int i = 0; i < branchList.size(); i++) {
            Branch branch = branchList.get(i);
            String latitude = branch.latitude;
            String longitude = branch.longitude;
            double distance = 0.0;
            if (nearbyAdapter.lastLocation != null) {
              distance = nearbyAdapter.locationHelper.distanceTo(Double.parseDouble(latitude), Double.parseDouble(longitude));
            }
            // Without lastLocation in the adapter, every distance is 0. The value is written back
            // onto the shared Branch object, scaled by 1000.
            branch.distance = distance * 1000.0;
            // 依距離由近到遠插入
            int position;
            // Skips every entry that is not farther than the new branch, so ties keep their
            // arrival order. Example: with 200 and 500 already listed, a new 500 goes in at
            // position 2.
            for (position = 0; position < nearbyAdapter.branches.size() && !(nearbyAdapter.branches.get(position).distance > branch.distance); position++) {}
            nearbyAdapter.branches.add(position, branch);
          }
        }
        this.adapter.notifyDataSetChanged();
        this.listView.setVisibility(0);
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * 需要使用：
   *   LbsMapFragment.this.keepBranch
   *   LbsMapFragment.this.branches
   *   LbsMapFragment.this.marcId
   *   LbsMapFragment.this.webView
   *   LbsMapFragment.this.progressDialog
   *   LbsMapFragment.this.currentLibButton
   */
  final class MapPageClient
    extends WebViewClient
  {
    MapPageClient()
    {
    }

    public final void onPageFinished(WebView view, String url)
    {
      // Fallback centre passed to markParking when the list has no first branch.
      String latitude = "25.033817";
      String longitude = "121.562816";
      // The kept branch is highlighted before the regular markers are placed.
      if (LbsMapFragment.this.keepBranch != null)
      {
        String markerPosition = LbsMapFragment.this.keepBranch.latitude + "," + LbsMapFragment.this.keepBranch.longitude;
        String script = "javascript:setSpecialColorMarker('" + jsStringContent(markerPosition) + "');";
        LbsMapFragment.this.webView.loadUrl((String)script);
      }
      String markers = "";
      if (LbsMapFragment.this.branches != null)
      {
        try
        {
          for (int i = 0; i < LbsMapFragment.this.branches.size(); i++)
          {
            // Builds "lat,lng;" for each branch in list order, so a marker's position matches the
            // index JsBridge uses; the first branch becomes the centre.
            markers = (String)markers + ((Branch)LbsMapFragment.this.branches.get(i)).latitude + "," + ((Branch)LbsMapFragment.this.branches.get(i)).longitude + ";";
            if (i == 0)
            {
              latitude = ((Branch)LbsMapFragment.this.branches.get(i)).latitude;
              longitude = ((Branch)LbsMapFragment.this.branches.get(i)).longitude;
            }
          }
          markers = "javascript:markParking('" + jsStringContent((String)markers) + "','" + jsStringContent(latitude) + "','" + jsStringContent(longitude) + "');";
          LbsMapFragment.this.webView.loadUrl((String)markers);
        }
        catch (Exception e)
        {
          new StringBuilder().append("e=").append(e.toString());
        }
        // In single-branch mode this centres on keepBranch and opens its info window. performClick
        // runs the listener even though the button is GONE in this mode.
        if (LbsMapFragment.this.marcId == null)
          LbsMapFragment.this.currentLibButton.performClick();
      }
      // Dismissed on every page finish, including when branches is null; progressDialog is the one
      // created by loadPage.
      LbsMapFragment.this.progressDialog.dismiss();
    }
  }

  /**
   * Methods the page calls as tts.*. They run on a WebView background thread, which is why each
   * loadUrl here is posted to the WebView.
   */
  final class JsBridge
  {
    /**
     * Set by cancelAction before the page loads; indices from the page are looked up in this list.
     */
    private List<Branch> branchList;

    @JavascriptInterface
    public final void setBranchList(List<Branch> branchList)
    {
      this.branchList = branchList;
    }

    @JavascriptInterface
    public final void showParkingDetial(int index)
    {
      // Indices at or past the end of the list are ignored.
      if ((branchList != null) && (index < branchList.size()))
      {
        Branch branch = (Branch)branchList.get(index);
        if (branch != null)
        {
          // The third argument is '1' when a marcId is present and '0' in single-branch mode.
          String script = "javascript:showInfoWindow('" + index + "','" + jsStringContent(branch.name) + "','1');";
          if (marcId == null)
            script = "javascript:showInfoWindow('" + index + "','" + jsStringContent(branch.name) + "','0');";
          final String str = script;
          webView.post(new Runnable()
          {
            public final void run()
            {
              webView.loadUrl(str);
            }
          });
        }
      }
    }

    @JavascriptInterface
    public final void showBranchLibDetial(int index)
    {
      if ((branchList != null) && (index < branchList.size()))
      {
        Branch branch = (Branch)branchList.get(index);
        if (branch != null)
        {
          // Opens the detail screen with a new Bundle holding only keepSiteId and "isFromLbs" set
          // to "1", and adds it to the back stack so Back returns to the map.
          FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
          Bundle bundle = new Bundle();
          bundle.putString("keepSiteId", branch.keepsiteId);
          bundle.putString("isFromLbs", "1");
          Fragment fragment = new LbsDetailFragment();
          fragment.setArguments(bundle);
          transaction.replace(R.id.realtabcontent, fragment);
          transaction.setTransition(0);
          transaction.addToBackStack(null);
          transaction.commit();
        }
      }
    }

    @JavascriptInterface
    public final void locateMeFirst(int index)
    {
      // When the network provider has a fix, the map first centres on it; the route request for
      // the index is sent either way. Both scripts go through the same post queue, so locateAt
      // runs before doRouteBranchLib.
      LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled("network"))
      {
        location = locationManager.getLastKnownLocation("network");
        if (location != null)
        {
          distanceCalculator.setLocation(location);
          String script = "javascript:locateAt('" + location.getLatitude() + "','" + location.getLongitude() + "');";
          final String jsmap = script;
          webView.post(new Runnable()
          {
            public void run()
            {
              webView.loadUrl(jsmap);
            }
          });
        }
      }

      String script = "javascript:doRouteBranchLib('" + index + "');";
      final String jsroute = script;
      webView.post(new Runnable()
      {
        public void run()
        {
          webView.loadUrl(jsroute);
        }
      });
    }

    @JavascriptInterface
    public final void debugReport(String message)
    {
    }
  }
}
