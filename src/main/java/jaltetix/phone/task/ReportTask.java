/*
 * Sends a usage statistic for one reader and function. reportStatistic builds the request URL, and
 * AppReportHandler parses the reply. The overrides send the result only to handleResult and ignore
 * progress, so the user gets no listener or UI feedback.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.model2.AppReportHandler;

public final class ReportTask extends SyncTask {
   private Context context;

   @Override
   protected final void onPostExecute(Boolean result) {
      // The result goes only to handleResult, which just reads the parsed value when the task
      // succeeded.
      handleResult(result);
   }

   public ReportTask(Context context) {
      super(context, null, null);
      this.context=context;
   }

   /**
    * Only sets the URL; nothing is sent until the task is executed. For reader R1 and function 5,
    * "id=R1&function=5" is appended to the statistics_api text, so that text has to supply the
    * separator before it.
    */
   public final void reportStatistic(String readerCode, String functionId) {
      String requestUrl = context.getString(StringRes.statistics_api) + "id=" + readerCode
                  + "&function=" + functionId;
      
      this.setRequestUrl(requestUrl);
      new StringBuilder("readerCode:").append(readerCode).append(",functionId:").append(functionId);
   }

   @Override
   public final void initHandler() {
      handler = new AppReportHandler();
   }

   @Override
   protected final void handleResult(Boolean result) {
      if(result){
         new StringBuilder("appreport result=").append(((AppReportHandler)handler).result);
      } 
   }

   @Override
   protected final void handleProgress(Integer... values) {
      // do nothing
   }

   @Override
   protected final void onProgressUpdate(Integer... values) {
      // do nothing
   }

}
