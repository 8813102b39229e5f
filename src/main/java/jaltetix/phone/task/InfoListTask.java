/*
 * A SyncTask variant that parses the reply with a RowListHandler. The request URL and user session
 * come from the constructor.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.model2.RowListHandler;

public final class InfoListTask extends SyncTask {
   public InfoListTask(Context context, UserSession userSession, String url) {
     super(context, userSession, url);
  }

   @Override
   public final void initHandler() {
      handler = new RowListHandler();
   }
}
