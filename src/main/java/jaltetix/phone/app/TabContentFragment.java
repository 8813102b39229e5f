/*
 * A tab fragment that logs when it is created and returns rootView from onCreateView; rootView
 * starts null and this class never sets it, so the fragment supplies no view.
 */
package jaltetix.phone.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class TabContentFragment extends Fragment{
		private String contentTitle = "";

		private View rootView = null;
		Map<Integer,Object> 	extras = new HashMap<Integer,Object> ();

		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);		
				AppConfig.logDebug("in MainTabContent");			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return rootView;
		}
	}
