package jaltetix.phone.targettype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.content.Intent;
import android.net.Uri;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.base.BaseFragment;
import jaltetix.phone.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TargetTypeHtmlFragment extends BaseFragment {
	private View rootView;
	private ProgressBar progressBar;
	
	private String nodeId, targetType, updateMode, linkType, htmlFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug( "onCreate");
		// The arguments are read without a null check. All five values are stored once here and
		// used later when the view is built.
		Bundle b = this.getArguments();
		this.targetType = b.getString(AppConfig.idAttr);
		this.updateMode = b.getString(AppConfig.menuTypeAttr);
		this.linkType = b.getString(AppConfig.targetTypeAttr);
		this.htmlFileName = b.getString(AppConfig.targetPathAttr);
		this.nodeId = b.getString(AppConfig.textAttr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(this.nodeId);
		AppConfig.setTitleAndResetIcon(this.getActivity(), this.nodeId);
		// Clears the container first so this page replaces any views left there by the previous
		// fragment.
		container.removeAllViews();
		boolean showToolbar = false;
		rootView = inflater.inflate(R.layout.targettype_html, container, false);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);

		//[[ToolBar]]
		String displayTool = this.getArguments().getString(AppConfig.displayToolAttr);
		// The toolbar stays only when the display-tool argument exactly equals the toolbar tag. A
		// missing argument hides it.
		if (displayTool != null && displayTool.equals(AppConfig.webviewWithToolbarTag)) {
			showToolbar = true;
		}

		if (!showToolbar) {
			((LinearLayout)rootView.findViewById(R.id.webToolbar)).setVisibility(View.GONE);
		}
		
		//[[對Webviewe的設定]]
		final WebView web = (WebView)rootView.findViewById(R.id.web);
		web.requestFocus(View.FOCUS_DOWN);
		
	    // Returning false leaves the touch to the WebView. The listener only gives the view focus
	    // on down or up if it lacks focus, so the page can take input after a tap.
	    web.setOnTouchListener(new View.OnTouchListener() {
	            @Override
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

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);	
		settings.setDefaultFontSize(this.getActivity().getResources().getInteger(R.integer.html_default_size));

		// prefer a downloaded copy of the page, fall back to the bundled asset
		String path = FileUtils.getDataDirPath(getActivity()) + "html/"+ this.htmlFileName;
		String loadURL;
		// For example, with htmlFileName "a.html", the file dataDir + "html/a.html" is used when
		// it exists as a regular file. Otherwise the asset under the app folder is used.
		if ( new File(path).isFile()  ) {
			loadURL = "file://" + path;
		} else {
			loadURL = "file:///android_asset/"+ AppConfig.appFolderName +"/html/" + this.htmlFileName;
		}
		AppConfig.logDebug(loadURL);

		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Uses ACTION_CALL, which dials at once. Returning true stops the WebView from
				// trying to navigate to the tel: URL.
				if (url.startsWith("tel:") ) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(url));
					TargetTypeHtmlFragment.this.getActivity().startActivity(intent);
					return true;
				}

				// The host picks the target and a query parameter carries its id. A missing
				// parameter or an unknown host does nothing, yet the URL is still consumed by
				// returning true.
				if (url.startsWith("mobilegip://")) {
					Uri Rurl = Uri.parse(url);
					String host = Rurl.getHost();
					new StringBuilder("host = ").append(host).append("@TargetTypeHtml");
					if ( host.equalsIgnoreCase("lp")) {
						String idStr = Rurl.getQueryParameter("nodeId");
						if (idStr !=null) {
							Bundle args = new Bundle();
							args.putString(AppConfig.targetTypeAttr, "lp");
							args.putString(AppConfig.targetIdAttr, idStr);
							args.putString(AppConfig.updateModeAttr, "updatable");
							AppConfig.openTargetFragment(getActivity(), args);
						}

					} else if ( host.equalsIgnoreCase("cp")) {
						String coMenCode = Rurl.getQueryParameter("icuitem");
						if (coMenCode !=null) {
							Bundle args = new Bundle();
							args.putString(AppConfig.targetTypeAttr, "cp");
							args.putString(AppConfig.targetIdAttr, coMenCode);
							args.putString(AppConfig.updateModeAttr, "updatable");
							AppConfig.openTargetFragment(getActivity(), args);
						}

					} else if (host.equalsIgnoreCase("map")) {
						String locationStr = Rurl.getQueryParameter("coordinate");
						if (locationStr != null) {
							// The coordinate string is used twice: once as the directions
							// destination and once as the map centre at zoom 18.
							Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
									Uri.parse("https://www.google.com/maps/dir//"+ locationStr + "/@"+ locationStr +",18z"));
							startActivity(i);
						}

					} else if (host.equalsIgnoreCase("customized")) {
						String controllerStr = Rurl.getQueryParameter("controller");
						if (controllerStr !=null) {
							Bundle args = new Bundle();
							args.putString(AppConfig.targetTypeAttr, "customized");
							args.putString(AppConfig.controllerAttr, controllerStr);
							AppConfig.openTargetFragment(getActivity(), args);
						}
					}
					return true;
				}

				// Any other scheme falls back to default handling, so the WebView loads it itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		StringBuilder buf=new StringBuilder();
		try { 
			// The bundled page is read from the assets, which have no file path.
			BufferedReader in = loadURL.startsWith("file:///android_asset/")
					? new BufferedReader(new InputStreamReader(getActivity().getAssets().open(loadURL.replace("file:///android_asset/", "")), "UTF-8"))
					: new BufferedReader(new FileReader(loadURL.replace("file://", "")));
			String str;
			while ((str=in.readLine()) != null) {
				buf.append(str);
				buf.append('\n');
			}
			in.close();
		} catch (IOException e) {
			e.getLocalizedMessage();
		} 
		// Using loadURL as the base lets relative links and resources resolve next to the page.
		// Every {$$version$$} is replaced with the app version.
		web.loadDataWithBaseURL(loadURL, buf.toString().replace("{$$version$$}", AppConfig.appVersion), 
				"text/html", "UTF-8", "");
		// Hidden as soon as loading is started, not when the page has finished rendering.
		progressBar.setVisibility(View.GONE);
		return rootView;
	}
}
