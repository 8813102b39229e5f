/*
 * A SyncTask variant with no user session whose reply is parsed by StatusXmlParser.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.model2.StatusXmlParser;

public final class SimpleTask extends SyncTask {
   public SimpleTask(Context context, String url) {
      super(context, null, url);
   }

   @Override
   public final void initHandler() {
      handler = new StatusXmlParser();
   }

}
