/*
 * Shows the launch menu as a grid built from the parsed menu XML and opens MainTabActivity for the
 * tapped entry. onCreate records the screen size in AppConfig before loadMenu runs, because
 * loadMenu scales the background image against it. loadMenu fills menuItems and may set the
 * background image, the grid's top margin and the label-visibility flag, so it has to run before
 * the adapter and the margin are applied. Entries come either from "item" elements when a Tabbar
 * element exists, or from the element children of each Menu element.
 */
package jaltetix.phone.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexPage extends Activity {
	/**
	 * Static, so it is shared by all instances; set in onCreate and onResume, cleared in onPause.
	 */
	private static boolean resumed;
	private IndexGridAdapter gridAdapter;
	private GridView gridView;
	private MenuXmlLoader menuLoader;
	List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
	private static Element menuDocument;
	/**
	 * Top margin in pixels for the grid, computed by loadMenu from the background image; stays 0
	 * when no background is processed.
	 */
	private int gridTopMargin = 0;
	ProgressBar progressBar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppConfig.logDebug("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_page);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHight = dm.heightPixels;
		AppConfig.screenWidth = screenWidth;
		AppConfig.screenHeight = screenHight;
		try {
			loadMenu();
		} catch (NullPointerException e) {
			AppConfig.showToast(getApplicationContext(), "menu.xml error");
		}
		resumed = true;
		gridView = (GridView) findViewById(R.id.inde_grid_view);
		gridAdapter = new IndexGridAdapter(this, menuItems);
		gridView.setAdapter(gridAdapter);
		// set Grid space
		gridView.setVerticalSpacing(10);
		gridView.setHorizontalSpacing(10);
		// set column number, 3 when none is configured
		gridView.setNumColumns(AppConfig2.getInstance().columnCount);
		if (AppConfig2.getInstance().columnCount == 0)
			gridView.setNumColumns(3);
		// open the selected menu item in MainTabActivity
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The bar stays visible until this activity resumes.
				progressBar.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				menuItems.get(position).get("id");
				// The entry's "id" attribute and its position reach MainTabActivity as intent
				// extras.
				bundle.putString("id", menuItems.get(position).get("id")
						.toString());
				bundle.putInt("position", position);
				intent.putExtras(bundle);
				intent.setClass(IndexPage.this, MainTabActivity.class);
				startActivity(intent);
			}
		});
		// The computed gridTopMargin is applied only when the asset folder string is not "tpml";
		// the new WRAP_CONTENT params replace the grid's layout params.
		if (getString(R.string.assets_folder).equals("tpml")) {

		} else {
			RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			Params.setMargins(0, gridTopMargin, 0, 0);
			gridView.setLayoutParams(Params);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	private void loadMenu() {
		menuLoader = MenuXmlLoader.getInstance();
		menuDocument = menuLoader.loadDocument(getApplicationContext());
		// Get all Menu Xml Nodes
		NodeList tabbarNodeList = menuDocument.getElementsByTagName("Tabbar");
		// With a Tabbar element present, each "item" element becomes a grid entry, and its icon is
		// opened from assets at appFolderName plus the icon attribute.
		if (tabbarNodeList.getLength() > 0) {
			for (int j = 0; j < tabbarNodeList.getLength(); j++) {
				NodeList tabItemNodeList = menuDocument
						.getElementsByTagName("item");
				for (int i = 0; i < tabItemNodeList.getLength(); ++i) {
					Element menuNode = (Element) tabItemNodeList.item(i);
					Map<String, Object> item = new HashMap<String, Object>();
					Drawable itemDrawble = null;
					try {
						InputStream is = getAssets().open(
								AppConfig.appFolderName
										+ menuNode.getAttribute(
												AppConfig.gridIconAttr));
						AppConfig.logDebug(AppConfig.appFolderName
								+ menuNode.getAttribute(AppConfig.gridIconAttr));
						itemDrawble = Drawable.createFromStream(is, null);
					} catch (IOException e1) {
						AppConfig.logDebug("IOException");
					}
					item.put("image", itemDrawble);
					item.put("text", menuNode.getAttribute("text"));
					item.put("id", menuNode.getAttribute("id"));
					menuItems.add(item);
				}
			}
		} else { // 一般 Grid
			NodeList menuNodeList = menuDocument.getElementsByTagName("Menu");
			for (int k = 0; k < menuNodeList.getLength(); ++k) {
				// An exception for one Menu element stops its processing and keeps the items
				// already added, then moves on to the next Menu element.
				try {
					NodeList gridNodeList = menuNodeList.item(k).getChildNodes();
					// 處理 displayTextInGridView and backgorund image
					Node MenuNode = menuNodeList.item(k);
					NamedNodeMap attr = menuNodeList.item(k).getAttributes();
					String attributesLength = "attributes.length = "
							+ attr.getLength();
					// Only the exact value "false" clears the shared label flag, and nothing here
					// sets it back to true.
					if (attr.getNamedItem("displayTextInGridView") != null) {
						if (attr.getNamedItem("displayTextInGridView")
								.getNodeValue().equals("false")) {
							String displayText = "displayTextInGridView = "
									+ attr.getNamedItem("displayTextInGridView")
											.getNodeValue();
							AppConfig.defaultFlagTrue = false;
						}
					}
					if (MenuNode.getNodeType() == Node.ELEMENT_NODE) {
						Element child3 = (Element) MenuNode;
						String bgImgFileName = child3
								.getAttribute(AppConfig.backgroundImageAttr);
						ImageView bgImgv = (ImageView) findViewById(R.id.bg);
						Drawable bgImg = AppConfig.loadDrawable(this,
								bgImgFileName);
						bgImgv.setImageDrawable(bgImg);
						String bgImgText = "before getBitmap 3:bgImg = "
								+ bgImg;
						// The background must be a BitmapDrawable; otherwise the cast throws, and
						// the catch skips this Menu element's grid items.
						Bitmap mBitmap = ((BitmapDrawable) bgImg).getBitmap();
						// Example: a 1080x1920 screen and a 540x800 bitmap give scale 2.0 and a
						// scaled height of 1600, so off3 is (1920-1600)/2 = 160; a gird_margin_top
						// of 0.25 then gives 400+160 = 560 pixels.
						float scaleBack = ((float) AppConfig.screenWidth)
								/ mBitmap.getWidth();
						int showImgHeight = (int) (mBitmap.getHeight() * scaleBack);// 縮放後的 圖片高
						int showImgWidth = mBitmap.getWidth();
						// Half of the vertical space that the scaled image leaves on the screen.
						int off3 = (int) ((AppConfig.screenHeight - showImgHeight) / 2);
						gridTopMargin = (int) (Float.parseFloat(getString(R.string.gird_margin_top)) * showImgHeight)
								+ off3;
					}
					for (int j = 0; j < gridNodeList.getLength(); ++j) {
						Node GridItemnode = gridNodeList.item(j);
						if (GridItemnode.getNodeType() == Node.ELEMENT_NODE) {
							Element child0 = (Element) GridItemnode;
							Map<String, Object> item = new HashMap<String, Object>();
							Drawable itemDrawble2 = AppConfig.loadDrawable(this,
									child0.getAttribute(AppConfig.gridIconAttr));
							item.put("image", itemDrawble2);
							item.put("text", child0.getAttribute("text"));
							item.put("id", child0.getAttribute("id"));
							menuItems.add(item);
						}
					}
				} catch (Exception e) {
					String errorText = "exception @ MenuNode "
							+ k
							+ ": "
							+ e.getLocalizedMessage();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Hides the progress bar that an item click showed, once the user comes back here.
		progressBar.setVisibility(View.GONE);
		super.onResume();
		resumed = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK ends the whole process instead of finishing the activity. Every other key gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}
}
