/*
 * Fragment that fetches real-time bus arrival data for one route id and lists it. onCreate reads
 * the arguments and starts a LoadTask. The task shows a progress dialog, parses the XML from
 * busEstimateTimeUrl plus the id on a background thread through BusDynInfoHandler, and saves the
 * stops to the DAO. On the UI thread it then shows the first direction and wires the toggle button
 * to switch between directions. onStop and onDestroy cancel an unfinished task, and onStart starts
 * a new one only if the last was cancelled.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model2.BusDynInfoHandler;

public final class StopListFragment extends Fragment {

    /** Item的選項 */
    private ListView listView;
    /** 傳入參數 */
    private Bundle arguments;
    /**
     * Created in onCreate and used from the background thread to save the parsed stops.
     */
    KaohsiungBusDao store;
    /** 第一次取得時間資料,要顯示在Page上的資料 */
    List<Map<String, Object>> pageItems = new ArrayList<Map<String, Object>>();
    /** 另一個方向 */
    List<Map<String, Object>> alternateItems = new ArrayList<Map<String, Object>>();
    /** ProgressDialog **/
    private ProgressDialog progressDialog;
    /** rootView **/
    protected View rootView;
    /** background task **/
    AsyncTask<Void, Integer, Void> loadTask;
    /** handlerXml */
    protected BusDynInfoHandler xmlHandler = new BusDynInfoHandler(this.id);
    /** list items data container **/
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /** rid */
    private String id;
    /** ddesc */
    private String description;
    /** providerId */
    private String providerId;
    /** stopName */
    private String stopName;
    /** gxCode */
    private String gxCode;
    /** departureName */
    private String departureName;
    /** destinationName */
    private String destinationName;
    /** busESTimeURl **/
    String baseUrl = AppConfig.busEstimateTimeUrl;
    /**
     * routeId is read from the "Id" argument, which is a different key from the "ID" read into id.
     */
    private String routeId;
    private String name;
    private String goBack;
    private String latitude;
    private String longitude;
    /** Bundle **/
    private Bundle bundle = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here, since every field is read from it.
        Bundle intent = getArguments();
        store = new KaohsiungBusDao(getActivity());
        // 從intent中取出資料
        id = intent.getString("ID");
        description = intent.getString("ddesc");
        providerId = intent.getString("ProviderId");
        stopName = intent.getString("nameZh");
        gxCode = intent.getString("gxcode");
        departureName = intent.getString("departureZh");
        destinationName = intent.getString("destinationZh");
        routeId = intent.getString("Id");
        name = intent.getString("nameZh");
        goBack = intent.getString("GoBack");
        latitude = intent.getString("latitude");
        longitude = intent.getString("longitude");
        // This one-entry list holds the arguments only until loadStops replaces items with the
        // parsed stops.
        Map<String, Object> item = new HashMap<String, Object>();
        if (id != null) {
            item.put("ID", id);
            item.put("ddesc", description);
            item.put("ProviderId", providerId);
            item.put("nameZh", stopName);
            item.put("gxcode", gxCode);
            item.put("ddesc", description);
            item.put("departureZh", departureName);
            item.put("destinationzh", destinationName);
        }
        if (routeId != null) {
            item.put("Id", routeId);
            item.put("nameZh", name);
            item.put("GoBack", goBack);
            item.put("latitude", latitude);
            item.put("longitude", longitude);
        }
        items.add(item);
        this.arguments = intent;
        // background task
        loadTask = new LoadTask();
        // A new task is PENDING, so it always starts here. Its onPostExecute uses rootView, which
        // onCreateView sets.
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 清除所有的子Item
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");
        // Load root view
        rootView = inflater.inflate(
                ResourceIds.LayoutRes.kaohsiungbus_list_view, container, false);
        return rootView;
    }

    /**
     * Runs on the task's background thread. The request URL is baseUrl with the id appended, so id
     * "100" requests baseUrl followed by "100".
     */
    protected void loadStops() {
        try {
            // 讀取動態時間
            List<String> comeTimes = new ArrayList<String>();
            List<String> stopNames = new ArrayList<String>();
            URL url = new URL(baseUrl + id);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            xmlHandler = new BusDynInfoHandler(id);
            reader.setContentHandler(xmlHandler);
            reader.parse(new InputSource(url.openStream()));
            // items, pageItems and alternateItems all come from one handler. goBackOne is shown
            // first and goBackTwo is the other direction.
            items = xmlHandler.stops;
            store.saveEstimateTimes(items);
            pageItems = xmlHandler.goBackOne;
            alternateItems = xmlHandler.goBackTwo;

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Other exceptions are swallowed, so pageItems and alternateItems keep their previous
            // values (empty lists at first) and an empty list is shown.
            new StringBuilder("inputstream exception...").append(e.toString());
        }
    }

    /**
     * A new adapter is made on every call. The arguments Bundle is passed as the adapter's state.
     */
    protected void showList(List<Map<String, Object>> data) {
        listView = (ListView) rootView
                .findViewById(ResourceIds.IdRes2.kaohsiungbus_listitem);
        StopAdapter adapter = new StopAdapter(getActivity(), data, arguments);
        listView.setAdapter(adapter);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, around loadStops in doInBackground.
     */
    public final class LoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user; it closes in onPostExecute or
            // cancelTask.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadStops();
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The toggle listener is attached only after the first load, so the button does
            // nothing before data arrives.
            showList(pageItems);
            final ToggleButton bt = (ToggleButton) rootView.findViewById(ResourceIds.IdRes2.togglebutton);
            bt.setOnClickListener(new View.OnClickListener() {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                @Override
                public void onClick(View view) {
                    // Checked shows the other direction and unchecked shows the first. An empty or
                    // null list also shows a short toast.
                    if (bt.isChecked()) {
                        list = alternateItems;
                    } else {
                        list = pageItems;
                    }
                    showList(list);
                    if (list == null || list.isEmpty()) {
                        Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * A cancelled task runs onCancelled instead of onPostExecute, so neither the list nor the
     * toggle gets set up until onStart loads again.
     */
    private void cancelTask() {
        // Only an unfinished task is cancelled; a finished one is left as it is.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting only a cancelled task means a finished load is not repeated when the fragment
        // starts again, and the first start does not run the task twice.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels an unfinished load, so onStart reloads the data when the fragment
        // returns.
        cancelTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTask();
    }
}
