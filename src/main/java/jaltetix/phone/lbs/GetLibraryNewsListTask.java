/*
 * Downloads the library news list starting at a given date. The constructor builds the URL and a
 * progress dialog, and onPreExecute shows the dialog. The background step fetches the XML and
 * parses it with MenuParser. onPostExecute dismisses the dialog, then notifies listeners on a 200
 * reply or clears them and shows an error toast otherwise. Listeners read the result from the
 * public newsList after onFinished.
 */
package jaltetix.phone.lbs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.HttpClient2;

public final class GetLibraryNewsListTask extends AsyncTask<Void, Void, Boolean> {
   private WeakReference<Context> contextRef;
   /**
    * Public, so callers add listeners to it directly. It is cleared on failure so that no callback
    * fires.
    */
   public List<TaskListener> listeners;
   private int statusCode;
   /**
    * Starts as an empty list and is replaced by the parser's list after a successful parse; on
    * failure it stays empty.
    */
   public List<MenuItem2> newsList;
   private String url;
   private ProgressDialog progressDialog;

   public GetLibraryNewsListTask(Context context, String beginDate) {
      contextRef = new WeakReference<Context>(context);
      listeners = new ArrayList<TaskListener>();
      newsList = new ArrayList<MenuItem2>();
      url = AppConfig.dataSource + "LBSInfolModel:TPLibraryNewsList&parameter=beginDate:"+beginDate;
      
      progressDialog = new ProgressDialog(context);
      // Title and message are set once here, so every run shows the same wait text.
      progressDialog.setTitle(StringRes.common_wait);
      progressDialog.setMessage(context.getString(StringRes.common_processing));
   }

   @Override
   protected final Boolean doInBackground(Void... params) {
      return fetchNews();
   }

   private Boolean fetchNews() {
      HttpClient2 httpClient;
      InputStream stream;
      SAXParserFactory saxParserFactory;
      SAXParser saxParser;
      MenuParser keepSiteHandler;
      InputSource inputSource;
      boolean success;

      try {
         httpClient = new HttpClient2();

         stream = httpClient.openStream(contextRef.get(), url);
         // Recorded before parsing, so a parse failure still leaves the HTTP status for the toast.
         this.statusCode = httpClient.statusCode;

         saxParserFactory = SAXParserFactory.newInstance();
         saxParserFactory.setNamespaceAware(true);
         saxParser = saxParserFactory.newSAXParser();
         keepSiteHandler = new MenuParser();

         inputSource = new InputSource(stream);
         inputSource.setEncoding("UTF-8");

         saxParser.parse(inputSource, keepSiteHandler);

         stream.close();

         // This replaces the list object, so a reference to newsList taken before the task ran
         // still points at the old empty list.
         newsList = keepSiteHandler.items;

         new StringBuilder("branchList size=").append(newsList.size());
      } catch (Exception ex) {
         AppConfig.logDebug("GetLibraryNewsListTask exception..." + ex.toString());
         success = false;
         return Boolean.valueOf(success);
      }

      return Boolean.valueOf(true);
   }

   @Override
   protected final void onPreExecute() {
      if (progressDialog != null)
         progressDialog.show();
   }

   @Override
   protected final void onPostExecute(Boolean result) {
      if (progressDialog != null)
         progressDialog.dismiss();

      // A parsed body that came with a non-200 status is still treated as a failure.
      if (result) {
         if (statusCode == 200) {
            for (TaskListener listener : listeners)
               listener.onFinished();
         } else {
            listeners.clear();
            AppConfig.showErrorToast(statusCode);
         }
      } else {
         listeners.clear();
         AppConfig.showErrorToast(statusCode);
      }
   }
}
