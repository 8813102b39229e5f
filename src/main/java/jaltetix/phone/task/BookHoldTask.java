/*
 * A SyncTask variant whose parser is a BookDetailResult. After the task runs, getHoldInfo returns
 * the holdInfo field that the parser filled.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.model2.BookDetailResult;

public final class BookHoldTask extends SyncTask {
   public BookHoldTask(Context context, UserSession userSession, String url) {
      super(context, userSession, url);
   }

   @Override
   public final void initHandler() {
      handler = new BookDetailResult();
   }
   
   /**
    * The cast relies on initHandler having installed a BookDetailResult as the handler.
    */
   public final String getHoldInfo() {
      return ((BookDetailResult) handler).holdInfo;
   }

}
