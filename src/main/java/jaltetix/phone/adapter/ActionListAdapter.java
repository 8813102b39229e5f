/*
 * BaseAdapter base whose onAction hook does nothing unless a subclass overrides it.
 */
package jaltetix.phone.adapter;

import android.os.Bundle;
import android.widget.BaseAdapter;

public abstract class ActionListAdapter extends BaseAdapter {
	public void onAction(String actionName, int actionIndex, Bundle bundle) {
	}

}
