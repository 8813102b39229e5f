/*
 * Shows one content page for a target id. A background task downloads the page's XML into the app
 * data folder, parses it with CpPageParser, and writes HTML into the same folder: one tab_N.html
 * per tab, or a single index.html. When the task finishes, the web view loads the first file,
 * category tabs and a favourite button are drawn, and the parsed actions replace the share items
 * in the options menu. Tab clicks reread tab_N.html from disk. The folder is cp/ plus targetId
 * with "." replaced by "_2E", and every reader and writer must build that path the same way.
 */
package jaltetix.phone.targettype;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.base.BaseFragment;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.FlurryHelper;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.model2.CpPageParser;
import jaltetix.phone.model2.CpPageParser.ContentItem;
import jaltetix.phone.model2.CpPageParser.TabInfo;
import jaltetix.phone.utils.FileUtils;
import jaltetix.phone.utils.HttpClient2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class TargetTypeCpFragment extends BaseFragment{
	/**
	 * Created in onCreate but started in onCreateView, because onPreExecute needs rootView. It is
	 * cancelled in onPause and replaced when the view is created again.
	 */
	AsyncTask<Void, Integer, Void> loadTask;
	private ProgressBar progressBar;
	/**
	 * Assigned only in setupWebView while the network is available. The tab click handlers load
	 * pages into it.
	 */
	MyWebView webView;
	ImageButton favoriteButton;
	Context context;
	private String node1Id;
	private String node2Id = "";
	/**
	 * Chooses the download policy in doInBackground. "offline" never downloads, "online" always
	 * reparses, and "updatable", empty or null reparse only after a successful download.
	 */
	private String updateMode;
	private String serviceRoot;
	/**
	 * The share items use ids 3001 to 3004. Action items use 5000 plus the action's index, so the
	 * two ranges cannot collide.
	 */
	private final int facebookMenuId=3001;
	private final int plurkMenuId=3002;
	private final int twitterMenuId=3003;
	private final int googlePlusMenuId=3004;
	private final int extraMenuId=3005;
	View rootView;
	/**
	 * Starts true and is only ever cleared, by a failed download. Only the updatable branch of
	 * doInBackground reads it.
	 */
	private boolean xmlReady = true;
	/**
	 * Cleared when writing index.html fails.
	 */
	private boolean htmlReady = true;
	private String title;
	private String webViewPath;
	private String pendingUrl = "";
	private String pendingName = "";
	private String themeBackground;
	/**
	 * Taken from cpParser.actionList. Each map carries "type" and "ActionName", plus keys that
	 * depend on the type, such as "targetUrl", "EventTitle", "EventTime" or "NodeType".
	 */
	ArrayList<HashMap<String, Object>> actions;
	/**
	 * SAX handler filled by loadCpXml on the background thread. The UI thread reads it only after
	 * the task finishes.
	 */
	CpPageParser cpParser=new CpPageParser();
	/**
	 * Captured in onCreateOptionsMenu so that onPostExecute can later replace the share items with
	 * action items.
	 */
	private Menu menu;
	String targetType;
	String targetId;
	HashMap<String, String> trackParams;
	private int shareItemCount=0;
	private Boolean enabled = false;
	/**
	 * Stays -1 until setupWebView finds tabs and selects the first one. drawCategoryTabs uses it
	 * to highlight a tab, and the click handler uses it to skip reloading the current tab.
	 */
	int selectedTabIndex = -1;
	/**
	 * The tab list from the parser. When it is null the page is a single index.html.
	 */
	ArrayList<TabInfo> categories;
	/**
	 * Reads the launch arguments. The title falls back from the text attribute to the title tag,
	 * then to the title attribute, then to "", so later code never sees a null title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		context=this.getActivity();
		Bundle bundle=this.getArguments();

		node1Id = bundle.getString(AppConfig.idAttr);
		node2Id = bundle.getString(AppConfig.menuTypeAttr);
		targetType = bundle.getString(AppConfig.targetTypeAttr);
		targetId =bundle.getString(AppConfig.targetIdAttr);
		// The id is URL-encoded once, because it is used in the download URL, in the folder name
		// and as the favourites key. For example, "a b" becomes "a+b". If the encoding throws,
		// trackParams stays null.
		if(targetId!=null){
			try {
				targetId=URLEncoder.encode(targetId, "utf-8");
				trackParams=new HashMap<String, String>();
				trackParams.put("cpId", targetId);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		title=bundle.getString(AppConfig.textAttr);
		if(title==null)
			title = bundle.getString(AppConfig.titleTag);
		if(title==null)
			title = bundle.getString(AppConfig.titleAttr);
		if(title==null)
			title = "";
		updateMode = bundle.getString(AppConfig.updateModeAttr);
		serviceRoot = AppConfig.serviceRoot;
		loadTask = new CpLoadTask();
		themeBackground = bundle.getString(AppConfig.themeBackgroundAttr);
		// Without this call the fragment's onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
		FlurryHelper.logPageView(title);
	}

	/**
	 * Adds one share item for each configured target whose name matches a known service, ignoring
	 * case. Unknown names are skipped. When none match, a placeholder with id 0 is added, and
	 * onOptionsItemSelected ignores it by returning false.
	 */
	@Override
	public void onCreateOptionsMenu(Menu mMenu, MenuInflater inflater) {
		menu=mMenu;
		int counter = 0;
		if (AppConfig.enableCpSharing && AppConfig.cpSharingTargets != null) {
			for (String str : AppConfig.cpSharingTargets) {
				if (str.equalsIgnoreCase(AppConfig.facebookName)) {
					menu.add(0, this.facebookMenuId, 0,
							"分享至Facebook");
					counter++;
				} else if (str.equalsIgnoreCase(AppConfig.plurkName)) {
					menu.add(0, this.plurkMenuId, 0,
							"分享至Plurk");
					counter++;
				} else if (str.equalsIgnoreCase(AppConfig.twitterName)) {
					menu.add(0, this.twitterMenuId, 0,
							"分享至Twitter");
					counter++;
				} else if (str.equalsIgnoreCase(AppConfig.googlePlusName)) {
					menu.add(0, this.googlePlusMenuId, 0,
							"分享至Google+");
					counter++;
				}
			}
		}

		if (counter == 0)
			menu.add(0, 0, 0, "無選項");
		shareItemCount = counter;
	}
	/**
	 * Share items build a service URL around the encoded content URL. Action items map back to the
	 * actions list through their id, for example 5002 to actions.get(2). Every branch that yields
	 * type "url" ends in one ACTION_VIEW intent at the bottom.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		String realUrl=null;
		String type="";
		if (item.getItemId()==0)
			return false;

		if(item.getItemId()==facebookMenuId){
			type="url";
			// This rewrites the stored contentUrl itself, so any share made afterwards through
			// another service also uses the ct.asp form.
			if(cpParser.contentUrl != null)
				cpParser.contentUrl = cpParser.contentUrl.replace("cp.asp", "ct.asp"); 
			realUrl =  "https://www.facebook.com/sharer/sharer.php?u="+ encodeShareParam(cpParser.contentUrl);
		}else if(item.getItemId()==plurkMenuId){
			type="url";
			realUrl=  "http://www.plurk.com/m?qualifier=shares&content="+ encodeShareParam(cpParser.contentUrl);
		}else if(item.getItemId()==twitterMenuId){
			type="url";
			realUrl=  "http://twitter.com/home/?status=" + encodeShareParam(cpParser.contentUrl);
		}else if(item.getItemId()==googlePlusMenuId){
			type="url";
			realUrl=  "https://plus.google.com/share?url=" + encodeShareParam(cpParser.contentUrl);
		}else if(actions != null && item.getItemId() >= 5000 && item.getItemId() < (5000 + actions.size())){
			HashMap<String,Object> action = actions.get(item.getItemId() - 5000);
			type = action.get("type").toString();
			String name = action.get("ActionName").toString();
			if(type.equals("url")){
				realUrl = action.get("targetUrl").toString();
				FlurryHelper.logEvent("CP_Action_"+name, trackParams);
			}else if(type.equals("addToCalendar")){
				String eventTitle =  action.get("EventTitle").toString();
				String eventDate = action.get("EventTime").toString();
				AppConfig.logDebug("eventDate = " + eventDate + ", eventTitle = "+eventTitle);
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");

				intent.putExtra("title", eventTitle);
				intent.putExtra("description", eventTitle);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date eventBegin = null, eventEnd=null;
				try {
					eventBegin = df.parse( eventDate + " 08:00");
					eventEnd = df.parse( eventDate + " 17:00");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if(eventBegin !=null)
					intent.putExtra("beginTime", eventBegin.getTime());
				else
					intent.putExtra("beginTime", new java.util.Date().getTime());

				if(eventEnd!= null)
					intent.putExtra("endTime", eventEnd.getTime());
				FlurryHelper.logEvent("CP_Action_"+name, trackParams);
				startActivity(intent);
			}
		}
		// The calendar branch has already started its own intent, and its type is not "url", so it
		// is not reopened here.
		if(type.equalsIgnoreCase("url") && realUrl != null){
			Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(realUrl));
			startActivity(intent);
		}
		return true;
	}
	/**
	 * Returns null for null input, and otherwise the UTF-8 form encoding. For example, "a b&c"
	 * becomes "a+b%26c". If the charset is refused, the raw value is returned.
	 */
	private static String encodeShareParam(String value) {
		if (value == null)
			return value;
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	/**
	 * Removes any previous view from the container before inflating the page layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);
		AppConfig.setTitleAndResetIcon(getActivity(),title);
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.targettype_html, container, false);
		AppConfig.logDebug(loadTask.getStatus().toString());
		// An AsyncTask can be executed only once, so a task cancelled in onPause is replaced
		// before it is reused.
		if(loadTask.isCancelled())
			loadTask = new CpLoadTask();
		
		// A task that has not finished is started. A finished one means the HTML is already
		// generated, so only the web view is rebuilt.
		if(!loadTask.getStatus().equals( AsyncTask.Status.FINISHED))
			loadTask.execute();
		else {
			setupWebView();
		}
		// The theme background image sits behind the web view. setupWebView makes the web view
		// transparent when a theme background is set.
		String curThemeBackground = themeBackground;
		if (curThemeBackground != null && curThemeBackground.length() > 0) {
			Drawable bgImage = AppConfig.loadDrawable(context, curThemeBackground);
			if(bgImage!=null){
				View bgView = rootView.findViewById(R.id.iv_background);
				if (bgView != null)
					((ImageView) bgView).setImageDrawable(bgImage);
			}

		}
		return rootView;
	}
	/**
	 * Runs on the AsyncTask thread model. onPreExecute and onPostExecute run on the UI thread
	 * around doInBackground, which downloads and parses the page.
	 */
	public final class CpLoadTask extends AsyncTask<Void, Integer, Void>{
		protected void onPreExecute() {
			AppConfig.logDebug("onPreExecute");
			progressBar=(ProgressBar)rootView.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		protected void onPostExecute(Void result) {
			AppConfig.logDebug("onPostExecute");
			progressBar.setVisibility(View.GONE);
			// setupWebView runs before drawCategoryTabs because it sets selectedTabIndex to 0,
			// which the tab drawing then highlights.
			setupWebView();
			drawCategoryTabs();
			MainTabActivity.setTitleText(title);
			super.onPostExecute(result);
			actions=cpParser.actionList;
			if (actions != null) {

				// The first action that is not a favourite clears the menu, removing the share
				// items and the placeholder. Favourite actions are skipped because they become the
				// button next to the tabs.
				int counter = 0;
				for (int i = 0; i < actions.size(); i++) {
					HashMap<String, Object> actionData = actions.get(i);
					if (actionData.get("type").equals("myFavorite"))
						continue;
					if (counter == 0) {
						menu.clear();
					}
					if (actionData.get("type").equals("addToCalendar")) {
						// Ids keep the action's original list index, so skipped favourites leave
						// gaps. For example, actions [myFavorite, url] produce only id 5001.
						MenuItem menuItem = menu.add(0, (int) (i + 5000), 0,
								(String) actionData.get("ActionName"));
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					} else
						menu.add(0, (int) (i + 5000), 0,
								(String) actionData.get("ActionName"));
					counter++;
				}
			}
		}
		/**
		 * In online mode the page is parsed even after a failed download, because loadCpXml falls
		 * back to the stored or bundled XML. In updatable mode it is parsed only after a
		 * successful download. Offline mode, any other value, missing storage or missing network
		 * skip both steps, and the page then relies on files already on disk.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			AppConfig.logDebug("doInBackground");
			if (updateMode == null || !updateMode.equals("offline")){
				if (updateMode != null && updateMode.equals("online")) {
					if (AppConfig.isSdCardMounted() && AppConfig.isNetworkAvailable(context)) {
						downloadCpXml();
						loadCpXml();
					}
				}else if(updateMode== null || (updateMode!=null && (updateMode.equals("updatable") || updateMode.length() ==0))){
					if( AppConfig.isSdCardMounted() && AppConfig.isNetworkAvailable(context)){
						downloadCpXml();
						AppConfig.logDebug(xmlReady + "");
						if (xmlReady)
							loadCpXml();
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
		protected void onCancelled() {
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}

	}
	/**
	 * The page needs network access even though it loads a local file. Without access it shows
	 * only a toast.
	 */
	private void setupWebView() {
		String displayTool = getArguments().getString(AppConfig.displayToolAttr);
		// The toolbar stays visible only when displayToolAttr equals webviewWithToolbarTag.
		boolean bDisplayTool = (displayTool == null || !displayTool.equals(AppConfig.webviewWithToolbarTag)) ? false : true;
		if(!bDisplayTool) {
			LinearLayout toolBar = (LinearLayout) rootView.findViewById(R.id.webToolbar);
			toolBar.setVisibility(View.GONE);
		}
		if (AppConfig.isNetworkAvailable(getActivity())) {
			webView = (MyWebView) rootView.findViewById(R.id.web);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// enable Javascript
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultFontSize(getActivity().getResources().getInteger(R.integer.html_default_size));
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webView.setDownloadListener(new DownloadListener() {
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);

				}
			});
			webView.requestFocus(WebView.FOCUS_DOWN);
			// Touches on an unfocused web view request focus so that page inputs can take text.
			// Returning false lets the web view still handle the touch itself.
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
			String sdcardHtmlPath = "";
			// With tabs, the first tab's file is shown. Otherwise the single index.html is shown.
			// Both paths must match the names loadCpXml writes.
			if (categories != null && categories.size() > 0) {
				selectedTabIndex = 0;
				sdcardHtmlPath = FileUtils.getDataDirPath(getActivity())
						+ "cp/" + targetId.replace(".", "_2E") + "/tab_" + selectedTabIndex + ".html";
			} else {
				sdcardHtmlPath = FileUtils.getDataDirPath(getActivity())
						+ "cp/" + targetId.replace(".", "_2E") + "/index.html";
			}
			File filePath = new File(sdcardHtmlPath);
			AppConfig.logDebug("sdcardHtmlPath = " + sdcardHtmlPath);
			if (AppConfig.isSdCardMounted()) {
				if (filePath.isFile())
					webViewPath = "file://" + sdcardHtmlPath;
				else
					AppConfig.showToast(getActivity(), getResources()
							.getText(R.string.sdcard_file_notfound));
			} else {
				AppConfig.showToast(getActivity(), getResources()
						.getText(R.string.sdcard_unmounted));
			}
			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.toLowerCase().contains("filename=")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					} else if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(url));
						getActivity().startActivity(intent);
						return true;
					} else if (url
							.startsWith("https://play.google.com/store/apps/details")) {
						String full_url = url.replace(
								"https://play.google.com/store/apps/details",
								"market://details");
						try {
							getActivity().startActivity(
									new Intent(Intent.ACTION_VIEW, Uri
											.parse(full_url)));
						} catch (ActivityNotFoundException anfe) {
							getActivity().startActivity(
									new Intent(Intent.ACTION_VIEW, Uri
											.parse(url)));
						}
						return true;
					} else if (url.startsWith("mobilegip://")) {

						Uri mobilegipUri = Uri.parse(url);
						String host = mobilegipUri.getHost();
						String itemValue = "";
						// lp and cp open a new content fragment in updatable mode, keyed by nodeId
						// or icuitem. Links without that parameter do nothing.
						if (host.equalsIgnoreCase("lp")) {
							itemValue = mobilegipUri
									.getQueryParameter("nodeId");
							if (itemValue != null) {
								Bundle bundle = new Bundle();
								bundle.putString(AppConfig.targetTypeAttr, "lp");
								bundle.putString(AppConfig.targetIdAttr,
										itemValue);
								bundle.putString(AppConfig.updateModeAttr,
										"updatable");
								AppConfig.openTargetFragment(getActivity(),
										bundle);
							}
						} else if (host.equalsIgnoreCase("cp")) {
							itemValue = mobilegipUri
									.getQueryParameter("icuitem");
							if (itemValue != null) {
								Bundle bundle = new Bundle();
								bundle.putString(AppConfig.targetTypeAttr, "cp");
								bundle.putString(AppConfig.targetIdAttr,
										itemValue);
								bundle.putString(AppConfig.updateModeAttr,
										"updatable");
								AppConfig.openTargetFragment(getActivity(),
										bundle);
							}
						} else if (host.equalsIgnoreCase("map")) {
							itemValue = mobilegipUri
									.getQueryParameter("coordinate");
							if (itemValue != null) {
								// The coordinate is used as both the route destination and the map
								// centre. For example, "25.03,121.56" becomes
								// dir//25.03,121.56/@25.03,121.56,18z.
								Intent navIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://www.google.com/maps/dir//"
												+ itemValue + "/@" + itemValue
												+ ",18z"));
								startActivity(navIntent);
							}
						} else if (host.equalsIgnoreCase("customized")) {
							itemValue = mobilegipUri
									.getQueryParameter("controller");
							if (itemValue != null) {
								Bundle bundle = new Bundle();
								bundle.putString(AppConfig.targetTypeAttr,
										"customized");
								bundle.putString(AppConfig.controllerAttr,
										itemValue);
								AppConfig.openTargetFragment(getActivity(),
										bundle);
							}
						}
						return true;
					} else if (isDownloadFile(url)) {
						// Returning false lets the WebView load the document itself, and the
						// DownloadListener above passes it to an external viewer.
						return false;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}

			});
			// The file is read into memory so that the {$$version$$} placeholder can be replaced
			// before loading. It is loaded with an empty base URL.
			if(webViewPath!= null && webViewPath.startsWith("file://")){
			    StringBuilder text = new StringBuilder();
			    try {
			        BufferedReader br = new BufferedReader(new FileReader(filePath));
			        String line;

			        while ((line = br.readLine()) != null) {
			            text.append(line);
			            text.append('\n');
			        }
			        br.close();
			    }
			    catch (IOException e) {
			        // an unreadable file leaves the page with what was read so far
			    }
			    String html = text.toString().replace("{$$version$$}", AppConfig.appVersion);
			    webView.loadDataWithBaseURL("", html,
						"text/html", "UTF-8", "");
			}else
				webView.loadUrl(webViewPath);
			
			// A transparent web view lets the theme background image, set in onCreateView, show
			// behind the page.
			String curThemeBackground = themeBackground;
			if (curThemeBackground != null && curThemeBackground.length() > 0)
				webView.setBackgroundColor(0x00000000);

		} else 
			AppConfig.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));
	}   
	/**
	 * Cancels the running task with interruption, so a download in progress is cut short.
	 * onCreateView later replaces the cancelled task.
	 */
	@Override
	public void onPause() {
		if(loadTask!=null && loadTask.getStatus()!=AsyncTask.Status.FINISHED){
			boolean status=loadTask.cancel(true);
			 AppConfig.logDebug("onPause:"+status);
		}
		AppConfig.logDebug("onPause");
		super.onPause();
	}
	@Override
	public void onStop() {
		AppConfig.logDebug("onStop");
		super.onStop();
	}
	/**
	 * Downloads before touching the folders, so a failed download leaves the previous cp.xml in
	 * place. Any exception clears xmlReady, and no shown code sets it back to true.
	 */
	private void downloadCpXml(){
		// The URL is the configured prefix followed by the already encoded id, with the language
		// appended when one is set.
		String cpXmlUrl = AppConfig.cpWebsiteUrl+targetId;
		if (AppConfig.currentLang != null)
			cpXmlUrl += "&xlan=" + AppConfig.currentLang;
		try {
			byte[] xml = loadBytes(cpXmlUrl);
			//check folder cp exists or not first
			String cpRootPath = FileUtils.getDataDirPath(getActivity()) + "cp";
			File cpRootFolder = new File(cpRootPath);
			AppConfig.logDebug(cpRootFolder.exists()+"");
			// mkdir creates one level at a time, so the cp folder is made before the per-id folder
			// inside it.
			if (!cpRootFolder.exists())
				cpRootFolder.mkdir();
			AppConfig.logDebug(cpRootFolder.listFiles().length+"");
			// A "." in the id becomes "_2E" in the folder name. For example, "a.b" becomes
			// "a_2Eb".
			String cpFolderPath = FileUtils.getDataDirPath(getActivity()) + "cp/" + targetId.replace(".", "_2E");
			File cpFolder = new File(cpFolderPath);
			AppConfig.logDebug(cpFolder.exists()+"");
			if (!cpFolder.exists())
				cpFolder.mkdir();
			String cpXmlPath = FileUtils.getDataDirPath(getActivity()) + "cp/" + targetId.replace(".", "_2E") + "/"+ "cp.xml";
			AppConfig.logDebug("cp.xml path = " + cpXmlPath);
			File oldFile = new File(cpXmlPath);
			if (oldFile.exists())
				oldFile.delete();
			File cpXmlFile = new File(cpXmlPath);
			FileOutputStream str = new FileOutputStream(cpXmlFile);
			str.write(xml);
			str.close();
		} catch (FileNotFoundException e) {
			xmlReady = false;
		} catch (IOException e) {
			xmlReady = false;
		} catch (Exception e) {
			xmlReady = false;
		}
	}
	/**
	 * Compares only the text after the last dot with a fixed extension list. For example,
	 * ".../a.PDF" gives "pdf" and returns true, but ".../a.pdf?x=1" gives "pdf?x=1" and returns
	 * false.
	 */
	private static boolean isDownloadFile(String url) {
		boolean bRet=false;
		String lowerUrl = url.toLowerCase();
		String[] supportExtension={"pdf", "xls", "xlsx", "doc", "docx", "mp3"};
		String[] parts = lowerUrl.split("\\.");
		if(parts.length>0){
			String lastPart=parts[parts.length-1];
			bRet = Arrays.asList(supportExtension).contains(lastPart);
		}
		
		return bRet;
	}
	/**
	 * Parses the page XML into cpParser and writes the HTML files that setupWebView and the tab
	 * handlers read back. Any exception from reading or parsing is swallowed, which leaves
	 * whatever files already exist.
	 */
	private void loadCpXml() {
		
		AppConfig.logDebug("cp:" + targetType + "/"+ targetId+"/"+"cp.xml");
		try {
			String sdcardXMLPath = "cp/"
					+ targetId.replace(".", "_2E") + "/"+ "cp.xml";
			sdcardXMLPath = FileUtils.getDataDirPath(getActivity()) + sdcardXMLPath;
			InputStream xmlInputStream = null;
			File sdcardXMLFile = new File(sdcardXMLPath);
			AppConfig.logDebug("sdcardXMLPath = " + sdcardXMLPath);
			// A downloaded file that is missing or empty falls back to the copy bundled in assets
			// under the same relative path.
			if (sdcardXMLFile.isFile() && (sdcardXMLFile.length() > 0))
				xmlInputStream = new FileInputStream(sdcardXMLPath);
			else {
				xmlInputStream = getActivity().getAssets().open(
						AppConfig.appFolderName + "/" + "cp/"
								+ targetId.replace(".", "_2E") + "/"+ "cp.xml");
			}
			//Get a SAXPArser from the SAX Factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			InputSource xmlInputSource = new InputSource(xmlInputStream);
			xmlInputSource.setEncoding("UTF-8");
			sp.parse(xmlInputSource, cpParser);
			
			// A non-empty unit name from the XML replaces the title taken from the arguments.
			if (cpParser.unitName != null
					&& cpParser.unitName.length() > 0)
				title = cpParser.unitName;
			
			StringBuffer html = new StringBuffer();
			
			StringBuilder headScript = new StringBuilder();
			headScript.append("<script>");
			headScript.append("var serviceRoot = '" + serviceRoot + "';");
			headScript.append("window.onload = function(){");
			headScript.append("	var imageTags = document.getElementsByTagName('img');");
			headScript.append("	for(var i = 0; i < imageTags.length; i++){");
			headScript.append("		var imgTag = imageTags[i];");
			headScript.append("		var src = imgTag.getAttribute('src');");
			headScript.append("		src=src.trim();");
			if(serviceRoot.length() > 0){
				headScript.append("		if(src.indexOf('http') != 0){");
				headScript.append("			src = serviceRoot + src;");
				headScript.append("			imgTag.setAttribute('src', src);");
				headScript.append("		}");
			}
			headScript.append("		imgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';");
			headScript.append("	}");
			headScript.append("	var linkTags = document.getElementsByTagName('a');");
			headScript.append("	for(var i = 0; i < linkTags.length; i++){");
			headScript.append("		var linkTag = linkTags[i];");
			headScript.append("		var href = linkTag.getAttribute('href');");
			headScript.append("		href=href.trim();");
			headScript.append("		if((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){");
			headScript.append("			href = serviceRoot + href;");
			headScript.append("			linkTag.setAttribute('href', href);");
			headScript.append("		}");
			headScript.append("	}");
			headScript.append("};");
			headScript.append("</script>");
			// Tab files are named by list position, tab_0.html upward, and drawCategoryTabs relies
			// on that numbering.
			this.categories = cpParser.tabs;
			AppConfig.logDebug("tabs = " + categories);
			if(categories!= null)
			{
				for(int i=0;i<categories.size();i++)
				{
					TabInfo tab = categories.get(i);
					ArrayList<ContentItem> contentItems = tab.items;
					String sdCardHtmlFile = FileUtils.getDataDirPath(getActivity()) + "cp/" + targetId.replace(".", "_2E") + "/tab_" + i + ".html";
					try {
						BufferedWriter writer = new BufferedWriter(new FileWriter(sdCardHtmlFile));
						String result = buildHtml(contentItems,null,null);
						result.replace("{$$version$$}", AppConfig.appVersion);
						writer.write(result);
						writer.close();
					}catch (IOException e) {
						AppConfig.logDebug(e.getMessage());
					}
				}
			}else
			{
				// Pages without tabs also pass the header fields, so their title, image and
				// description are rendered above the items.
				String sdCardIndexFile = FileUtils.getDataDirPath(getActivity()) + "cp/" + targetId.replace(".", "_2E") + "/index.html";
				try {
					ArrayList<Map<String, String>> fields = cpParser.fields;
					ArrayList<String> fieldNames = cpParser.fieldNames;
					ArrayList<ContentItem> contentItems = cpParser.contentItems;

					BufferedWriter writer = new BufferedWriter(new FileWriter(sdCardIndexFile));
					String result = buildHtml(contentItems,fields,fieldNames);
					result.replace("{$$version$$}", AppConfig.appVersion);
					writer.write(result);
					writer.close();
				} catch (IOException e) {
					AppConfig.logDebug(e.getMessage());
					htmlReady = false;
				}
			}
			
		} catch (Exception e) {
		}
	}
	/**
	 * Builds a full XHTML page. The head script rewrites relative image and link URLs against
	 * serviceRoot when the page loads. Any exception discards the partial page and returns "".
	 */
	private String buildHtml(ArrayList<ContentItem> contentItems, ArrayList<Map<String, String>> fields, ArrayList<String> fieldNames)
	{
		StringBuffer bodyString = new StringBuffer();
		try {
			StringBuilder headScript = new StringBuilder();
			headScript.append("<script>");
			headScript.append("var serviceRoot = '" + serviceRoot + "';");
			headScript.append("window.onload = function(){");
			headScript.append("	var imageTags = document.getElementsByTagName('img');");
			headScript.append("	for(var i = 0; i < imageTags.length; i++){");
			headScript.append("		var imgTag = imageTags[i];");
			headScript.append("		var src = imgTag.getAttribute('src');");
			headScript.append("		src=src.trim();");
			if(serviceRoot.length() > 0){
				headScript.append("		if(src.indexOf('http') != 0){");
				headScript.append("			src = serviceRoot + src;");
				headScript.append("			imgTag.setAttribute('src', src);");
				headScript.append("		}");
			}
			headScript.append("		imgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';");
			headScript.append("	}");
			headScript.append("	var linkTags = document.getElementsByTagName('a');");
			headScript.append("	for(var i = 0; i < linkTags.length; i++){");
			headScript.append("		var linkTag = linkTags[i];");
			headScript.append("		var href = linkTag.getAttribute('href');");
			headScript.append("		href=href.trim();");
			headScript.append("		if((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){");
			headScript.append("			href = serviceRoot + href;");
			headScript.append("			linkTag.setAttribute('href', href);");
			headScript.append("		}");
			headScript.append("	}");
			headScript.append("};");
			headScript.append("</script>");
			String descString="";
			String imgSrc = "";
			// fields and fieldNames are read in parallel by index, so fieldNames needs at least as
			// many entries as fields. A title field overwrites the fragment's title.
			if (fields != null) {
				for (int i = 0; i < fields.size(); i++) {
					if (fieldNames.get(i) == null) {
					} else if (fields.get(i).get("type").equals("title"))
						title = fieldNames.get(i);
					else if (fields.get(i).get("type").equals("image"))
						imgSrc = fieldNames.get(i);
					else if (fields.get(i).get("type").equals("description"))
						descString = fieldNames.get(i);
				}
			}
			StringBuffer webString = new StringBuffer();
			webString.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
			webString.append(headScript);
			webString.append("<title>" + TextUtils.htmlEncode(title) + "</title>");
			webString.append("<link href=\"../style.css\" rel=\"stylesheet\" type=\"text/css\" />");

			webString.append("</head><body>");
			// The description and "html" items are inserted raw as markup. Titles, text, and image
			// sources are HTML-encoded.
			webString.append(descString);
			if (imgSrc.length() > 0)
				webString.append("<p><img "+ "src=\"" + TextUtils.htmlEncode(imgSrc) + "\" /></p>");

			if (!contentItems.isEmpty()) {
				for (int j = 0; j < contentItems.size(); j++) {
					ContentItem field = contentItems.get(j);
					if (field.key.equalsIgnoreCase("title")) {
						webString.append("<H3>" + TextUtils.htmlEncode(field.value) + "</H3>");
					} else if (field.key.equalsIgnoreCase("text")) {
						boolean addedActionButton = false;
						if (field.linkType != null) {
							// GooglePlay and OfficialWebsite links render as image buttons
							// embedded as base64 data URIs. The images are loaded once and cached
							// in fields. If an image cannot be loaded, the text is shown as a
							// plain paragraph instead.
							if (field.linkType.equalsIgnoreCase("GooglePlay")) {
								if(googlePlayImage == null)
									googlePlayImage = loadImageBase64("btn_googleplay");
								if (googlePlayImage != null && googlePlayImage.length() > 0) {
									AppConfig.logDebug("Google play url:" + field.value.trim());
									webString.append("<p><a href=\""+ TextUtils.htmlEncode(field.value.trim()) + "\">"+ "<img src=\"data:image/png;base64,"+ googlePlayImage+ "\" style=\"width:50%;max-width:50%;\"></a></p>");
									addedActionButton = true;
								}
							} else if (field.linkType.equalsIgnoreCase("OfficialWebsite")) {
								if(officialWebsiteImage == null)
									officialWebsiteImage = loadImageBase64("btn_official_website");
								if (officialWebsiteImage != null && officialWebsiteImage.length() > 0) {
									AppConfig.logDebug("Google play url:" + field.value.trim());
									webString.append("<p><a href=\""+ TextUtils.htmlEncode(field.value.trim())+"\" target=\"_blank\">"+ "<img src=\"data:image/png;base64,"+ officialWebsiteImage+ "\" style=\"width:50%;max-width:50%;\"></a></p>");
									addedActionButton = true;
								}
							}
						} 
						if(!addedActionButton){
							// Newlines in text items become <br/> so that line breaks survive in
							// the HTML.
							webString.append("<P>" + TextUtils.htmlEncode(field.value).replace("\n","<br/>\n") + "</P>");
						}
					} else if (field.key.equalsIgnoreCase("image")) {
						webString.append("<P><img src=\""+ TextUtils.htmlEncode(field.value) + "\"/></P>");
					}
					else if (field.key.equalsIgnoreCase("html")) {
						webString.append("<P>" + field.value + "</P>");
					}
				}
			}

			webString.append("</body></html>");
			bodyString.append(webString.toString());
		} catch (Exception ex) {
			AppConfig.logDebug("");
		}
		return bodyString.toString();
	}
	private String googlePlayImage;
	private String officialWebsiteImage;
	
	/**
	 * Looks up a drawable by name at runtime. An id of 0 means it was not found and yields "".
	 * Otherwise the bitmap is re-encoded as PNG and then as base64, ready for a data URI.
	 */
	private String loadImageBase64(String name){
		String path = "drawable/" + name;
		String base64String="";
		int resourceId = getResources().getIdentifier(path, null, this.getActivity().getPackageName());
		if(resourceId != 0){
			try{
				Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), resourceId);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos); 
				byte[] imageBytes = baos.toByteArray();
				base64String = Base64.encodeToString(imageBytes, Base64.DEFAULT);
			}catch(Exception ex){
				AppConfig.logDebug("error @ getting png base 64:" + name);
			}
		}
		return base64String;
	}
	/**
	 * Reads the whole HTTP response into memory in 1 KB chunks. Any failure propagates to
	 * downloadCpXml, which clears xmlReady.
	 */
	private byte[] loadBytes(String uriString) throws Exception{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		InputStream source = (new HttpClient2()).openStream(getActivity(), uriString);
		byte[] buf = new byte[1024];
		while(true){
			int n = source.read(buf);
			if(n==-1) break;
			stream.write(buf, 0, n);
		}
		return stream.toByteArray();		
	}
	/**
	 * Rebuilds the tab strip from scratch on each call, so a click can redraw it with the new
	 * selection. Nothing is drawn when there are no tabs, and so the favourite button appears only
	 * on tabbed pages.
	 */
	private void drawCategoryTabs(){
		if(categories != null && categories.size() != 0)
		{
			AppConfig.logDebug("drawCategoryTabs");
			try{
				HorizontalScrollView scrCategory = (HorizontalScrollView)rootView.findViewById(R.id.scr_category_container);
				scrCategory.setVisibility(View.VISIBLE);
				LinearLayout categoryContainer = (LinearLayout)rootView.findViewById(R.id.category_container);
				categoryContainer.removeAllViews();
				int categoriesCount = categories.size();
				for(int i=0;i< categoriesCount; i++)
				{
					Button tab = new Button(context);
					final String category = categories.get(i).name;
					tab.setText(category);

					// Unselected tabs get the plain background and grey text, and the selected tab
					// gets the selected background and black text.
					if (i != selectedTabIndex){
						tab.setBackgroundResource(R.drawable.rectangle_button_bg);
						tab.setTextColor(0xff666666);
					}
					else{
						tab.setBackgroundResource(R.drawable.selected_rectangle_button_bg);
						tab.setTextColor(0xff000000);						
					}
					
					ViewGroup.LayoutParams tabParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					tab.setLayoutParams(tabParams);
					// The tag stores the tab's position as a string, which the click handler
					// parses back into the index of its tab file.
					tab.setTag(String.valueOf(i));
					tab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = Integer.parseInt((String) v.getTag());
							// A click on the current tab does nothing. Otherwise the handler
							// highlights the new tab, then reads, fills in and loads that tab's
							// file, the same way setupWebView loads the first one.
							if (index != selectedTabIndex) {
								selectedTabIndex = index;
								FlurryHelper.logEvent("CP_Tab_" + category, trackParams);
								drawCategoryTabs();
								StringBuilder content = new StringBuilder();	
								try{
									String filePath = FileUtils.getDataDirPath(getActivity())
											+ "cp/" + targetId.replace(".", "_2E") + "/tab_" + selectedTabIndex + ".html";
									BufferedReader fileReader = new BufferedReader(new FileReader(filePath));
							        String line;
	
							        while ((line = fileReader.readLine()) != null) {
							            content.append(line);
							            content.append('\n');
							        }
							        fileReader.close();
							    }
							    catch (IOException e) {
							        AppConfig.logDebug("error occured when read html file");
							    }
							    String html = content.toString().replace("{$$version$$}", AppConfig.appVersion);
							    webView.loadDataWithBaseURL("", html,	"text/html", "UTF-8", "");
							}
						}
					});
					categoryContainer.addView(tab);
				}
				
				int index = -1;
				LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
				// Falls back to the parser's list in case this runs before onPostExecute has
				// assigned actions.
				if(actions==null)
					actions=cpParser.actionList;
				if (actions != null) {
					for (int i = 0; i < actions.size(); i++) {
						if (actions.get(i).get("type").equals("myFavorite")) {
							index = i;
							break;
						}
					}
					if (index >= 0) {
						String nodeType = (String) actions.get(index).get("NodeType");
						// The initial icon shows whether this page is already stored under the
						// action's NodeType. Unreadable JSON counts as not stored.
						String initialValue = context.getSharedPreferences("MyFavorites", 0).getString(nodeType, null);
						boolean exists = false;
						if (initialValue != null) {
							try {
								exists = (new JSONObject(initialValue)).has(targetId);
							} catch (Exception e) {
							}
						}
						favoriteButton = new ImageButton(context);
						
						favoriteButton.setImageDrawable(context.getResources().getDrawable(exists?R.drawable.btn_favorite_added:R.drawable.btn_favorite));
						favoriteButton.setBackgroundResource(R.drawable.rectangle_button_bg);
						favoriteButton.setLayoutParams(tabParams);
						favoriteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(actions == null)
									return;
								for (int i = 0; i < actions.size(); i++) {
									HashMap<String, Object> actionData = actions.get(i);
									if (actionData.get("type").equals("myFavorite")) {
										toggleFavorite(actionData);
										break;
									}
								}
							}
						});
						categoryContainer.addView(favoriteButton);
					}
				}
			}
			catch(Exception ex){
				AppConfig.logDebug("drawCategoryTabs ex:"+ ex.getLocalizedMessage());
			}
		}
	}
	/**
	 * Adds or removes this page in the MyFavorites preferences. Each NodeType key holds one JSON
	 * object that maps the encoded targetId to a record. Unreadable stored JSON is replaced by an
	 * empty object, which drops the earlier entries of that type.
	 */
	private void toggleFavorite(HashMap<String, Object> actionData) {
		String actionName = null;
		// The name comes from the first favourite action and is used only to label the logged
		// events.
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				HashMap<String, Object> actionData1 = actions.get(i);
				if (actionData1.get("type").equals("myFavorite")) {
					actionName = actionData1.get("ActionName").toString();
					break;
				}
			}
		}
		if(actionData!=null && actionData.containsKey("NodeType")){
			 boolean markEnabled = false;
			 String nodeType=(String)actionData.get("NodeType");
			 SharedPreferences sharedPreferences = context.getSharedPreferences("MyFavorites", 0);
			 String intialValue = sharedPreferences.getString(nodeType, null);
			 JSONObject jsonObject;
			 if(intialValue==null)
				 jsonObject=new JSONObject();
			 else
			 {
				 try {
						jsonObject = new JSONObject(intialValue);
					} catch (Exception e2) {
						jsonObject = new JSONObject();
					}
			 }
			 
			 if(jsonObject.has(targetId))
			 {
				 jsonObject.remove(targetId);
				 if (actionName != null) {
					 FlurryHelper.logEvent("CP_Action_"+ actionName + "(取消收藏)", trackParams);
				 }
			 }
			 else
			 {
				 // The record combines the action's entries with targetType, targetId and every
				 // launch argument. Later puts win, so an argument overrides an action key of the
				 // same name.
				 JSONObject otherObject=new JSONObject();
				 for (Map.Entry<String, Object> entry:actionData.entrySet()){
					 String key=entry.getKey().toString();
					 String value=(String)entry.getValue();
					 try{
						 otherObject.put(key, value);
					 }
					 catch(Exception ex){

					 }
				 }
				 try{
					 otherObject.put("targetType", targetType);
					 otherObject.put("targetId", targetId);
					 Bundle argument = this.getArguments();
					 Set<String> argumentKeys = argument.keySet();
					 for (String key : argumentKeys) {
						 String value = argument.getString(key);
						 otherObject.put(key, value);
					 }
				 }
				 catch(Exception ex){

				 }
				 try {
						jsonObject.put(targetId, otherObject);
						if(actionName != null){
							FlurryHelper.logEvent("CP_Action_"+actionName, trackParams);
						}
						markEnabled = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
			 }
			 // commit writes synchronously, so the icon below is updated only after the new state
			 // has been stored.
			 try {
					SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
					prefsEditor.putString(nodeType, jsonObject.toString());
					prefsEditor.commit();					
					if (favoriteButton != null) {
						favoriteButton.setImageDrawable(context.getResources().getDrawable(markEnabled?R.drawable.btn_favorite_added:R.drawable.btn_favorite));
					}
			 }catch (Exception e) {
					e.printStackTrace();
			 }
		}
	}
}
