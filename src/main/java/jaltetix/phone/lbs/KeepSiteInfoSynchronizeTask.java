/*
 * Fetches the information for one keep site from the news-list service, passing ksFlag Y and the
 * site id, and parses the reply with MenuParser into keepSites. onPreExecute shows a dialog, and
 * the network fetch and SAX parsing run in the background. onPostExecute dismisses the dialog,
 * then either notifies the listeners on a 200 reply or clears them and shows an error toast.
 * Listeners go into the package-private list before execute.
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

public final class KeepSiteInfoSynchronizeTask extends AsyncTask<Void, Void, Boolean> {
   private WeakReference<Context> contextRef;
   private int statusCode;
   List<TaskListener> listeners;
   private String url;
   private ProgressDialog progressDialog;
   /**
    * Replaced by the parser's item list after a successful parse. Package code reads it once
    * onFinished fires.
    */
   List<MenuItem2> keepSites;

   public KeepSiteInfoSynchronizeTask(Context context, String keepsiteId) {
      contextRef = new WeakReference<Context>(context);
      listeners = new ArrayList<TaskListener>();
      keepSites = new ArrayList<MenuItem2>();

      url = AppConfig.dataSource
               + "LBSInfolModel:TPLibraryNewsList&parameter=ksFlag:Y&parameter=keepsiteId:"+keepsiteId;

      // Uses the weak reference right away, while the caller still holds a strong reference to the
      // context.
      progressDialog = new ProgressDialog(contextRef.get());
   }

   @Override
   protected final Boolean doInBackground(Void... params) {
      return fetchKeepSites();
   }

   private Boolean fetchKeepSites() {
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
         // Recorded before parsing, so the toast can still report the HTTP status if parsing
         // throws.
         statusCode = httpClient.statusCode;

         saxParserFactory = SAXParserFactory.newInstance();
         saxParserFactory.setNamespaceAware(true);
         saxParser = saxParserFactory.newSAXParser();
         keepSiteHandler = new MenuParser();

         inputSource = new InputSource(stream);
         inputSource.setEncoding("UTF-8");

         saxParser.parse(inputSource, keepSiteHandler);

         stream.close();

         keepSites = keepSiteHandler.items;

         new StringBuilder("branchList size=").append(keepSites.size());
      } catch (Exception ex) {
         AppConfig.logDebug("KeepSiteInfoSynchronizeTask exception..." + ex.toString());
         success = false;
         return Boolean.valueOf(success);
      }

      return Boolean.valueOf(true);
   }

   @Override
   protected final void onPreExecute() {
      // Title and message are applied on the UI thread just before showing, which needs the
      // context to still be reachable through the weak reference.
      progressDialog.setTitle(StringRes.common_wait);
      progressDialog.setMessage(contextRef.get().getString(StringRes.common_processing));

      if (progressDialog != null)
         progressDialog.show();
   }

   @Override
   protected final void onPostExecute(Boolean result) {
      if (progressDialog != null)
         progressDialog.dismiss();

      // false covers every exception; if the stream never opened, the status is still 0.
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
