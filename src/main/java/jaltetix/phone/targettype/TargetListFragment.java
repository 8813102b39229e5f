/*
 * Shows a list page whose data comes from an XML document, either downloaded or read from a cached
 * file or a bundled asset. onCreate reads the navigation values from the argument bundle, and
 * onCreateView inflates the layout and calls startLoad. LoadTask downloads and saves the XML in
 * the background, then on the UI thread parses it with BasePageHandler and calls setupListView,
 * which builds either a category list or an item list. Taps open further targets through
 * AppConfig.openTargetFragment or a browser intent, and vertical swipes change pageIndex and run
 * startLoad again for partial paging. onStop cancels a load that has not finished.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.FlurryHelper;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.adapter.TemplateEightListAdapter;
import jaltetix.phone.model2.BasePageHandler;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.search.SearchListener;
import jaltetix.phone.task.TaskListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * List page for TARGET_TYPE="LP".
 */
public class TargetListFragment extends Fragment {

	/**
	 * When non-null, setupListView keeps only items whose CatCode equals it; set from "CAT_CODE"
	 * after a category tap and cleared in onCreateView for the "nearest" filter.
	 */
	protected String catCode;
	public View rootView;
	protected String updateMode;
	String keyword;
	private String subtitle = "";
	private List<Map<String, Object>> categories;
    /**
     * Rows of the current page: emptied in onPreExecute, then replaced by parser.getArticles()
     * after each parse, and passed on as "DocumentElement" when a category is tapped.
     */
    private ArrayList<Map<String, Object>> listItems;
    private String sourceId;
    private String targetType;
    private String contentId;
    private String attrV;
    private String attrW;
    private String attrX;
    private String attrY;
    private String defaultTemplate;
    private String templateArg;
    private String extraParam;
    private String showXCat;
    private String xCat;
    private String themeBackground;
    private Bundle themeArgs = new Bundle();


    Map<Integer, Object> cache = new HashMap<Integer, Object>();
	/**
	 * Written by doInBackground and read by onPostExecute to choose between parsing and a toast;
	 * both flags are reset in onPreExecute before each load.
	 */
	private boolean storageAvailable = true;
	private boolean networkError = false;
	/**
	 * Replaced by initParser before each parse, so a new page never mixes with results from an
	 * earlier parse.
	 */
	public BasePageHandler parser = new BasePageHandler();

	private String filterType; // nearest fo nearest store and show at map
	private String filterPanelType; // enter zipcode filter panel

	/**
	 * Paging is 1-based: doInBackground requests fromItemIndex = (pageIndex - 1) * pageSize + 1,
	 * so page 3 with 20 per page starts at item 41.
	 */
	protected int pageSize = 20;
	/**
	 * Only meaningful while hasAllItemCount is true, when it holds the server's allItemCount.
	 */
	protected int totalItemCount;
	protected int pageIndex = 1;
	protected boolean loadingPrevious = false;
	protected boolean hasAllItemCount = false;
	/**
	 * Recomputed in onPostExecute after every parse; false makes setupListView build the item list
	 * instead of the category list.
	 */
	protected boolean showCatList = true;
	private boolean comeFromCat = false;
	private boolean firstLayout = true;

	protected String title;
	private String template;
	private String backgroundColor;
	private String backgroundImage;
	private String cellBackgroundColor;
	private String cellBackgroundImage;
	private boolean flagT = false;
	private boolean flagV = false;

	/**
	 * The same Bundle object from getArguments; a category tap adds keys to it and passes it on.
	 */
	protected Bundle arguments;
	/**
	 * Holds only the most recent task; startLoad replaces it without stopping an earlier one, and
	 * onStop cancels only this one.
	 */
	AsyncTask<Void, Integer, Void> loadTask;

	protected ProgressBar progressBar;

	protected SearchBar searchBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");

		// 取出 ListFragment 的 bundle 並讀取資料
		arguments = getArguments();
		sourceId = arguments.getString(AppConfig.idAttr);
		subtitle = arguments.getString(AppConfig.menuTypeAttr);
		targetType = arguments.getString(AppConfig.targetTypeAttr);
		new StringBuilder().append("targetType = ").append(targetType);
		contentId = arguments.getString(AppConfig.targetIdAttr);
		title = arguments.getString(AppConfig.textAttr);
		if (title == null) {
			title = arguments.getString(AppConfig.textAttr);
		}
		filterType = arguments.getString("filter");
		filterPanelType = arguments.getString("filterPanel");

		attrV = arguments.getString(AppConfig.countAttr);
		attrW = arguments.getString(AppConfig.defaultValue1);
		attrX = arguments.getString(AppConfig.androidPhoneValue);
		attrY = arguments.getString(AppConfig.androidPadValue);

		defaultTemplate = arguments.getString(AppConfig.defaultValue2);
		templateArg = arguments.getString(AppConfig.androidPhoneValue2);
		extraParam = arguments.getString(AppConfig.androidPadValue2);
		updateMode = arguments.getString(AppConfig.updateModeAttr);
		showXCat = arguments.getString(AppConfig.getLpCategoryAttr);
		xCat = arguments.getString(AppConfig.targetCategoryAttr);

		// for theme : 如有傳進來, 則放到 themeArgs 再繼續往下傳
		themeBackground = arguments.getString(AppConfig.themeBackgroundAttr);
        new StringBuilder().append("curThemeBackground = ").append(themeBackground);
		// Only a non-empty theme background goes into themeArgs, which is handed to every adapter
		// and forwarded to child pages.
		if (themeBackground != null && themeBackground.length() > 0) {
			themeArgs.putString(AppConfig.themeBackgroundAttr, themeBackground);
		}

		initParser();

		new StringBuilder().append("TargetTypeLp template_default:").append(defaultTemplate);
		// Pages opened from a category tap carry CAT_CODE and Title, and that Title replaces the
		// title read above.
		if (arguments.containsKey("CAT_CODE")) {// 文章類別
			catCode = arguments.getString("CAT_CODE");
			title = arguments.getString("Title");
		}
		// 內容
		listItems = (ArrayList<Map<String, Object>>) arguments.getSerializable("DocumentElement");
		if (arguments.containsKey("COME_FROM_CAT")) {
			comeFromCat = arguments.getBoolean("COME_FROM_CAT");
		}
		template = arguments.getString("TEMPLATE");
		cellBackgroundColor = arguments.getString("BACKGROUND_CELL_COLOR");
		cellBackgroundImage = arguments.getString("BACKGROUND_CELL_IMAGE");
        new StringBuilder().append("background_cellImage = ").append(cellBackgroundImage);

		ArticleNodeChecker nodeChecker = new ArticleNodeChecker(this.getActivity());
		nodeChecker.isNodeNew(contentId);

		// The zipcode filter panel turns on the options menu and hides the category list.
		if (filterPanelType != null && filterPanelType.equalsIgnoreCase("zipcode")) {
			setHasOptionsMenu(true);
			showCatList = false;

		}
		FlurryHelper.logPageView(title);
	}


    /**
     * Creates a fresh page handler.
     */
    protected void initParser() {
        parser = new BasePageHandler();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears the container before inflating, so the container must not be null.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");

		rootView = inflater.inflate(ResourceIds.LayoutRes.list, container, false);
		// The "nearest" filter drops any category filter and hides categories; catCode being null
		// also lets swipe paging be attached later in setupListView.
		if (filterType != null && filterType.equalsIgnoreCase("nearest")) {
			catCode = null;
			showCatList = false;
		}
		// Must follow the inflate, because onPreExecute looks up the progress bar inside rootView.
		startLoad();

		if (title != null && title.length() > 0) {
			MainTabActivity.setTitleText(title);
			AppConfig.setActionBarTitle(getActivity(), title);
		}
		new StringBuilder().append("title is ").append(title);

		firstLayout = false;

		// theme background
		if (themeBackground != null) {
			RelativeLayout wrapper = (RelativeLayout) rootView.findViewById(ResourceIds.IdRes2.wrapperLayout);
			Drawable background = null;
			background = AppConfig.loadDrawable(getActivity(), themeBackground);
			// 取螢幕長寬
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int width = metrics.widthPixels;
			ImageView image = (ImageView) wrapper.findViewById(ResourceIds.IdRes2.iv_background);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				image.setBackgroundDrawable(background);
			} else {
				image.setBackground(background);
			}
			image.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		return rootView;
	}

	/**
	 * Starts loading the current page in the background.
	 */
	public final void startLoad() {
		// A new task is created on every call, so it is always PENDING and always executed;
		// callers are onCreateView, the search listener and the swipe listener.
		loadTask = new LoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.execute();
		}
	}

	/**
	 * Downloads in the background and parses and builds views on the UI thread; listeners in items
	 * are told when a parse succeeds.
	 */
	public final class LoadTask extends AsyncTask<Void, Integer, Void> {

		public ArrayList<TaskListener> items = new ArrayList<TaskListener>();

		@Override
		protected void onPreExecute() {
			AppConfig.logDebug("onPreExecute");
			listItems = new ArrayList<Map<String, Object>>();
			networkError = false;
			storageAvailable = true;
			progressBar = (ProgressBar) rootView.findViewById(ResourceIds.IdRes2.progress_bar);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			AppConfig.logDebug("doInBackground");

			if (this.isCancelled()) {
				return null;
			}
            new StringBuilder().append("asyncTaskUpdateProgress doInBackground updateMode=").append(updateMode);
            if (updateMode != null && updateMode.equals("updatable") && AppConfig.isNetworkAvailable(getActivity()) && AppConfig.isSdCardMounted()) {
				AppConfig.logDebug(updateMode);
				String url_path;
				// Query order is showXCat, xCat, curKeyword, paging, then xlan. For example,
				// contentId "42", showXCat "true", xCat "A", no keyword and page 2 give
				// lpWebsiteUrl + "42&showXCat=Y&xCat=A&fromItemIndex=21&pageSize=20".
				if (showXCat != null && showXCat.equals("true")) {
					url_path = AppConfig.lpWebsiteUrl + contentId + "&showXCat=Y";
				} else {
					url_path = AppConfig.lpWebsiteUrl + contentId;
				}

				byte[] buff = new byte[1024];

				if (xCat != null && xCat.length() > 0) {
					url_path = url_path + "&xCat=" + xCat;
				}

				if (keyword != null && keyword.length() > 0) {
					// The one-argument URLEncoder.encode uses the platform default charset.
					url_path = url_path + "&curKeyword=" + URLEncoder.encode(keyword);
				}

				new StringBuilder().append("nowpage=").append(pageIndex);
				url_path += "&fromItemIndex=" + ((pageIndex - 1) * pageSize + 1) + "&pageSize=" + pageSize;
				AppConfig.logDebug("url_path=" + url_path);
				if (AppConfig.currentLang != null) {
					url_path = url_path + "&xlan=" + AppConfig.currentLang;
				}
				// Any failure while downloading sets networkError, so onPostExecute shows a toast
				// and skips parsing.
				try {
					buff = loadBytes(url_path);
				} catch (Exception e) {
					networkError = true;
				}

				if (!networkError) {
					try {
						// The cache name is targetType + contentId + ".xml" in the data directory,
						// the same name onPostExecute reads; each page overwrites it, so only the
						// last page downloaded is kept.
						String path = FileUtils.getDataDirPath(getActivity()) + targetType + contentId + ".xml";
						AppConfig.logDebug(path);
						File outFile = new File(path);
						if (outFile.exists()) {
							outFile.delete();
						}
						FileOutputStream fileOutputStream = new FileOutputStream(new File(path));
						fileOutputStream.write(buff);
						fileOutputStream.close();
					} catch (FileNotFoundException ex) {
					} catch (IOException e) {
						storageAvailable = false;
                        new StringBuilder().append("IOException=").append(e.toString());
					} catch (Exception e) {
					}
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				AppConfig.logDebug(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (!this.isCancelled()) {
				super.onProgressUpdate(progress);
			}
		}

		@Override
		protected void onPostExecute(final Void result) {

			if (!this.isCancelled()) {
				AppConfig.logDebug(targetType + contentId + ".xml");
				if (networkError) {
					AppConfig.showToast(getActivity(), getString(ResourceIds.StringRes.without_network));
				} else if (storageAvailable) {
					try {
						String filename = targetType + contentId + ".xml";
						String path = FileUtils.getDataDirPath(getActivity()) + filename;
						File file = new File(path);
						AppConfig.logDebug(path);
						InputStream is;
						// A missing or empty cached file falls back to the asset of the same name
						// under AppConfig.appFolderName.
						if (file.isFile() && file.length() > 0) {
							is = new FileInputStream(path);
						} else {
							is = getActivity().getAssets().open((AppConfig.appFolderName + "/" + filename));
						}
						SAXParserFactory factory = SAXParserFactory.newInstance();
						factory.setNamespaceAware(true);
						try {
							// Turns off external entity resolution; a parser that rejects these
							// features is still used.
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception e) {
							// parser does not support these features
						}
						SAXParser sp = factory.newSAXParser();
						InputSource source = new InputSource(is);
						// The input is always decoded as UTF-8, whatever the XML declaration says.
						source.setEncoding("UTF-8");
						initParser();
						sp.parse(source, parser);
						// The unit name from the XML is used only when no title came from the
						// arguments.
						if (parser.getUnitName() != null && parser.getUnitName().length() > 0) {
							if (title == null || title.length() == 0) {
								title = parser.getUnitName();
							}
						}

						// Template precedence, lowest first: argument "TEMPLATE", XML default,
						// templateArg, defaultTemplate, and "t1" if still empty. For example, XML
						// "t3" with templateArg null and defaultTemplate "t5" ends as "t5".
						if (parser.getTemplate().get("default") != null) {
							template = parser.getTemplate().get("default").toString();
						}

						if (parser.getBackground().get("color") != null) {
							backgroundColor = parser.getBackground().get("color").toString();
						}

						if (parser.getBackground().get("image") != null) {
							backgroundImage = parser.getBackground().get("image").toString();
						}

						if (parser.getBackground().get("cellColor") != null) {
							cellBackgroundColor = parser.getBackground().get("cellColor")
									.toString();
						}

						if (parser.getBackground().get("cellImage") != null) {
							cellBackgroundImage = parser.getBackground().get("cellImage")
									.toString();
						}
                        new StringBuilder().append("background_cellImage = ").append(cellBackgroundImage).append("@2");

					} catch (Exception e) {
						e.getMessage();
						e.getMessage();
					}

					if (templateArg != null) {
						template = templateArg;
					} else if (defaultTemplate != null) {
						template = defaultTemplate;
					}

					if (template == null || template.length() == 0) {
						template = "t1";
					}

					listItems = parser.getArticles();
                    new StringBuilder().append("listItemsData.length = ").append(listItems.size()).append("@1");

					// allItemCount goes through Integer.parseInt, so it must be a decimal integer
					// string; its presence is what enables swipe paging.
					if (parser.getPartiallyLoadInfo().get("allItemCount") != null) {
						hasAllItemCount = true;
						totalItemCount = Integer.parseInt((String) parser.getPartiallyLoadInfo().get("allItemCount"));
					} else {
						hasAllItemCount = false;
					}

					AppConfig.logDebug("onPostExecute");
					if (listItems.size() >= 0) {
						// Categories are shown only when the XML has a category list and the page
						// was not reached from a category, the "nearest" filter or the zipcode
						// panel.
						categories = parser.getCatList();
						if (categories != null) {
							showCatList = true;
							if (comeFromCat){
								showCatList = false;
							}
							if (filterType != null && filterType.equalsIgnoreCase("nearest")){
								showCatList = false;
							}
							if (filterPanelType != null && filterPanelType.equalsIgnoreCase("zipcode")) {
								showCatList = false;
							}

						} else {
							showCatList = false;
						}

						setupListView();

					} else {
						if (updateMode != null && updateMode.equals("updatable") && !AppConfig.isNetworkAvailable(getActivity())) {
							AppConfig.showToast(getActivity(), getString(ResourceIds.StringRes.common_networkDisconnectkMsg));
						}
					}

					// When the XML enables search, each search stores the keyword and reloads, and
					// doInBackground then sends it as curKeyword; pageIndex is left as it is.
					if (parser.getSearch().get("enabled") != null) {
						if (parser.getSearch().get("enabled").equals("true")) {
							LinearLayout searchLayout = (LinearLayout) rootView.findViewById(ResourceIds.IdRes2.searchLayout);
							searchLayout.setVisibility(View.VISIBLE);
							SearchBar searchBar = (SearchBar) rootView.findViewById(ResourceIds.IdRes2.cabinetSearchBar);
							searchBar.init();
							searchBar.setHint((String) parser.getSearch().get("hint"));
							searchBar.setSearchStrategy(new SearchListener() {
								@Override
								public void onSearch(String argu) {
									keyword = argu;
									startLoad();
								}
							});
						}
					}

					progressBar.setVisibility(View.GONE);

					MainTabActivity.setTitleText(title);
					AppConfig.setTitleAndResetIcon(getActivity(), title);
					// Listeners are notified only on the parse path, not after a network or
					// storage failure.
					for (TaskListener l : items) {
						l.onFinished();
					}
				} else {
					// Reached when saving the download failed with an IOException.
					AppConfig.showToast(getActivity(), getString(ResourceIds.StringRes.sdcard_no_space));
				}

				MainTabActivity.setTitleText(title);

				super.onPostExecute(result);
			}
		}

		@Override
		protected void onCancelled() {
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}
	}

	/**
	 * Reads the whole response into memory in 1024-byte chunks, with timeoutMillis set to 5000 on
	 * the client; any failure propagates to doInBackground.
	 */
	public byte[] loadBytes(String url) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HttpClient2 httpClient = new HttpClient2();

		httpClient.timeoutMillis = 5000;
		InputStream is = httpClient.openStream(getActivity(), url);

		byte[] buff = new byte[1024];
		int len;
		while ((len = is.read(buff)) != -1) {
			bos.write(buff, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * 顯示 columns 的 data 與 template
	 * 處理 map / url / catalog 的 listview click event
	 */
	protected void setupListView() {

		final ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes2.listView);

		if (cellBackgroundImage != null) {
			cellBackgroundImage.length();
		}
        new StringBuilder().append("TargetTypeLp setListView background_image=").append(backgroundImage);
        // A theme background takes over the screen, so the list's own image is dropped and its
        // color becomes fully transparent.
        if (themeBackground != null) {
            // 綁定 theme, 前背景不顯示
            backgroundImage = null;
			backgroundColor = "#00000000";
		}
		if (backgroundImage != null && backgroundImage.length() > 0) {
			try {
				AppConfig.logDebug(backgroundImage);
				// If loadDrawable returns null, the NullPointerException is caught and the list
				// keeps its default background.
				BitmapDrawable bg = (BitmapDrawable) AppConfig.loadDrawable(getActivity(), backgroundImage);
				bg.setTileModeX(Shader.TileMode.REPEAT);
				bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				bg.setDither(true);
				listView.setBackgroundDrawable(bg);
			} catch (NullPointerException npe) {
				AppConfig.logDebug("NullPointerException");
			}

		} else if (backgroundColor != null && backgroundColor.length() > 0) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB".
            listView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        new StringBuilder().append(" background_color = ").append(backgroundColor).append("@3");


        new StringBuilder().append("TargetTypeLp setListView listItemsData=").append(listItems.size());
        new StringBuilder().append("TargetTypeLp setListView template=").append(template);

		if (showCatList) {
            new StringBuilder().append("showCatList=").append(showCatList);
			// The category adapter uses the template parsed from the XML, or the resolved
			// template field when the XML has none.
			Object catTemplate = parser.getTemplate().get("default");
			// Category rows use the XML's default template when present, otherwise the resolved
			// template field.
			BaseAdapter adapter = AppConfig.createPageTemplate(getActivity(), catTemplate != null ? catTemplate.toString() : template, parser.getCatList(), themeArgs);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

					// Reuses and mutates the incoming bundle, adding COME_FROM_CAT and CAT_CODE,
					// so a page that reads them hides categories and filters its items to the
					// tapped category.
					arguments.putSerializable("DocumentElement", listItems); // 所有內
					arguments.putSerializable("Title", (String) categories.get(position).get("title")); // 分類名
					arguments.putSerializable("TEMPLATE", template); // template
					arguments.putSerializable("BACKGROUND_CELL_COLOR", cellBackgroundColor);
					arguments.putSerializable("BACKGROUND_CELL_IMAGE", cellBackgroundImage);
					arguments.putBoolean("COME_FROM_CAT", true);

					arguments.putString("CAT_CODE", (String) categories.get(position).get("CatCode"));
                    new StringBuilder().append("catcode = ").append(categories.get(position).get("CatCode")).append(", title = ").append(categories.get(position).get("title"));

					AppConfig.openTargetFragment(getActivity(), arguments);
				}
			});
		} else {

			// No rows at all shows a short toast and leaves the list without an adapter.
			if (listItems == null) {
				Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
				return;
			}

			final List<TargetItem> targetItems = new ArrayList<TargetItem>();
            new StringBuilder().append("catCode is ").append(catCode);
			int i = 0;
			// i indexes listItems and the parallel parser.getArticleLinks(), and it also advances
			// for skipped rows to keep the two aligned. For example, with CatCodes [A, B, A] and
			// catCode A, links 0 and 2 are used. Rows with no CatCode are always kept.
			for (final Map<String, Object> item : listItems) {

				// 取出並把內容分類
				if (catCode != null) {
					if (item.get("CatCode") != null) {
						if (!item.get("CatCode").equals(catCode)) {
							i++;
							continue;
						}
					}
				}
                // getArticleLinks() must have at least as many entries as listItems.
                Map<String, String> article = parser.getArticleLinks().get(i);

                double latitude = 0;
				double longitude = 0;
				String lat = article.get("latitude");
				String lng = article.get("longitude");
				String targetType = article.get("targetType");


                // Coordinates are parsed only for map targets, and an empty string gives 0. A null
                // or unparsable value stops parsing, leaving 0 for anything not yet parsed.
                if (targetType != null && targetType.equalsIgnoreCase("map")) {
                    try {
                        if (lat.equalsIgnoreCase("")) {
                            latitude = 0;
                        } else {
                            latitude = Double.parseDouble(lat);
                        }

                        if (lng.equalsIgnoreCase("")) {
                            longitude = 0;
                        } else {
                            longitude = Double.parseDouble(lng);
                        }
                    } catch (Exception e) {
                    }
                }

				String targetId = article.get("targetId");
				String url = article.get("targetUrl");
				String arg = article.get("targetPath");
				String feed = article.get("targetFeed");
                String getLpCategory = article.get("getLPCategory");
                String openWithBrowser = article.get("openWithBrowser");

				TargetItem targetItem = new TargetItem(sourceId, (String) item.get("CatCode"), (String) item.get("title"), (String) item.get("subtitle"), targetType, latitude, longitude, targetId, updateMode, url, arg, feed, getLpCategory);
                if (openWithBrowser != null && openWithBrowser.equalsIgnoreCase("true")) {
                    targetItem.openWithBrowser = true;
                }

				if (item.get("image") != null) {
                    new StringBuilder().append("image = ").append(item.get("image"));
					targetItem.image = item.get("image").toString();
				}
				targetItems.add(targetItem);
                i++;
			}

			// One map per TargetItem in the same order, so an adapter position equals the
			// targetItems index used by the click handler.
			final List<Map<String, Object>> listItems0 = new ArrayList<Map<String, Object>>();
			for (TargetItem ti : targetItems) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("title", ti.title);
				m.put("subtitle", ti.subtitle);
				m.put("image", ti.image);
				m.put("catCode", ti.catCode);
				m.put("targetType", ti.targetType);
				m.put("updateMode", ti.updateMode);
				m.put("targetId", ti.targetId);
				m.put("longitude", ti.longitude);
				m.put("latitude", ti.latitude);
				m.put("targetPath", ti.targetPath);
				m.put("targetUrl", ti.targetUrl);
				m.put("targetFeed", ti.targetFeed);
				m.put("getCategory", ti.lpCategory);
				listItems0.add(m);
			}

			BaseAdapter adapter = AppConfig.createPageTemplate(getActivity(), template, listItems0, themeArgs);
			// An empty adapter shows a toast and returns before any adapter or click listener is
			// set.
			if (adapter.getCount() == 0) {
				Toast.makeText(getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT).show();
				return;
			}
			if (adapter instanceof TemplateEightListAdapter) {
				((TemplateEightListAdapter) adapter).fieldStyles = parser.getFieldsByName();
			}
			listView.setAdapter(adapter);

			// Swipe paging is attached only when the server reported a total and the list is not
			// filtered by category.
			if (hasAllItemCount && catCode == null) {
				listView.setOnTouchListener(scrollListener);
			}

			listView.setOnItemClickListener(new ListView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					// Saves the first visible row in AppConfig.zeroCounter; the setSelection call
					// below applies it whenever a list is set up.
					AppConfig.zeroCounter = listView.getFirstVisiblePosition();

					// 取出 targetType, 用於分流
					TargetItem item = targetItems.get(position);
					if (item.targetType == null) {
						return;
					}

                    // Map items open a MAP target with their coordinates. URL items marked
                    // openWithBrowser and having a URL open an ACTION_VIEW intent. Everything
                    // else, including URL items without that flag, opens a target with the full
                    // item bundle.
                    if (item.targetType.equalsIgnoreCase("map")) {
                        Bundle args = new Bundle();
                        args.putDouble("latitude", item.latitude);
                        args.putDouble("longitude", item.longitude);
                        args.putString(AppConfig.textAttr, item.title); // 店名
                        args.putString(AppConfig.targetTypeAttr, "MAP");
                        AppConfig.openTargetFragment(getActivity(), args);

                    } else if (item.targetType.equalsIgnoreCase("url") && item.openWithBrowser && item.targetUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.targetUrl));
                        startActivity(intent);

                    } else {

                        Bundle args = new Bundle();
                        args.putString(AppConfig.textAttr, item.title);
                        args.putString("subtitle", item.subtitle); // subtitle
                        args.putString("image", item.image);
                        args.putString("catCode", item.catCode);
                        args.putString("targetType", item.targetType);
                        args.putString("updateMode", item.updateMode);
                        args.putString("targetId", item.targetId);
                        args.putDouble("longitude", item.longitude);
                        args.putDouble("latitude", item.latitude);
                        args.putString("targetPath", item.targetPath);
                        args.putString("targetUrl", item.targetUrl);
                        args.putString("targetFeed", item.targetFeed);
                        args.putString(AppConfig.getLpCategoryAttr, item.lpCategory);

                        // put theme into args, for theme background
                        if (themeBackground != null && themeBackground.length() > 0) {
                            args.putString(AppConfig.themeBackgroundAttr, themeBackground);
                            new StringBuilder().append("put curThemeBackground:").append(themeBackground).append(" on item ").append(position);
                        }
                        new StringBuilder().append("getTargetType = ").append(item.targetType);
                        new StringBuilder().append("getCatCode = ").append(item.catCode);
                        new StringBuilder().append("getTargetUrl = ").append(item.targetUrl);
                        new StringBuilder().append("getTargetId = ").append(item.targetId);
                        new StringBuilder().append("getTargetFeed = ").append(item.targetFeed);
                        AppConfig.openTargetFragment(getActivity(), args);
                    }
                }
			});
			listView.setSelection(AppConfig.zeroCounter);
		}
	}

	// Swiping up at the end of the list loads the next page, swiping down at the top loads the previous one.
	protected View.OnTouchListener scrollListener = new View.OnTouchListener() {
		
		private float touchStartY = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ListView listView = (ListView) v;
			if (event.getAction() == MotionEvent.ACTION_UP
					&& event.getY() < touchStartY - 200) {
				// Swipe up with the last row visible loads the next page if the server has more.
				// For example, page 2 with 20 rows gives loadedItemCount 40, and a total of 55
				// moves to page 3.
				if (listView.getAdapter().getCount() == listView
						.getLastVisiblePosition() + 1) {
					int loadedItemCount = (pageIndex - 1) * pageSize
							+ listView.getAdapter().getCount();
					if (totalItemCount > loadedItemCount) {
						AppConfig.logDebug("load next partial data");
						pageIndex++;
						loadingPrevious = false;
						startLoad();
					} else if (totalItemCount == loadedItemCount) {
						AppConfig.logDebug("no next partial data");
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& event.getY() - 200 > touchStartY) {
                AppConfig.logDebug("listView.getFirstVisiblePosition()=" + listView.getFirstVisiblePosition());
                // Swipe down with the first row visible goes back one page, but never below page
                // 1.
                if (listView.getFirstVisiblePosition() == 0) {
					if (pageIndex > 1) {
						AppConfig.logDebug("need to load pre partial data");
						pageIndex--;
						loadingPrevious = true;
						startLoad();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchStartY = event.getY();
			}
			// Returning false lets the ListView still handle the touch and scroll normally.
			return false;
		}
	};
	
	/**
	 * Same as the search setup in onPostExecute, but it keeps the bar in the searchBar field and
	 * keeps the bar's own hint when hint is null.
	 */
	protected final void setupSearchBar(String hint,
			SearchListener searchListener) {
		LinearLayout searchLayout = (LinearLayout) rootView
				.findViewById(ResourceIds.IdRes2.searchLayout);
		searchLayout.setVisibility(View.VISIBLE);
		searchBar = (SearchBar) rootView.findViewById(ResourceIds.IdRes2.cabinetSearchBar);
		searchBar.init();
		if (hint != null) {
			searchBar.setHint(hint);
		}
		searchBar.setSearchStrategy(searchListener);
	}

	@Override
	public void onDestroy() {
		AppConfig.logDebug("onDestroy");
		super.onDestroy();

	}

	@Override
	public void onStop() {

		// cancel(true) may interrupt the background thread, and a cancelled task never reaches
		// onPostExecute, so no views are touched after the fragment stops.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			boolean ret = loadTask.cancel(true);
			AppConfig.logDebug("onPause:" + ret);
		}

		AppConfig.logDebug("onPause");
		super.onStop();
	}

}
