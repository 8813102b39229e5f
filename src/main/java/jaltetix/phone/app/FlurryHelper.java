/*
 * Wraps FlurryAgent analytics so events are sent only after init finds a non-empty API key in the
 * resources; page views and events then go out with "VIEW_" and "EVENT_" prefixes, and otherwise
 * every call does nothing.
 */
package jaltetix.phone.app;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public final class FlurryHelper {
		private static boolean enabled = false;
		private static Context appContext;
		private static boolean initialized = false;
		private static String apiKey;

		public static void init(Context context) {
				// Later calls return at once, even if the first call found no key, so analytics
				// stays off for the process.
				if ( initialized ) return;
				initialized = true;
				appContext = context;
				String defaultKey = context.getResources().getString(R.string.flurry_api_key);
				if (defaultKey.length() > 0) {
						apiKey = defaultKey;
						FlurryAgent.setLogEnabled(true);
						FlurryAgent.init(appContext, apiKey);
						enabled = true;
						AppConfig.logDebug("Flurry initialized");
				}
		}

		public static void logPageView(String pageName) {
				if (enabled) FlurryAgent.logEvent("VIEW_" + pageName, true);
		}

		public static void logEvent(String eventName, HashMap<String, String> agrs) {
				if (enabled) FlurryAgent.logEvent("EVENT_" + eventName, agrs);
		}
}
