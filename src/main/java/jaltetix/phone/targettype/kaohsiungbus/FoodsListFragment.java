/*
 * Builds a paged list of places from an XML feed, sorted by distance from the last known location.
 * onCreate reads the feed settings from the argument bundle and gets the location; onCreateView
 * inflates the layout and calls loadData, which starts a LoadTask. The task downloads one page
 * into a cache file in the background. On the UI thread it then parses that file with a fresh
 * BasePageHandler, resolves the title, template and background fields, and calls setupListView,
 * which shows either the categories or the article rows. touchListener moves pageNumber on
 * vertical swipes and reloads, and onStop cancels the latest task.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.adapter.TemplateEightListAdapter;
import jaltetix.phone.lbs.DistanceCalculator;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BasePageHandler;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.search.SearchListener;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.utils.ArticleNodeChecker;
import jaltetix.phone.utils.FileUtils;
import jaltetix.phone.utils.HttpClient2;
import jaltetix.phone.utils.TargetItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class FoodsListFragment extends Fragment {
    /**
     * Holds only the most recently started task; onStop checks and cancels this one.
     */
    AsyncTask<Void, Integer, Void> loadTask;
    
    /**
     * Fetches one page of the list XML in the background, caches it to a file, then parses the
     * cached copy on the UI thread and builds the list.
     */
    public final class LoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Each listener's onFinished runs at the end of a successful onPostExecute, after the list
         * and title are set.
         */
        private ArrayList<TaskListener> callbacks = new ArrayList<TaskListener>();
        
        /**
         * Does nothing but return null if the task was cancelled before it started.
         */
        private Void fetchAndSave() {
            // isCancelled is checked only here, so a cancel after this point lets the download and
            // the cache write continue; only onPostExecute is skipped.
            AppConfig.logDebug("doInBackground");
            if (this.isCancelled())
                return null;
            Log.d("asyncTaskUpdateProgress", "asyncTaskUpdateProgress doInBackground updateMode="+updateMode);            
            // Both network and mounted storage are required to fetch; otherwise nothing is
            // downloaded and onPostExecute parses whatever cached file or bundled asset already
            // exists.
            if (AppConfig.isNetworkAvailable(getActivity()) && AppConfig.isSdCardMounted()) {// 網路有開 
                AppConfig.logDebug(updateMode);
                String url_path = "";
                if ( showXCat!=null && showXCat.equals("true")){
                    url_path = baseUrl+listId+"&showXCat=Y";
                }else{
                    url_path = baseUrl+listId;  
                }
                
                if (xCat!=null && xCat.length()>0){
                    url_path+= "&xCat="+xCat;
                }
                if( keyword != null && keyword.length() > 0 ){
                    url_path += "&curKeyword="+URLEncoder.encode(keyword);
                }
                Log.d("doInBackground","nowpage="+pageNumber);

                // fromItemIndex is 1-based: pageNumber 3 with pageSize 20 gives (2 * 20) + 1 = 41.
                String url_path_temp = url_path+"&fromItemIndex="+(((pageNumber-1) * pageSize) + 1)+"&pageSize="+pageSize;
                
                // With listId "12", showXCat "true", xCat "A", keyword "rice" and pageNumber 1,
                // the URL is baseUrl +
                // "12&showXCat=Y&xCat=A&curKeyword=rice&fromItemIndex=1&pageSize=20".
                url_path = url_path_temp;
                
                AppConfig.logDebug("url_path="+url_path);
                try {
                    
                    // The whole body is read before the cache is touched, so a failed download
                    // leaves the old cache file in place. An IOException from the download still
                    // reaches the catch that sets storageAvailable to false.
                    byte[] xmlBuffer = fetchBytes(url_path);
                    // cache to SD card
                    String filename = FileUtils.getDataDirPath(getActivity())+ targetType + listId + ".xml";
                    
                    // The cache name depends only on targetType and listId, so every page and
                    // keyword overwrites the same file, and onPostExecute reads that same name
                    // back.
                    AppConfig.logDebug(filename);
                    
                    File file = new File(filename);
                    if (file.exists()) {
                        file.delete();
                    }
                    file = new File(filename);
                    
                    // FileNotFoundException, a subclass of IOException, is caught first and leaves
                    // storageAvailable true. If this stream cannot be opened, onPostExecute still
                    // parses, reading the bundled asset because the cache was just deleted. Any
                    // other IOException, such as a failed write, ends in the storage toast.
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(xmlBuffer);
                    out.close();
                } catch (FileNotFoundException fnfe) {

                } catch (IOException e) {
                    // onPreExecute sets this back to true, so only this load ends in the
                    // storage toast instead of a list.
                    storageAvailable = false;
                    Log.d("doInBackground","IOException="+e.toString());
                } catch (Exception e) {
                    
                }
            }
            // The pause runs whether or not a fetch happened; cancel(true) interrupts it, and the
            // InterruptedException is only logged before the task returns.
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                AppConfig.logDebug(e.getMessage());
            }
            return null;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            return fetchAndSave();
        }
        
        @Override
        protected void onCancelled() {
            AppConfig.logDebug("onCancelled");
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // After cancel(true) in onStop, AsyncTask calls onCancelled instead of this method;
            // the check is a second guard.
            if (!this.isCancelled()) {
                AppConfig.logDebug(targetType+listId+".xml");
                if( storageAvailable ){
                    try {
                        
                        String filename = targetType + listId + ".xml";
                        String absFilename = FileUtils.getDataDirPath(getActivity()) + filename;
                        File file = new File(absFilename);
                            AppConfig.logDebug(absFilename);
                            InputStream in = null;
                            // A non-empty cached file wins; an empty or missing one falls back to
                            // the copy bundled in assets under appFolderName.
                            if (file.isFile() && file.length() > 0)
                                in = new FileInputStream(absFilename);
                            else
                                in = getActivity().getAssets().open(AppConfig.appFolderName + '/' + filename);
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            spf.setNamespaceAware(true);
                            SAXParser sp = spf.newSAXParser();
                            InputSource inputSource = new InputSource(in);
                            // Declares the byte stream's encoding as UTF-8 for the parser.
                            inputSource.setEncoding("UTF-8");
                            // A fresh handler per parse keeps the previous page's articles from
                            // mixing in; if the exception happens before this line, the old
                            // dataParser stays in use.
                            dataParser = new BasePageHandler();
                            sp.parse(inputSource, dataParser);
                            // The feed's unit name replaces the argument title only when it is
                            // non-empty; otherwise the earlier title stays.
                            if( dataParser.getUnitName()!=null && dataParser.getUnitName().length()>0 )
                                title = dataParser.getUnitName();
                            
                            // 設定template, bg_color
                            if( dataParser.getTemplate().get("default")!=null )
                                template = dataParser.getTemplate().get("default").toString() ;
                            // Each value replaces its field only when the feed has it, so values
                            // from the arguments or from an earlier load survive otherwise.
                            if( dataParser.getBackground().get("color")!=null )
                                bg_color = dataParser.getBackground().get("color").toString();
                            if( dataParser.getBackground().get("image")!=null )
                                background_image = dataParser.getBackground().get("image").toString();  
                            if( dataParser.getBackground().get("cellColor")!=null )
                                cell_color = dataParser.getBackground().get("cellColor").toString();  
                            if( dataParser.getBackground().get("cellImage")!=null )
                                cell_image = dataParser.getBackground().get("cellImage").toString(); 
                        }catch(Exception e) {
                            e.getMessage();
                            e.getMessage();
                        }
                    // Template precedence: templateName argument, then defaultTemplate argument,
                    // then the parsed default template, and "t1" as the final fallback.
                    if( templateName!=null )
                        template = templateName;
                    else if( defaultTemplate!=null )
                        template = defaultTemplate;
                    if( template==null || template.equals("") ) //最後預設值
                        template = "t1";

                    articles = dataParser.getArticles();
                    
                    // show more button
                    if( dataParser.getPartiallyLoadInfo().get("allItemCount")!=null ){
                        // These two fields decide swipe paging: setupListView installs
                        // touchListener only when hasTotalCount is true, and the listener compares
                        // totalItemCount with the rows loaded so far.
                        hasTotalCount = true;
                        // This runs outside the try above, so a non-numeric allItemCount throws
                        // NumberFormatException from onPostExecute.
                        totalItemCount = Integer.parseInt( (String)(dataParser.getPartiallyLoadInfo().get("allItemCount")) );
                    } else {
                        hasTotalCount = false;
                    }
                    
                    AppConfig.logDebug("onPostExecute");
                    
                    if( !(articles.size() < 0) ){
                        categories = dataParser.getCatList();

                        // Categories show only when the feed has a category list and the fragment
                        // was not opened from a category, the "nearest" filter or the "zipcode"
                        // panel.
                        if (categories != null) {
                            showCategories = true;
                            if (comeFromCategory) {
                                // 如果是點分類傳入的, 就不顯示分類
                                showCategories = false;
                            }
                            if( filter!=null && filter.equalsIgnoreCase("nearest") ){
                                showCategories = false;    
                            }  
                            if( filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode") ){
                                showCategories = false;    
                            }                                
                        } else {
                            showCategories = false;
                        }
                        // setupListView reads what was just set here: showCategories, template,
                        // articles, categories and the background fields.
                        setupListView();
                    } else {
                        if( updateMode!=null && updateMode.equals("updatable") && !AppConfig.isNetworkAvailable(getActivity()) ){
                            AppConfig.showToast(getActivity(), getString(ResourceIds.StringRes.common_networkDisconnectkMsg));            
                        }
                    }
                    
                    // The search bar shows only when the feed enables it; each search stores the
                    // keyword and starts a new load.
                    if (dataParser.getSearch().get("enabled")!=null && dataParser.getSearch().get("enabled").equals("true")) {
                        ((LinearLayout) rootView.findViewById(ResourceIds.IdRes2.searchLayout)).setVisibility(View.VISIBLE);
                        SearchBar searchBar = (SearchBar) rootView.findViewById(ResourceIds.IdRes2.cabinetSearchBar);
                        // init and setHint run after every successful load, so the hint follows
                        // the latest feed's search settings.
                        searchBar.init();
                        searchBar.setHint((String) dataParser.getSearch().get("hint"));
                        searchBar.setSearchStrategy(new SearchListener() {
                            @Override
                            public void onSearch(String keywords) {
                                // fetchAndSave reads this field and appends it URL-encoded as
                                // curKeyword.
                                keyword = keywords;
                                loadData();
                            }
                        });
                   }  
                   // Reached only when storage is available; hides the progress bar that
                   // onPreExecute showed and tells the listeners the load is done.
                   progressBar.setVisibility(View.GONE);
                   MainTabActivity.setTitleText(title);
                   for (TaskListener l : callbacks)
                       l.onFinished();

                   
                } else {
                    // A failed cache write skips parsing entirely; only the toast and the title
                    // are shown.
                    AppConfig.showToast(getActivity(), getString(ResourceIds.StringRes.sdcard_no_space));
                }                
                MainTabActivity.setTitleText(title);
                super.onPostExecute(result);
            }
        }

        @Override
        protected void onPreExecute() {
            AppConfig.logDebug("onPreExecute");
            // Cleared before every load so that a failed parse cannot show the previous page.
            articles = new ArrayList<Map<String, Object>>();
            storageAvailable = true;
            // Looked up from the current rootView on each load, since each onCreateView inflates a
            // new one.
            progressBar = (ProgressBar) rootView.findViewById(ResourceIds.IdRes2.progress_bar) ;
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (!this.isCancelled())
                super.onProgressUpdate(progress);
        }
        
    }    
    
    /**
     * Starts from the text argument; onPostExecute replaces it with the feed's unit name when that
     * is non-empty and sets it as the tab title.
     */
    protected String title;
    
    private String extra="";
    private Bundle arguments;
    private String contentId;
    
    private String targetType;
    private String listId;
    
    private Bundle adapterExtras = new Bundle();
    private String headerText, bannerText;
    
    /**
     * template holds the resolved name: it starts from the TEMPLATE argument, is recomputed on
     * each load, and is used by the category list and by the empty-list check.
     */
    private String defaultTemplate, template, extraParam, templateName;
    private String updateMode;
    private String sortOrder, filter, filterPanel;
    private String titleFilter;
    /**
     * Null until the first search; once set, it is sent as curKeyword on every later load,
     * including swipe pages.
     */
    String keyword;
    /**
     * Static, so all instances share it; listId is appended to it directly, with no separator.
     */
    private static String baseUrl = AppConfig.foodsLpUrl;
    /**
     * Starts from the DocumentElement argument, which may be null; onPreExecute replaces it with
     * an empty list, and onPostExecute then replaces that with the parsed articles.
     */
    private ArrayList<Map<String, Object>> articles;
    /**
     * Set from the feed's category list on each load; a category tap indexes it by position, which
     * matches the category adapter built from the same handler.
     */
    private List<Map<String, Object>> categories;
    /**
     * Category filter for the article rows: null shows every article and also allows swipe paging.
     * It is set from CAT_CODE and cleared by the nearest filter.
     */
    private String catCode;
    Map<Integer, Object> itemCache = new HashMap<Integer, Object>();
    
    /**
     * Holds the last known location from onCreate, if there is one, and gives each row's distance
     * in addDistances.
     */
    private DistanceCalculator locationHelper;
    private boolean storageAvailable = true;
    /**
     * Replaced by a new handler on each parse; setupListView, the search bar and the category
     * adapter all read the most recent one.
     */
    protected BasePageHandler dataParser = new BasePageHandler();
    private String showXCat, xCat;
    private String cell_color, cell_image;
    
    protected View rootView;
    protected Location location;
    private String bg_color;
    private String background_image;

    // 分頁功能
    protected int pageSize = 20;//每次載入多少筆資料
    /**
     * Stays at 1 or above: touchListener moves it by one per swipe, and fetchAndSave turns it into
     * fromItemIndex.
     */
    protected int pageNumber = 1;//資料的第幾頁
    protected boolean loadingPrevious = false;  //是不是載入上一頁
    protected boolean hasTotalCount = false;  //是不是有資料總筆數
    protected int totalItemCount;  //資料庫總共有幾筆資料
    
    /**
     * Defaults to true; the values set in onCreate and onCreateView are recomputed in
     * onPostExecute on each load, which repeats the zipcode and nearest checks.
     */
    private boolean showCategories = true;
    /**
     * True when a category tap has set the COME_FROM_CAT argument; it keeps the category list
     * hidden on every load.
     */
    private boolean comeFromCategory = false;
    private boolean firstView = true;
    private boolean loaded = false;
    protected ProgressBar progressBar;
    
    /**
     * Requires arguments; a fragment created without them fails here with NullPointerException.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");
        arguments = this.getArguments();
        contentId = arguments.getString(AppConfig.idAttr);
        extra = arguments.getString(AppConfig.menuTypeAttr);
        targetType = arguments.getString(AppConfig.targetTypeAttr);
        Log.d("targetType","targetType = "+targetType);
        listId = arguments.getString(AppConfig.targetIdAttr);
        
        title = arguments.getString(AppConfig.textAttr);
        if( title==null )
            title = arguments.getString(AppConfig.textAttr);

        filter = arguments.getString("filter");
        filterPanel = arguments.getString("filterPanel");
        bannerText = arguments.getString(AppConfig.countAttr);
        headerText = arguments.getString(AppConfig.defaultValue1);
        
        // titleFilter, sortOrder, templateName and extraParam come from the generic phone and pad
        // attribute keys rather than from named ones.
        titleFilter = arguments.getString(AppConfig.androidPhoneValue);
        sortOrder = arguments.getString(AppConfig.androidPadValue);
        
        defaultTemplate = arguments.getString(AppConfig.defaultValue2);
        templateName = arguments.getString(AppConfig.androidPhoneValue2);
        extraParam = arguments.getString(AppConfig.androidPadValue2);

        updateMode = arguments.getString(AppConfig.updateModeAttr);

        // showXCat must equal "true" to add showXCat=Y to the URL, and a non-empty xCat is sent as
        // the xCat parameter.
        showXCat = arguments.getString(AppConfig.getLpCategoryAttr);
        xCat = arguments.getString(AppConfig.targetCategoryAttr);
        
        Log.d("onCreate","TargetTypeLp template_default:"+defaultTemplate);
        locationHelper = new DistanceCalculator(getActivity());  
        // The app must hold location permission before this runs, because getLastKnownLocation
        // throws SecurityException without it.
        LocationManager mlocManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is preferred, then the network fix; with neither, distances are
        // computed without a location and the user is asked to enable location.
        location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if( location!=null ){
            locationHelper.setLocation(location);
        } else {
            location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if( location!=null ){
                locationHelper.setLocation(location);
            }
            else{
                Toast.makeText(getActivity(), "請開啟定位服務", Toast.LENGTH_LONG).show();            
            }
        }
        // CAT_CODE and COME_FROM_CAT are set by the category click in setupListView when this
        // fragment opens itself for one category.
        if( arguments.containsKey("CAT_CODE") )
            catCode = arguments.getString("CAT_CODE");
        
        // Unchecked cast of the DocumentElement argument; onPreExecute replaces this value once
        // onCreateView starts the first load.
        articles = (ArrayList<Map<String,Object>>) arguments.getSerializable("DocumentElement");
        if( arguments.containsKey("COME_FROM_CAT") )
            comeFromCategory = arguments.getBoolean("COME_FROM_CAT");
        // TEMPLATE and the BACKGROUND_CELL_* values come from a category tap; feed values replace
        // them when the feed has them.
        template = arguments.getString("TEMPLATE");
        cell_color = arguments.getString("BACKGROUND_CELL_COLOR");
        cell_image = arguments.getString("BACKGROUND_CELL_IMAGE");

        ArticleNodeChecker anc = new ArticleNodeChecker(getActivity());
        anc.isNodeNew(listId);
        
        // The zipcode panel uses the options menu and never shows the category list.
        if( filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode") ){
            setHasOptionsMenu(true);
            showCategories = false;
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Clears the previous tab content; container must be non-null.
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");
        rootView = inflater.inflate(ResourceIds.LayoutRes.list, container, false);
        // "nearest" ignores any category filter passed in and lists all items.
        if( filter!=null && filter.equalsIgnoreCase("nearest") ){
            catCode = null;
            showCategories = false;
        }
        // Must follow the inflate, because onPreExecute runs inside execute on this thread and
        // looks up the progress bar in rootView.
        loadData();        

          // Shows the argument title at once; onPostExecute sets the title again once the feed's
          // unit name is known.
          if( title!=null && title.length()>0 )
              MainTabActivity.setTitleText(title);

          Log.i("onCreateView", "title is "+title);        
        firstView = false;
        return rootView;
       
    }
    
    /**
     * A new task is always PENDING, so every call starts a fetch; an earlier task keeps running,
     * and onStop cancels only the latest one.
     */
    protected void loadData() {
            loadTask = new LoadTask();
            if ( loadTask.getStatus() != AsyncTask.Status.FINISHED ){
                loadTask.execute();
            }
    }
    
    /**
     * Reads the whole response into memory in 1 KB chunks; any failure propagates to
     * fetchAndSave's catch blocks.
     */
    protected final byte[] fetchBytes(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new HttpClient2().openStream(getActivity(), url);
        byte[] bytes = new byte[1024];
        int c = -1;
        // A 2,500-byte body is read as 1024 + 1024 + 452 bytes, or in smaller pieces whenever read
        // returns fewer bytes.
        while ((c = in.read(bytes)) != -1)
            out.write(bytes, 0, c);
        return out.toByteArray();
    }

    /**
     * Swipe paging: lastY is recorded on ACTION_DOWN and compared on ACTION_UP, with a 200 px
     * threshold in each direction.
     */
    protected final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Each ACTION_DOWN overwrites this value, so an ACTION_UP is compared with the press of
        // the same gesture.
        private float lastY=0.0f;
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // The cast holds because setupListView attaches this listener only to the list view.
            final ListView listView = (ListView) v;
            // A swipe up more than 200 px with the last row visible requests the next page.
            if( event.getAction() == MotionEvent.ACTION_UP && event.getY() < lastY-200  && (listView.getLastVisiblePosition()+1 == listView.getAdapter().getCount())){
                //down to bottom and load next page.
                int nowItemCount = (pageNumber-1) * pageSize + listView.getAdapter().getCount();//目前有幾筆資料量
                // With totalItemCount 45 and pageSize 20: on page 2 with 20 rows, nowItemCount is
                // 20 + 20 = 40, so page 3 loads; on page 3 with 5 rows it is 40 + 5 = 45, and
                // nothing more loads.
                if( totalItemCount > nowItemCount ){
                    AppConfig.logDebug("load next partial data");
                    pageNumber++;
                    loadingPrevious = false;
                    loadData();
                }
                else if( totalItemCount == nowItemCount ){
                    AppConfig.logDebug("no next partial data");
                    
                }
            }
            else if( event.getAction() == MotionEvent.ACTION_UP && event.getY() > lastY+200 ){
                //拉動到Top 觸發向上分頁
                AppConfig.logDebug("listView.getFirstVisiblePosition()="+listView.getFirstVisiblePosition());
                // A swipe down more than 200 px at the top goes back one page, never below page 1.
                if( listView.getFirstVisiblePosition()==0 && pageNumber>1 ){
                    AppConfig.logDebug("need to load pre partial data");
                    pageNumber--;
                    loadingPrevious = true;
                    loadData();
                }
            }
            else if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                //紀錄按下的位置
                lastY = event.getY();
            }
            // Returning false leaves normal scrolling and clicks to the ListView.
            return false;
        }
    };
    

    
    /**
     * Builds either the category list or the article list, depending on showCategories.
     */
    protected final void setupListView() {
        final ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes2.listView);
        BitmapDrawable bmp;
        
        if( cell_image!=null && cell_image.length()>0 ){
            
        }

        Log.d("TargetTypeLp","TargetTypeLp setListView background_image="+background_image);
        // A background image takes precedence over bg_color and is tiled in both directions.
        if( background_image != null && !background_image.equals("") ){
            try{
            	AppConfig.logDebug(background_image);
                // If loadDrawable returns null, setTileModeX throws NullPointerException, which is
                // caught; the list then keeps its previous background and bg_color is not tried.
                bmp = (BitmapDrawable)AppConfig.loadDrawable(getActivity(), background_image);
                bmp.setTileModeX(Shader.TileMode.REPEAT);
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bmp.setDither(true);
                listView.setBackgroundDrawable(bmp);
            }catch(NullPointerException e){
            	AppConfig.logDebug("NullPointerException");
            }
        }
        else if( bg_color != null && !bg_color.equals("") )
        {
            // parseColor throws IllegalArgumentException for a colour string it cannot read.
            listView.setBackgroundColor(Color.parseColor(bg_color));
        }
        Log.d("TargetTypeLp", "TargetTypeLp setListView listItemsData=" + articles.size());
        Log.d("TargetTypeLp", "TargetTypeLp setListView template=" + template);
        if( showCategories ){            
            Log.i("showCatList", "showCatList="+showCategories);
            // Categories use the feed's default template, or the resolved template field when the
            // feed has none.
            Object catTemplate = dataParser.getTemplate().get("default");
            BaseAdapter adapter = (BaseAdapter) AppConfig.createPageTemplate(getActivity(), catTemplate != null ? catTemplate.toString() : template, dataParser.getCatList(), adapterExtras);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reuses this fragment's own argument bundle, so the child keeps listId and
                    // the other settings and adds the chosen category.
                    arguments.putSerializable("ARTICLES", articles);
                    arguments.putSerializable("Title", (String)categories.get(position).get("title"));
                    arguments.putSerializable("TEMPLATE", template);
                    arguments.putSerializable("BACKGROUND_CELL_COLOR", cell_color);
                    arguments.putSerializable("BACKGROUND_CELL_IMAGE", cell_image);
                    arguments.putBoolean("COME_FROM_CAT", true);
                    arguments.putString("CAT_CODE", (String)categories.get(position).get("CatCode"));
                    AppConfig.openTargetFragment(getActivity(), arguments);
                }
            });
            return;
        }else{
            if( articles==null ){
                Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
                return;
            }
            
            final List<TargetItem> targetItems = new ArrayList<TargetItem>();            
            Log.i("catCode", "catCode is "+catCode);
            
            // i counts every article, including the skipped ones, so getArticleLinks().get(i)
            // stays aligned with the articles list.
            int i = 0;
            // With catCode "B" and three articles whose CatCode is "A", "B" and missing, rows are
            // built for the second and third articles, using links 1 and 2.
            for(Map<String, Object> item : articles){
               
                // Items without a CatCode pass every category filter.
                if( catCode==null || item.get("CatCode")==null || item.get("CatCode").equals(catCode) ){
                    // For maps
                    Map<String,String> mapMap = dataParser.getArticleLinks().get(i);
                    String latitudeText = mapMap.get("latitude");
                    String longitudeText = mapMap.get("longitude");
                    String targetType = mapMap.get("targetType");
                    double latit = 0.0;
                    double longitude = 0.0;
                    // Only "map" targets get coordinates; all others keep 0.0. A parse failure
                    // keeps whatever was parsed before it.
                    if( targetType!=null && targetType.equalsIgnoreCase("map") ){
                       
                        try{
                            // An empty text gives 0 directly; a null text throws
                            // NullPointerException inside the try, and the catch leaves the value
                            // at 0.0.
                            latit = latitudeText.equalsIgnoreCase("")?0:Double.parseDouble(latitudeText);
                            longitude = longitudeText.equalsIgnoreCase("")?0:Double.parseDouble(longitudeText);
                        }catch(Exception e){
                            
                        }
                    }
                    String targetId = mapMap.get("targetId");
                    String targetUrl = mapMap.get("targetUrl");
                    String targetPath = mapMap.get("targetPath");
                    String targetFeed = mapMap.get("targetFeed");
                    String getLpCategory = mapMap.get("getLPCategory");
                    // listId and updateMode are this list's own values and are the same for every
                    // row; the category comes from the article and the target fields from its
                    // link.
                    targetItems.add(new TargetItem(listId, (String) item.get("CatCode"), (String) item.get("title"), (String) item.get("subtitle"), targetType, latit, longitude, targetId, updateMode, targetUrl, targetPath, targetFeed, getLpCategory));
                }
                i++;
            }

            // 將定位結果放入.
            List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
            // Each row map carries the keys the templates read, plus the TargetItem itself under
            // "targetItem" for the click handler.
            for(TargetItem item : targetItems){
                Map<String, Object> _item = new HashMap<String, Object>();
                _item.put("title", item.title);
                _item.put("subtitle", item.subtitle);
                _item.put("catCode", item.catCode);
                _item.put("targetType", item.targetType);
                _item.put("updateMode", item.updateMode);
                _item.put("targetId", item.targetId);
                // Coordinates are stored as Double objects; addDistances and the map click read
                // them back through toString and parseDouble.
                _item.put("longitude", item.longitude);
                _item.put("latitude", item.latitude);
                _item.put("targetPath", item.targetPath);
                _item.put("targetUrl", item.targetUrl);
                _item.put("targetFeed", item.targetFeed);
                _item.put("getCategory", item.lpCategory);
                _item.put("targetItem", item);
                data.add(_item);
            }
            
            // The empty check uses the template resolved from arguments and feed.
            BaseAdapter _adapter = (BaseAdapter)AppConfig.createPageTemplate(getActivity(), template, data, adapterExtras);
            // Shows a toast and returns before setAdapter, so a category filter that matches
            // nothing leaves the list view with whatever adapter it had.
            if( _adapter.getCount()==0 ){
                Toast.makeText(getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (_adapter instanceof TemplateEightListAdapter) {
                ((TemplateEightListAdapter) _adapter).fieldStyles = dataParser.getFieldsByName();
            }
            // The list that is actually shown always uses the "food" template.
            template = "food";
            
                // Rows are reordered by distance from the last known location.
                data = addDistances(data);
                // Built from the sorted list, which holds the same row maps, each now with a
                // "distance" string.
                listView.setAdapter((BaseAdapter)AppConfig.createPageTemplate(getActivity(), template, data, adapterExtras)); 

                // Swipe paging is enabled only when the feed reports a total count and no category
                // filter is active.
                if( hasTotalCount && catCode == null){
                    listView.setOnTouchListener(touchListener);
                }
                
                // The click handler indexes this sorted list, so tapped positions match the
                // displayed order.
                final List<Map<String, Object>> _final_data = data;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        
                        Bundle arguments = new Bundle();
                        
                        Map<String, Object> itemCache = new HashMap<String, Object>();
                        // Saved before navigating so that setSelection can restore the scroll
                        // position when this list is built again.
                        AppConfig.zeroCounter = listView.getFirstVisiblePosition();
                        Map<String, Object> item2 = _final_data.get(position);
                        TargetItem item = (TargetItem) item2.get("targetItem");
                        // Rows without a targetType do nothing when tapped, though the scroll
                        // position has already been saved.
                        if( item2.get("targetType")==null )
                            return;
                        // Map items open TargetTypeMapFragment in the tab container; all other
                        // items go through openTargetFragment with a fresh bundle.
                        if( item2.get("targetType").toString().equalsIgnoreCase("map") ){
                            Bundle ext = new Bundle();
                            // Only map rows reach here; they carry the coordinates parsed earlier,
                            // or 0.0 when the link's text could not be read.
                            ext.putDouble("latitude", Double.parseDouble(item2.get("latitude").toString()));
                            ext.putDouble("longitude", Double.parseDouble(item2.get("longitude").toString()));                            
                            ext.putString("TARGET_NAME", item2.get("title").toString());
                            ext.putString(AppConfig.targetTypeAttr, "MAP");
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Fragment fragment = new TargetTypeMapFragment();
                            fragment.setArguments(ext);                            
                            // Replacing this fragment in the tab container stops it, so its onStop
                            // runs and cancels any load still in progress.
                            fragmentTransaction.replace(ResourceIds.IdRes2.realtabcontent, fragment);
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            // Added to the back stack so that Back returns to this list.
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                        else {
                            
                            arguments.putString("Title", item.title);
                            arguments.putString("subtitle", item.subtitle);
                            arguments.putString("catCode", item.catCode);
                            arguments.putString("targetType", item.targetType);
                            arguments.putString("updateMode", item.updateMode);
                            arguments.putString("targetId", item.targetId);
                            arguments.putDouble("longitude", item.longitude);
                            arguments.putDouble("latitude", item.latitude);
                            arguments.putString("targetPath", item.targetPath);
                            arguments.putString("targetUrl", item.targetUrl);
                            arguments.putString("targetFeed", item.targetFeed);
                            arguments.putString("getCategory", item.lpCategory);
                            Log.d("getTargetType", "getTargetType = "+item.targetType);
                            Log.d("getCatCode", "getCatCode = "+item.catCode);
                            Log.d("getTargetUrl", "getTargetUrl = "+item.targetUrl);
                            Log.d("getTargetId", "getTargetId = "+item.targetId);
                            Log.d("getTargetFeed", "getTargetFeed = "+item.targetFeed);
                            AppConfig.openTargetFragment(getActivity(),arguments);
                        }
                    }
                });
                
                // The position is kept on AppConfig rather than on this fragment, so the next list
                // that any FoodsListFragment builds scrolls to it, not only the list that saved
                // it.
                listView.setSelection(AppConfig.zeroCounter);
        }
    }
    
    /**
     * Writes the distance as a string into each input map in place and returns a new list sorted
     * nearest first.
     */
    private List<Map<String, Object>> addDistances(List<Map<String, Object>> data) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ArrayList<Double> distances = new ArrayList<Double>();
        
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> item = new HashMap<String, Object>();    
            String lat = data.get(i).get("latitude").toString();
            String lng = data.get(i).get("longitude").toString();
            
            double distance = locationHelper.distanceTo(Double.parseDouble(lat), Double.parseDouble(lng));
            item = data.get(i);
            // Stored as text: a distance of 1523.4 becomes "1523.4", but Double.toString switches
            // to scientific notation at 10^7 or above, for example "1.2E7".
            item.put("distance", Double.toString(distance));
            list.add(item);
        }
        
        Collections.sort(list, new DistanceComparator(this));
        
        return list;
    }    
    

    @Override
    public void onDestroy() {
        AppConfig.logDebug("onDestroy");
        super.onDestroy();
    }    
    @Override
    public void onStop() {
        
            // Cancels the running load with interruption so that it does not touch the view after
            // the fragment stops.
            if ( loadTask!=null && loadTask.getStatus() != AsyncTask.Status.FINISHED ){
                // cancel(true) also interrupts the background thread, which ends the 100 ms pause
                // early; the returned boolean is only logged.
                AppConfig.logDebug("onPause:"+loadTask.cancel(true));
                
            }
            AppConfig.logDebug("onPause");
            super.onStop();
        
    }        
}
