/*
 * Shows the logged-in reader's absence records as a list. onCreate reads the login flag and title
 * from the arguments. onCreateView inflates the layout, sets the tab title and starts LoadTask,
 * either at once or from the login dialog's success callback. LoadTask fetches and SAX-parses the
 * XML off the UI thread into RowListHandler rows, and onPostExecute binds them to the ListView
 * with a SimpleAdapter.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.model2.RowListHandler;
import jaltetix.phone.utils.HttpClient2;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The logged-in reader's absences: absenceClassUrl plus the user id answers with row elements
 * (semaster, classsName, date_and_section), one list row each. Login is asked for first when
 * needLogin is "true" and nobody is logged in.
 */
public final class AbsenceFragment extends Fragment {
    private View rootView;
    private String needLogin, title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null; a fragment created without arguments fails here with
        // NullPointerException.
        needLogin = getArguments().getString(AppConfig.needLoginAttr);
        title = getArguments().getString(AppConfig.textAttr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.absence_class, container, false);
        MainTabActivity.setTitleText(title);
        // Login is asked for only when the flag is exactly "true"; otherwise the load starts even
        // with no user, and the URL then gets no id part.
        if ("true".equals(needLogin) && UserSession.getInstance().userId == null) {
            AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    // The user id is read when the callback runs, after login has filled in the
                    // session.
                    new LoadTask().execute(UserSession.getInstance().userId);
                }
            }, false);
        } else {
            new LoadTask().execute(UserSession.getInstance().userId);
        }
        return rootView;
    }

    private final class LoadTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        @Override
        protected List<Map<String, String>> doInBackground(String... userId) {
            RowListHandler handler = new RowListHandler();
            try {
                InputStream in = new HttpClient2().openStream(getActivity(), AppConfig.absenceClassUrl + (userId[0] == null ? "" : userId[0]));
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(new InputSource(in), handler);
                in.close();
            } catch (Exception e) {
                AppConfig.logDebug("absence list: " + e);
            }
            return handler.rows;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> rows) {
            // Binding is skipped when the fragment was detached while the task ran, since the
            // adapter needs an activity context.
            if (getActivity() == null) return;
            ListView listView = (ListView) rootView.findViewById(R.id.absence_class_listview);
            // The from and to arrays pair by index, so each row's semaster, classsName and
            // date_and_section values go to the view with the matching id.
            listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.absenceclass_simpleadapter,
                    new String[] { "semaster", "classsName", "date_and_section" },
                    new int[] { R.id.semaster, R.id.classsName, R.id.date_and_section }));
        }
    }
}
