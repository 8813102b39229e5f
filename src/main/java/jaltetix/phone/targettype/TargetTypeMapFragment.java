/*
 * Shows a point from the arguments on a bundled map.html page in a WebView, then tracks the user's
 * position on that page. After the page finishes loading, its setLocation script gets the point
 * and locationReady is set. GPS and network updates call back into this fragment, which picks the
 * more accurate last-known fix into the shared AppConfig.lastLocation. Only once the page is ready
 * is that fix passed to updateUserLocation. onDestroyView unregisters updates and clears the flag.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.base.BaseFragment;

public final class TargetTypeMapFragment extends BaseFragment implements LocationListener  {
	private View rootView;
	private Context context;

	private LocationManager locationManager;
	boolean locationReady=false;
	Location location;

	private WebView webView;
	private String title;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();

		Bundle b = this.getArguments();

		// The title comes from the first of three argument keys that holds a non-null value.
		title = b.getString(AppConfig.titleTag);
		if (title ==null) {
			title = b.getString(AppConfig.textAttr);
			if (title ==null) {
				title = b.getString("title");
			}
		}

		// getDouble returns 0.0 for a missing key, so absent arguments give the point 0,0.
		double longitude = b.getDouble("longitude");
		double latitude = b.getDouble("latitude");
		if (longitude ==0.0 && latitude == 0.0) {
			longitude = b.getDouble("longitude");
			latitude = b.getDouble("latitude");
		}

		location = new Location(title!=null?title:"");
		location.setLongitude(longitude);
		location.setLatitude(latitude);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {

		MainTabActivity.setTitleText(title);
		AppConfig.setTitleAndResetIcon(this.getActivity(), title);

		container.removeAllViews();

		rootView = inflater.inflate(R.layout.targettype_map, container, false);

		webView = (WebView) rootView.findViewById(R.id.webViewMap);

		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Longitude is passed before latitude to the page's setLocation. The flag is set
				// only after this call, so user updates wait for the page.
				view.loadUrl("javascript:setLocation("+ location.getLongitude() + ", "+ location.getLatitude()+  ")");
				locationReady = true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl("file:///android_asset/map.html");

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getting GPS status
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// getting network status
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// When neither provider is enabled, no updates are registered, so onLocationChanged is
		// never called.
		if (!isGPSEnabled && !isNetworkEnabled) {
			Toast.makeText(context, "無法取得使用者位置",Toast.LENGTH_LONG).show(); 
		} else {
			// The GPS provider reports at most every 2 s and after 30 m of movement. The network
			// provider uses 2 s and 50 m. Both deliver to this fragment.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					2 * 1000 /* 2 secons */, // 每隔幾毫秒回傳, 目前是兩秒
					30, this); // 移動超過幾米才回傳, 單位是米

			// 每隔幾秒確認是否位置有變化
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					2 * 1000 /* 2 sec */, // 每隔幾毫秒回傳, 目前是兩秒
					50, this);

			Toast.makeText(context, "正在取得目前位置",Toast.LENGTH_LONG).show();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The manager is null if the view was never created. Clearing locationReady stops scripts
		// from being sent to a destroyed WebView.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		locationReady = false;
		super.onDestroyView();
	}

	@Override
	public void onLocationChanged(Location loc) {
		// The delivered fix is not used. Instead, the last-known fixes of both providers are
		// compared by accuracy radius in metres, where smaller is better. For example, GPS 8 m
		// against network 40 m picks GPS; a tie picks network. When both are null, lastLocation
		// keeps its earlier value.
		Location gpsLocation = null, netLocation = null;

		netLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		gpsLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (gpsLocation !=null) {

			if (netLocation !=null) {
				if (gpsLocation.getAccuracy() < netLocation.getAccuracy()) {
					AppConfig.lastLocation = gpsLocation;
				} else {
					AppConfig.lastLocation = netLocation;
				}
			} else {
				AppConfig.lastLocation = gpsLocation;
			}			 
		} else {
			if (netLocation !=null) {
				AppConfig.lastLocation = netLocation;
			}
		}

		// Before onPageFinished the page's script functions may not exist yet, so the update is
		// skipped.
		if (locationReady) {
			webView.loadUrl("javascript:updateUserLocation("+ AppConfig.lastLocation.getLongitude() + ", "+ AppConfig.lastLocation.getLatitude()+  ")");
		}
	}

	/**
	 * Provider enable, disable and status events are ignored, and the registered updates stay in
	 * place.
	 */
	@Override
	public void onProviderDisabled(String provider) {		
	}

	@Override
	public void onProviderEnabled(String provider) {		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
