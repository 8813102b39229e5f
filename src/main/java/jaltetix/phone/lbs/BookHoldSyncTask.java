/*
 * Looks up which branches hold a given book. The constructor builds the request URL from the book
 * id, and adds the session's id and password when someone is logged in. The background step
 * fetches the XML reply, collects every keepsiteId value and resolves each one to a Branch through
 * the local KeepSiteDatabase. The UI-thread step notifies listeners only if the fetch succeeded
 * and the server answered 200; otherwise it drops the listeners and shows an error toast for the
 * status code. Listeners have to be added before execute so they are present when onPostExecute
 * runs.
 */
package jaltetix.phone.lbs;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URLEncoder;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.HttpClient2;

public final class BookHoldSyncTask extends AsyncTask<Void, Void, Boolean> {
   /**
    * Held weakly so a running task does not keep the caller's context alive; get() can return null
    * once that context has been collected.
    */
   private WeakReference<Context> contextRef;
   private ArrayList<TaskListener> listeners;
   /**
    * Assigned only after openStream returns, so it stays 0 when opening the stream throws, and 0
    * is what the error toast then receives.
    */
   private int statusCode;

   private String url;

   /**
    * Filled in response order. Ids with no local match are skipped, so this can be shorter than
    * the id list. Package code reads it after onFinished.
    */
   List<Branch> branches;

   public BookHoldSyncTask(Context context, String bid) {
      contextRef = new WeakReference<Context>(context);
      listeners = new ArrayList<TaskListener>();

      branches = new ArrayList<Branch>();

      UserSession userSession = UserSession.getInstance();
      // Anonymous requests send only the book id. With a logged-in user, the id and password are
      // URL-encoded and sent as query parameters.
      if (userSession == null || userSession.userId == null)
         url = AppConfig.dataSource+"BookSearchModel:GetAtLibHoldByBid&parameter=id:"+bid ;
      else
         url = AppConfig.dataSource+"BookSearchModel:GetAtLibHoldByBid&id="+URLEncoder.encode(userSession.userId)
                            +"&pw="+URLEncoder.encode(userSession.password)+"&parameter=id:"+bid ;
      new StringBuilder("GetAtLibHoldByBidSyncTask request = ").append(url);
   }

   public final void addListener(TaskListener listener) {
      listeners.add(listener);
   }

   @Override
   protected final Boolean doInBackground(Void... params) {
      return fetchBranches();
   }

   private Boolean fetchBranches() {
      HttpClient2 httpClient;
      InputStream stream;
      SAXParserFactory saxParserFactory;
      SAXParser saxParser;
      KeepSiteIdHandler keepSiteIdHandler;
      InputSource inputSource;
      boolean success;

      try {
         httpClient = new HttpClient2();

         stream = httpClient.openStream(contextRef.get(), url);
         
         statusCode = httpClient.statusCode;

         saxParserFactory = SAXParserFactory.newInstance();
         saxParserFactory.setNamespaceAware(true);
         saxParser = saxParserFactory.newSAXParser();
         keepSiteIdHandler = new KeepSiteIdHandler();

         inputSource = new InputSource(stream);
         inputSource.setEncoding("UTF-8");

         saxParser.parse(inputSource, keepSiteIdHandler);
         stream.close();

         List<String> ids = keepSiteIdHandler.ids;
         Branch branch;
         // The handler creates its id list in its constructor, so this check only guards against a
         // replaced list.
         if(ids!=null){
            for (int i = 0; i < ids.size(); i++) {
               // A new KeepSiteDatabase is created for each id. A null result means the id has no
               // local branch record.
               branch = new KeepSiteDatabase(contextRef.get()).findByKeepSiteId(ids.get(i));
               if (branch != null)
                  branches.add(branch);
            }
         }
         new StringBuilder("GetAtLibHoldByBidSyncTask branchList size=").append(branches.size());
      } catch (Exception ex) {
         AppConfig.logDebug("GetAtLibHoldByBidSyncTask exception..." + ex.toString());
         success = false;
         return Boolean.valueOf(success);
      }
      return Boolean.valueOf(true);
   }

   @Override
   protected final void onPostExecute(Boolean result) {
      // A cancelled task skips both the listener callbacks and the error toast.
      if (!isCancelled()) {
         if (result) {
            if (statusCode == 200) {
               for (TaskListener listener : this.listeners)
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
}
