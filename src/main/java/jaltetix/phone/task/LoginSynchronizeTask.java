/*
 * Logs a patron in and can remember the credentials on the device. The constructor URL-encodes the
 * id and password into the login URL, and onPreExecute shows a non-cancelable progress dialog. The
 * background login checks the network and parses the reply with ReaderInfoHandler. On a success
 * status it stores the decoded credentials in the UserSession singleton, then writes or deletes
 * the encrypted tmp.data file depending on keepChecked. Problems that are not exceptions are
 * reported as publishProgress codes and shown as dialogs on the UI thread.
 */
package jaltetix.phone.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.model2.ReaderInfoHandler;
import jaltetix.phone.utils.Base64Codec;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.utils.HttpClient2;

public final class LoginSynchronizeTask extends AsyncTask<Void, Integer, Boolean> {
   WeakReference<Context> contextRef;
   private String encodedId;
   private String encodedPw;
   private String loginUrl;
   private List<TaskListener> listeners;
   private ProgressDialog progressDialog;
   private int statusCode;
   /**
    * When true, confirming the login-failed dialog pops the fragment back stack, or switches to
    * the first tab if the stack is empty.
    */
   boolean backStackMode;
   /**
    * Decides whether a successful login saves the credentials to tmp.data or deletes any existing
    * file.
    */
   private boolean keepChecked;
   /**
    * Set to true only when the server reports success. A rejected login also returns true from
    * login, so listeners use this flag to tell the two cases apart.
    */
   public boolean loggedIn = false;
   

   @Override
   protected final Boolean doInBackground(Void... params) {
      return this.login();
   }
   
   @Override
   protected final void onPostExecute(Boolean result) {
      // With no network, login returns true while the status is still 0, which leads to the error
      // toast. A rejected login with a 200 reply still reaches onFinished.
      if (!isCancelled()) {
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }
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
   
   @Override
   protected final void onProgressUpdate(Integer... values) {
      // Code 0 means the network check failed. It shows a disconnect alert with only a confirm
      // button.
      if (values[0] == 0){
         new AlertDialog.Builder(contextRef.get()).setTitle(contextRef.get().getResources().getText(StringRes.common_networkDisconnectTitle).toString())
         .setMessage(contextRef.get().getResources().getText(StringRes.common_networkDisconnectkMsg).toString())
         .setPositiveButton(StringRes.common_confirm, null).show();
         return;
      } 
      
      // Code 1 means the server did not report success. The dialog shows the message held in
      // UserSession if it is non-empty, otherwise the generic login-failed text.
      if (values[0] == 1){
         String messageStr=contextRef.get().getResources().getText(StringRes.login_failed).toString();
         if (!TextUtils.isEmpty(UserSession.getInstance().msg))
            messageStr=UserSession.getInstance().msg;
         new AlertDialog.Builder(contextRef.get()).setTitle(contextRef.get().getResources().getText(StringRes.common_sorry).toString())
         .setMessage(messageStr)
         .setPositiveButton(StringRes.common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (backStackMode){
                    // The cast assumes the context is a FragmentActivity whenever backStackMode is
                    // set.
                    if (((FragmentActivity) contextRef.get()).getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        AppConfig.logDebug("FragmentActivity");
                        ((FragmentActivity) contextRef.get()).getSupportFragmentManager().popBackStack();
                    } else {
                        AppConfig.logDebug("cancel");
                        MainTabActivity.tabHost.setCurrentTab(0);
                    }
                }
            }
        }).show();
      } 
   }

   public LoginSynchronizeTask(Context context, String patronId, String patronPassword, String urlPrefix,boolean backStackMode,boolean ischeck) {
      contextRef = new WeakReference<Context>(context);
      progressDialog = new ProgressDialog(context);
      listeners = new ArrayList<TaskListener>();

      AppConfig.logDebug(urlPrefix);
      // Encoding keeps special characters from breaking the query, for example "a b&c" becomes
      // "a+b%26c", so the ampersand cannot split the parameters.
      String encodedId = URLEncoder.encode(patronId);
      String encodedPw = URLEncoder.encode(patronPassword);
      loginUrl = (urlPrefix + "&id=" + encodedId + "&pw=" + encodedPw);
      this.encodedId = encodedId;
      this.encodedPw = encodedPw;
      this.backStackMode = backStackMode;
      this.keepChecked = ischeck;
   }

   public final void addListener(TaskListener listener) {
      listeners.add(listener);
   }

   @Override
   protected final void onPreExecute() {
      progressDialog.setTitle(StringRes.common_wait);
      progressDialog.setMessage(contextRef.get().getString(StringRes.logining));
      // Not cancelable, so the dialog stays up until onPostExecute or onCancelled dismisses it.
      progressDialog.setCancelable(false);
      progressDialog.show();
   }

   private Boolean login() {
      boolean success;
      

      // Checked in the background. Without a network no request is made and code 0 is published.
      if (AppConfig.isNetworkAvailable(contextRef.get())) {
         HttpClient2 httpClient;
         InputStream stream;
         SAXParserFactory saxParserFactory;
         SAXParser saxParser;
         ReaderInfoHandler readerInfoHandler;
         InputSource inputSource;
         
         try {
            String tmpFileName;
            File tmpFile;
            String encodedPwd;
            FileOutputStream fout;

            httpClient = new HttpClient2();

            stream = httpClient.openStream(contextRef.get(), loginUrl);
            // Stored before parsing, so onPostExecute has the HTTP status even when parsing
            // throws.
            statusCode = httpClient.statusCode;

            saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setNamespaceAware(true);
            saxParser = saxParserFactory.newSAXParser();
            readerInfoHandler = new ReaderInfoHandler();
            inputSource = new InputSource(stream);
            inputSource.setEncoding("UTF-8");

            saxParser.parse(inputSource, readerInfoHandler);

            stream.close();

            AppConfig.logDebug("login status" + readerInfoHandler.status);
            
            // The status comparison ignores case, so "Success" and "SUCCESS" both count.
            if (readerInfoHandler.status.toLowerCase().equals("success")) {
               loggedIn = true;
               AppConfig.logDebug("login status success 1");
               UserSession userSession = UserSession.getInstance();
               // Decoding reverses the constructor's encoding, for example "a+b%26c" back to "a
               // b&c". The fields themselves now hold the raw values.
               encodedId = URLDecoder.decode(encodedId);
               userSession.userId = (encodedId);
               encodedPw = URLDecoder.decode(encodedPw);
               userSession.password = (encodedPw);

               
               AppConfig.logDebug("login status success 2");

               AppConfig.logDebug("login status success 4");
               // If user select keep auth info in file system
               
                  // Try to write pwd to file
                  tmpFileName = contextRef.get().getFilesDir().getAbsolutePath() + "/" + "tmp.data";
    
                  AppConfig.logDebug("isKeepChecked = " + keepChecked);
                  if (keepChecked) {
                     // Keep information in file system
                     try {
                        // The isPwUrlEncode resource decides whether the password is URL-decoded
                        // once more before saving. Either way, the text "id,password" is encrypted
                        // with FileCrypto and Base64-encoded.
                        if(contextRef.get().getString(StringRes.isPwUrlEncode).equals("true"))
                           encodedPwd = new String(Base64Codec.encode(FileCrypto.encrypt((encodedId + "," + URLDecoder.decode(encodedPw)).getBytes())));
                        else
                           encodedPwd = new String(Base64Codec.encode(FileCrypto.encrypt((encodedId + "," + encodedPw).getBytes())));
                        // Write
                        tmpFile = new File(tmpFileName);
                        if (tmpFile.exists()){
                           tmpFile.delete();
                           AppConfig.logDebug("tmpFile delete in LoginSynchronizeTask");
                        }
    
                        // Create file
                        fout = contextRef.get().openFileOutput("tmp.data", Context.MODE_PRIVATE);
                        fout.write(encodedPwd.getBytes());
                        fout.close();
                        AppConfig.logDebug("pwd file written");
                        
    
                        AppConfig.logDebug("tmpFile replace in LoginSynchronizeTask");
    
                     } catch (Exception e) {
                        AppConfig.logDebug(e.toString());
                        AppConfig.logDebug("error @ writing pwd file:" + e.getLocalizedMessage());
                     }
                  } else {
                     // Unchecked means any previously saved credentials are removed.
                     tmpFile = new File(tmpFileName);
                     if (tmpFile.exists()){
                        tmpFile.delete();
                        AppConfig.logDebug("tmpFile delete in LoginSynchronizeTask");
                     }
                  }
                  // End of handling file system
            } else {// End of success
               // For a rejected login the dialog appears through onProgressUpdate, and login still
               // returns true.
               this.publishProgress(1);
            }
         } catch (Exception ex) {
            AppConfig.logDebug("Login Synchronize Task exception..." + ex.getMessage());
            success = false;
            return Boolean.valueOf(success);
         }
      } else {
         publishProgress(0);
      } 
      return Boolean.valueOf(true);
   }

   @Override
   protected final void onCancelled() {
      if (progressDialog != null && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }

      super.onCancelled();
   }
}
