/*
 * Fetches a JSON list of bus routes from a configured URL and shows it as a searchable two-line
 * list; tapping a route opens StopListFragment for it. Creating the view starts a BusListTask. The
 * task shows a blocking progress dialog, downloads the JSON on a worker thread and keeps a copy in
 * the app data directory. It then turns each array element into a map of seven route fields and
 * binds that list to the ListView on the UI thread. Stopping or destroying the fragment cancels a
 * running load, and onStart starts a fresh task if the last one was cancelled.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.FileUtils;

public class BusListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private ProgressDialog progressDialog;
    private ListView listView;
    EditText searchInput;
    Map<String, String> stringValues = new HashMap<String, String>();
    @SuppressLint("UseSparseArrays")
    Map<Integer, Object> objectValues = new HashMap<Integer, Object>();
    String busListUrl = AppConfig.busLpUrl;
    KaohsiungBusDao store;
    private ListAdapter adapter;
    private List<Map<String, Object>> searchResults = new ArrayList<Map<String, Object>>();
    /**
     * Filled by BusListTask on the worker thread and read by the adapter only after onPostExecute,
     * so the two threads never touch it at the same time.
     */
    private List<Map<String, Object>> busEntries = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> pendingEntries = new ArrayList<Map<String, Object>>();

    private Bundle arguments;
    private Context activity;
    AsyncTask<Void, Integer, Void> loadTask;

    /** Root View */
    protected View rootView;

    public BusListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");

        store = new KaohsiungBusDao(getActivity());
        arguments = getArguments();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container before this layout is inflated into it; a null container would
        // throw here.
        container.removeAllViews();

        AppConfig.logDebug("onCreateView");
        rootView = inflater.inflate(R.layout.kaohsiungbus, container, false);

        loadTask = new BusListTask();
        // A newly built task is always pending, so this check passes and the list reloads each
        // time the view is recreated, including on return from the back stack.
        if(loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.execute();
        }
        return rootView;
    }

    /**
     * Runs on the task's worker thread, with a 5 second limit for connecting and another for each
     * read. It returns the whole response body as text, or an empty string if anything fails
     * before the body is read.
     */
    protected final String fetchBusJson() {
        String result = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(busListUrl).openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.addRequestProperty("Referer","http://data.kaohsiung.gov.tw/");
            conn.connect();

            InputStream is = conn.getInputStream();

            byte[] array = new byte[4096];
            int len;

            String rootDirectory = FileUtils.getDataDirPath(getActivity());
            // The name is joined with no separator, so the directory string must end with one for
            // the file to land inside that directory.
            String fileName = rootDirectory + "KaohsiungBus" + ".json";

            File file = new File(fileName);
            // The old copy is deleted before the download is read, so a read failure leaves no
            // cached file at all.
            if (file.exists()) {
                file.delete();
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((len = is.read(array)) != -1) {
                bytes.write(array, 0, len);
            }
            // Decodes the bytes with the platform default charset; the file below is written back
            // with that same charset.
            result = bytes.toString();

            file = new File(fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(result.getBytes());
            fos.close();

            is.close();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            new StringBuilder("network exception").append(e.toString());
        }
        // An empty result later makes new JSONArray throw in parseBusList. That exception is
        // caught there, so the list keeps its previous contents.
        return result;
    }

//  process main interface
    protected final void showBusList(final List<Map<String, Object>> entries){
        searchInput = (EditText)rootView.findViewById(R.id.inputSearch);
        searchInput.setText("");
        listView = (ListView) rootView.findViewById(R.id.listView_KaohsiungBus);
        adapter = new SimpleAdapter(getActivity(), entries,
                android.R.layout.simple_list_item_2, new String[] { "nameZh", "ddesc" },
                new int[] { android.R.id.text1, android.R.id.text2 });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // With no search text the adapter rows line up with entries. Once a filter is
                // applied, positions refer to the filtered rows, so the else branch reads the row
                // from the adapter instead.
                if (searchInput.getText().toString().length() == 0) {
                    // arguments is the Bundle from getArguments() in onCreate, so a tap needs the
                    // fragment to have been given one. The same Bundle is reused and handed to
                    // StopListFragment.
                    arguments.putString("ID", entries.get(position).get("ID").toString());
                    arguments.putString("ddesc", entries.get(position).get("ddesc").toString());
                    arguments.putString("ProviderId", entries.get(position).get("ProviderId").toString());
                    arguments.putString("nameZh", entries.get(position).get("nameZh").toString());
                    arguments.putString("gxcode", entries.get(position).get("gxcode").toString());
                    arguments.putString("departureZh", entries.get(position).get("departureZh").toString());
                    arguments.putString("destinationZh", entries.get(position).get("destinationZh").toString());

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment frag = new StopListFragment();
                    frag.setArguments(arguments);
                    // Replaces whatever fills realtabcontent, and the back-stack entry lets Back
                    // return to this list, which rebuilds its view and reloads.
                    ft.replace(R.id.realtabcontent, frag);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Map<String, String> map = new HashMap<String, String>();
                    map = (Map<String, String>) adapter.getItem(position);
                    arguments.putString("ID", map.get("ID").toString());
                    arguments.putString("ddesc", map.get("ddesc").toString());
                    arguments.putString("ProviderId", map.get("ProviderId").toString());
                    arguments.putString("nameZh", map.get("nameZh").toString());
                    arguments.putString("gxcode", map.get("gxcode").toString());
                    arguments.putString("departureZh", map.get("departureZh").toString());
                    arguments.putString("destinationZh", map.get("destinationZh").toString());

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment frag = new StopListFragment();
                    frag.setArguments(arguments);
                    ft.replace(R.id.realtabcontent, frag);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        listView.setTextFilterEnabled(true);
        searchResults.clear();

        searchInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                    int arg3) {
                ((SimpleAdapter) adapter).getFilter().filter(cs);
            }
        });
    }

    /**
     * Returning false leaves the SearchView to its default handling; search here goes through the
     * EditText watcher instead.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    private void cancelLoadTask() {
        // A cancelled task gets onCancelled instead of onPostExecute, so showBusList does not
        // run; the dialog is closed here, and onStart loads again.
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Passing true interrupts the worker thread, so a blocked network read can end early,
            // and its exception is caught inside the task.
            loadTask.cancel(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a task cancelled by onStop is replaced, because an AsyncTask can run only once. The
        // first onStart after onCreateView finds a task that is running or done and starts
        // nothing.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new BusListTask();
            loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelLoadTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the cancel in case the task is still running here; the status check in
        // cancelLoadTask skips tasks that have already finished.
        cancelLoadTask();
    }

    /**
     * Loads the route list off the UI thread. It creates the shared progressDialog before
     * starting, fills busEntries in the background, and on completion closes the dialog and hands
     * busEntries to showBusList.
     */
    public final class BusListTask extends AsyncTask<Void, Integer, Void> {

        private ArrayList<TaskListener> items = new ArrayList<TaskListener>();

        @Override
        protected void onCancelled() {
            AppConfig.logDebug("onCancelled");
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each run, so cancelLoadTask and onPostExecute always close
            // the one this run opened.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user; only onPostExecute or cancelLoadTask closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return parseBusList();
        }

        private Void parseBusList() {
            String str = "";
            final String nameZhKey = "nameZh";
            final String ddescKey = "ddesc";

            // With no network the list is not touched, but onPostExecute still runs and shows
            // whatever busEntries already holds, which is empty on the first load.
            if (AppConfig.isNetworkAvailable(getActivity())){
                try {
                    str = fetchBusJson();
                    // Percent escapes are decoded and each '+' becomes a space before the text is
                    // parsed as JSON.
                    str = URLDecoder.decode(str, "UTF-8");
                    JSONArray entries = new JSONArray(str);
                    // Cleared only after the text has parsed as an array, so a failed download or
                    // bad JSON keeps the earlier routes. A failure partway through the loop leaves
                    // only the routes read so far.
                    busEntries.clear();
                    for (int i = 0; i < entries.length(); ++i) {
                        JSONObject object = new JSONObject();
                        Map<String, Object> keyValuePairs = new HashMap<String, Object>();
                        object = entries.getJSONObject(i);

                        // getString throws if any of these seven keys is missing, which ends the
                        // loop at that element through the catch below.
                        String id = object.getString("ID");
                        String providerId = object.getString("ProviderId");
                        String nameZh = object.getString("nameZh");
                        String gxcode = object.getString("gxcode");
                        String ddesc = object.getString("ddesc");
                        String departureZh = object.getString("departureZh");
                        String destinationZh = object.getString("destinationZh");

                        nameZh = new String(nameZh.getBytes(), "UTF-8");

//                      車號 6、96 的 ddesc 改以起訖站組成
                        if (id.equals("6") || id.equals("96")) {
                            ddesc = departureZh + "-" + destinationZh;
                        }

//  建立Map
                        if (!id.isEmpty() || id != null) {
                            keyValuePairs.put("ID", id);
                            keyValuePairs.put("ProviderId", providerId);
                            keyValuePairs.put(nameZhKey, nameZh);
                            keyValuePairs.put("gxcode", gxcode);
                            keyValuePairs.put(ddescKey, ddesc);
                            keyValuePairs.put("departureZh", departureZh);
                            keyValuePairs.put("destinationZh", destinationZh);
                        }

                        // Adds one row per array element, in array order; that order becomes the
                        // order of the list rows.
                        busEntries.add(keyValuePairs);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    new StringBuilder("network exception").append(e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // progressDialog is always set by onPreExecute of this run, so it is non-null here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Hands over the same list object, so the adapter shows busEntries directly rather
            // than a copy.
            showBusList(busEntries);
        }
    }
}
