/*
 * Shows a list of bus stops near the device, sorted by distance, and opens a stop list for the
 * tapped entry. onCreate takes the last known GPS or network fix. onCreateView then either starts
 * BusStopLoadTask or, if a newer fix has moved both coordinates, queries the local database
 * directly. The task reads nearby stops from the database, falling back to a remote XML feed it
 * saves locally, and fills a route cache from a JSON download when that cache is empty. State such
 * as lastLocation, the span strings and nearbyStops is shared between the background task and the
 * UI thread, and showStops needs rootView, so onCreateView must have run first.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import jaltetix.phone.lbs.DistanceCalculator;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BusDynInfoHandler;
import jaltetix.phone.model2.NearbyStopHandler;
import jaltetix.phone.utils.FileUtils;

public class KaohsiungBusStopFragment extends Fragment implements
		SearchView.OnQueryTextListener {
	private Context context;
	private ProgressDialog progressDialog;
	private Bundle arguments;
	private ListView listView;
	private String dataSource;
	private LocationManager locationManager;
	/**
	 * Fix used for distances and database queries; currentLocation holds the newest fix from the
	 * listener, which onCreateView compares against this one.
	 */
	protected Location lastLocation;
	protected Location currentLocation;
	/**
	 * Two separate DAO instances: stopDatabase serves nearest-stop queries and related-ID lookups,
	 * while stopCache holds the route records from the JSON feed.
	 */
	KaohsiungBusDao stopDatabase;
	KaohsiungBusDao stopCache;
	private DistanceCalculator geoHelper;
	EditText searchBox;
	protected View rootView;
	AsyncTask<Void, Integer, Void> loadTask;
	private String stopKey;
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * These field initializers run during construction, before onCreate assigns context and
	 * lastLocation, so both arguments are null here; loadStops builds a fresh handler with the
	 * current values before parsing.
	 */
	protected NearbyStopHandler xmlHandler = new NearbyStopHandler(context,
			lastLocation);
	protected NearbyStopHandler secondXmlHandler = new NearbyStopHandler(
			context, lastLocation);

	protected BusDynInfoHandler dataParser = new BusDynInfoHandler(dataSource);
	@SuppressLint("UseSparseArrays")
	Map<Integer, Object> viewCache = new HashMap<Integer, Object>();
	String xmlUrl = AppConfig.busStopLpUrl;
	String jsonUrl = AppConfig.busLpUrl;
	String extraUrl = AppConfig.busEstimateTimeUrl;
	String fallbackUrl = AppConfig.busStopStaticUrl;
	String routeQuery = "";
	private List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> xmlStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> nearbyStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> xmlRoutes = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> displayedStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> cachedStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> jsonStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> pendingStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> sortedStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> tempStops = new ArrayList<Map<String, Object>>();
	Boolean useGps = true;
	private Boolean hasLocation = false;
	/**
	 * Half-size of the search box passed as text to loadNearestStops; widened to "1.0" when the
	 * fix lies far north of the reference latitude.
	 */
	String latitudeSpan = "0.01";
	String longitudeSpan = "0.01";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppConfig.logDebug("onCreate");

		stopDatabase = new KaohsiungBusDao(getActivity());
		stopCache = new KaohsiungBusDao(getActivity());
		arguments = getArguments();
		// Arguments must be present: getArguments() returning null would fail here. The same
		// Bundle is later reused and changed for the next fragment.
		stopKey = arguments.getString(AppConfig.updateModeAttr);
		context = getActivity();
		geoHelper = new DistanceCalculator(getActivity());
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		lastLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation != null) {
			geoHelper.setLocation(lastLocation);
			hasLocation = true;
			if (AppConfig.lastLocation == null)
				AppConfig.lastLocation = lastLocation;
			// This tests the shared AppConfig.lastLocation, which may be an older fix than the one
			// just read. For example, latitude 23.70 gives 1.05 >= 1, so both spans become "1.0",
			// while 23.00 gives 0.35 and the spans stay "0.01".
			if (AppConfig.lastLocation.getLatitude() - 22.65 >= 1) {
				latitudeSpan = "1.0";
				longitudeSpan = "1.0";
			}
		} else {
			// Falls back to the network provider only when GPS has no cached fix; if both are
			// null, loading waits for the listener's first fix.
			lastLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation != null) {
				geoHelper.setLocation(lastLocation);
				hasLocation = true;
				if (AppConfig.lastLocation == null)
					AppConfig.lastLocation = lastLocation;
				if (AppConfig.lastLocation.getLatitude() - 22.65 >= 1) {
					latitudeSpan = "1.0";
					longitudeSpan = "1.0";
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Both providers report to the same listener, at most every 600000 ms and after at least 1
		// metre of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				10 * 60 * 1000, 1, locationListener); // min*60s*1000ms
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				10 * 60 * 1000, 1, locationListener);

	}

	public void onDestroy() {
		super.onDestroy();

		// Updates are registered in onResume but removed only here, so they keep arriving while
		// the fragment is paused.
		locationManager.removeUpdates(locationListener);
		cancelLoadTask();
	}

	public LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// 取得使用者的 經緯度、高度、方位角
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			float accuracy = location.getAccuracy();
			double altitude = location.getAltitude();
			long locationtime = location.getTime();
			float speed = location.getSpeed();
			float bearing = location.getBearing();
			String where = String
					.format("緯度：%s\n經度：%s\n精度：%s\n標高：%s\n時間：%s\n速度：%s\n方位：%s\n",
							lat, lng, accuracy, altitude, locationtime, speed,
							bearing);

			currentLocation = location;
			// Without a last known location no stops were loaded: the first fix loads them.
			if (lastLocation == null) {
				lastLocation = location;
				geoHelper.setLocation(lastLocation);
				startLoadTask();
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears whatever the container already shows before this layout is inflated into it.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		rootView = inflater.inflate(
				ResourceIds.LayoutRes.kaohsiungbusstop, container, false);
		// There is a stored fix but no fresh one yet, so the background task loads the stops.
		if (lastLocation != null && currentLocation == null) {
			startLoadTask();
		} else if (lastLocation != null && currentLocation != null) {
			// Reloads synchronously only when both latitude and longitude differ. If only one
			// coordinate changed, the else branch starts the full task instead.
			if (Double.compare(lastLocation.getLatitude(),
					currentLocation.getLatitude()) != 0
					&& Double.compare(lastLocation.getLongitude(),
							currentLocation.getLongitude()) != 0) {
				// Only northward movement of at least 1 degree widens the spans; for example, 22.6
				// to 23.7 gives 1.1.
				if (currentLocation.getLatitude() - lastLocation.getLatitude() >= 1) {
					latitudeSpan = "1.0";
					longitudeSpan = "1.0";
				}
				nearbyStops.clear();
				lastLocation = currentLocation;
				geoHelper.setLocation(lastLocation);
				List<Map<String, Object>> tmpStops = new ArrayList<Map<String, Object>>();
				tmpStops = stopDatabase.loadNearestStops(lastLocation,
						latitudeSpan, longitudeSpan);
				nearbyStops = addDistancesAndSort(tmpStops);
				showStops();
				AppConfig.lastLocation = lastLocation;
			} else {
				startLoadTask();
			}
		} else {
			// With no fix at all, nothing is loaded here; the listener starts the task when the
			// first fix arrives.
			Toast.makeText(context, "請開啟GPS定位功能", Toast.LENGTH_LONG).show();
		}

		return rootView;
	}

	private void startLoadTask() {
		// An AsyncTask instance can execute only once, so each call builds a new one; a fresh task
		// is PENDING and therefore passes the status check.
		loadTask = new BusStopLoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.execute();
		}
	}

	private void showStops() {
		searchBox = (EditText) rootView
				.findViewById(ResourceIds.IdRes2.inputSearch);
		searchBox.setText("");
		// displayedStops becomes the same list object as nearbyStops, not a copy, so the adapter
		// shows that list.
		displayedStops = nearbyStops;
		listView = (ListView) rootView
				.findViewById(ResourceIds.IdRes2.listView_KaohsiungBusStop);
		// Each row binds the map keys nameZh, routeId and distance to the three text views in the
		// same order.
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				displayedStops, ResourceIds.LayoutRes.kaohsiungbusstop_adapter,
				new String[] { "nameZh",
						"routeId",
						"distance" }, new int[] {
						ResourceIds.IdRes2.ksbusstop_namezh,
						ResourceIds.IdRes2.ksbusstop_routeid,
						ResourceIds.IdRes2.ksbusstop_distance });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// With an empty search box the list is unfiltered, so position indexes
				// displayedStops directly. Otherwise position refers to the adapter's filtered
				// results and must be resolved through the adapter.
				if (searchBox.getText().toString().length() == 0) {
					Map<String, Object> item = new HashMap<String, Object>();
					item = displayedStops.get(position);
					String routeid = item.get("routeId").toString();
					String getID = stopDatabase.loadRelatedId(routeid);
					// Writes the related ID into this fragment's own argument Bundle, which is
					// then handed to StopListFragment as well.
					arguments.putString("ID", getID);
					FragmentTransaction transaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new StopListFragment();
					newFragment.setArguments(arguments);
					transaction.replace(ResourceIds.IdRes2.realtabcontent,
							newFragment);
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					// Adding to the back stack lets the back button return to this stop list.
					transaction.addToBackStack(null);
					transaction.commit();
				} else {
					Map<String, Object> item = new HashMap<String, Object>();
					item = (Map<String, Object>) adapter.getItem(position);
					String routeid = item.get("routeId").toString();
					String getID = stopDatabase.loadRelatedId(routeid);
					arguments.putString("ID", getID);
					FragmentTransaction transaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new StopListFragment();
					newFragment.setArguments(arguments);

					transaction.replace(ResourceIds.IdRes2.realtabcontent,
							newFragment);
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		});
		listView.setTextFilterEnabled(true);
		filterList.clear();

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				((SimpleAdapter) adapter).getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	public final class BusStopLoadTask extends
			AsyncTask<Void, Integer, Void> {
		private ArrayList<TaskListener> stops = new ArrayList<TaskListener>();

		@Override
		protected Void doInBackground(Void... params) {
			List<Map<String, Object>> nearestStops = new ArrayList<Map<String, Object>>();
			nearestStops = stopDatabase.loadNearestStops(lastLocation,
					latitudeSpan, longitudeSpan);
			if (nearestStops.size() == 0) {
				// loadStops repeats the database query and, if it is still empty, downloads and
				// saves the XML stop data.
				loadStops();
			} else {
				nearbyStops = addDistancesAndSort(nearestStops);
			}
			loadJsonStops();
			final SQLiteDatabase db = stopDatabase.dbHelper
					.getWritableDatabase();
			stopDatabase.dbHelper.onUpgrade(db, 1, 2);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog from onPreExecute is non-cancelable, so it must be dismissed here or
			// through cancelLoadTask.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Runs on the UI thread after the loads, so nearbyStops is read only once the
			// background work is finished.
			showStops();
		}

		@Override
		protected void onCancelled() {
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Leaves nearbyStops unchanged if parsing or saving throws, because every exception is caught
	 * here.
	 */
	protected void loadStops() {
		List<Map<String, Object>> tmpStops = new ArrayList<Map<String, Object>>();
		tmpStops = stopDatabase.loadNearestStops(lastLocation, latitudeSpan,
				longitudeSpan);
		if (tmpStops.size() != 0) {
			xmlStops = tmpStops;
			nearbyStops = addDistancesAndSort(tmpStops);
		} else {
			try {

				URL url = new URL(xmlUrl);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader xmlReader = factory.newSAXParser().getXMLReader();
				// Remote XML must not pull in external entities
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlHandler = new NearbyStopHandler(context, lastLocation);
				xmlReader.setContentHandler(xmlHandler);
				xmlReader.parse(new InputSource(url.openStream()));

				xmlStops = xmlHandler.stops;
				xmlRoutes = xmlHandler.goBackTwo;
				// The parsed stops are saved first and then read back with the same spans, so only
				// stops inside the search box are shown.
				stopDatabase.saveNearestStops(xmlStops);
				nearbyStops = addDistancesAndSort(stopDatabase
						.loadNearestStops(lastLocation, latitudeSpan,
								longitudeSpan));

			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				new StringBuilder("inputstream exception...").append(e.toString());
			}
		}
	}

	/**
	 * Each input map must have latitude and longitude values whose text parses as a double;
	 * otherwise the parse throws.
	 */
	private List<Map<String, Object>> addDistancesAndSort(
			List<Map<String, Object>> tmpStops) {
		Map<String, Object> tmp = new HashMap<String, Object>();
		List<Map<String, Object>> stops = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < tmpStops.size(); i++) {
			tmp = new HashMap<String, Object>();
			// The input map itself is used rather than a copy, so the caller's maps also gain the
			// distance and comeTime keys.
			tmp = tmpStops.get(i);
			String latitude = tmpStops.get(i).get("latitude").toString();
			String longitude = tmpStops.get(i).get("longitude").toString();
			// Distance is stored as text, for example 350.5 becomes "350.5", because the adapter
			// binds string values.
			tmp.put("distance",
					Double.toString(geoHelper.distanceTo(
							Double.parseDouble(latitude),
							Double.parseDouble(longitude))));
			tmp.put("comeTime", "");
			stops.add(tmp);
		}
		// 照距離排序
		Collections.sort(stops, new DistanceComparator(this));
		return stops;
	}

	/**
	 * Without a network connection nothing is assigned, and jsonStops stays as it was even if the
	 * cache has rows.
	 */
	protected void loadJsonStops() {
		List<Map<String, Object>> tmpStops = new ArrayList<Map<String, Object>>();
		tmpStops = stopCache.loadStops();
		if (AppConfig.isNetworkAvailable(getActivity())) {
			try {
				if (!tmpStops.isEmpty()) {
					jsonStops = tmpStops;
				} else {
					// If the download failed, downloadJson returns "", JSONArray throws, and the
					// generic catch ends the loop.
					String text = URLDecoder.decode(downloadJson(), "UTF-8");
					JSONArray jarray = new JSONArray(text);
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject busProperties = new JSONObject();
						busProperties = new JSONObject();
						Map<String, Object> tmp = new HashMap<String, Object>();
						// getString throws when a key is missing; records added before that stay
						// in jsonStops but are not saved.
						busProperties = jarray.getJSONObject(i);
						String currentID = busProperties
								.getString("ID");
						String currentProviderId = busProperties
								.getString("ProviderId");
						String currentNameZh = busProperties
								.getString("nameZh");
						String currentGxcode = busProperties
								.getString("gxcode");
						String currentDdesc = busProperties
								.getString("ddesc");
						String currentDepartureZh = busProperties
								.getString("departureZh");
						String currentDestinationZh = busProperties
								.getString("destinationZh");
						// For these two IDs the description is rebuilt from both ends; for
						// example, departureZh "A" and destinationZh "B" give "A-B".
						if (currentID.equals("6")
								|| currentID
										.equals("96")) {
							currentDdesc = currentDepartureZh + "-"
									+ currentDestinationZh;
						}
						if (!currentID.isEmpty() || currentID != null) {
							tmp.put("ID", currentID);
							tmp.put("ProviderId",
									currentProviderId);
							tmp.put("nameZh", currentNameZh);
							tmp.put("gxcode",
									currentGxcode);
							tmp.put("ddesc", currentDdesc);
							tmp.put("departureZh",
									currentDepartureZh);
							tmp.put("destinationZh",
									currentDestinationZh);

						}
						jsonStops.add(tmp);
					}
					// The cache is written only after the whole array has been read, so a later
					// run uses the cache instead of downloading.
					stopCache.saveStops(jsonStops);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				new StringBuilder("network exception").append(e.toString());
			}
		}

	}

	private String downloadJson() {

		String returnStr = "";

		try {
			URL url = new URL(jsonUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connecting and each read give up after 5 seconds; the resulting IOException is
			// caught, and "" is returned.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.addRequestProperty("Referer", "http://data.kaohsiung.gov.tw/");
			conn.connect();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int b;
			String filePath = FileUtils.getDataDirPath(getActivity())
					+ "KaohsiungBus.json";
			File file = new File(filePath);
			// The previous copy is deleted before reading, so a failed download leaves no saved
			// file.
			if (file.exists())
				file.delete();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((b = inStream.read(buffer)) != -1) {

				bytes.write(buffer, 0, b);
			}
			// Decodes the whole body with the platform default charset; the same bytes are also
			// written to the data directory.
			returnStr = bytes.toString();
			file = new File(filePath);
			FileOutputStream output = new FileOutputStream(file);
			output.write(returnStr.getBytes());
			output.close();
			inStream.close();

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			new StringBuilder("network exception").append(e.toString());
		}

		return returnStr;
	}

	private void cancelLoadTask() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled task never reaches onPostExecute, so the progress dialog has to be
			// dismissed here.
			loadTask.cancel(true);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts loading that onStop cancelled, using a new task instance.
		if (loadTask != null && loadTask.isCancelled()) {
			startLoadTask();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelLoadTask();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves handling to the SearchView; filtering is done through the
		// EditText watcher instead.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

}
