/*
 * Base for the XML request tasks: it builds the request URL from the data source, an action and
 * optional user credentials. It then fetches the URL in the background and streams the body
 * through the subclass's SAX handler. Subclasses supply the handler in initHandler, which the
 * constructor calls, and callers read it back through getHandler after onFinished. The
 * MainTabActivity progress indicator is turned on when the task is created and started, and turned
 * off when the network is missing or the result arrives. Listeners are notified only when the
 * request succeeded and returned status 200.
 */
package jaltetix.phone.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebSettings;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.utils.HttpClient2;

import java.io.InputStream;
import java.net.URLEncoder;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The base task for each specific tasks, such as {@link AccountUrlTask}
 * and {@link AccountTask}.
 * 
 */
public abstract class SyncTask extends AsyncTask<Void, Integer, Boolean> {

	protected int responseCode;
	/**
	 * True only once a response has been fully parsed; it stays false when offline or when a
	 * request fails before parsing ends.
	 */
	protected boolean succeeded = false;
	/**
	 * Lets subclasses or callers suppress the error toast while listeners are still cleared on
	 * failure.
	 */
	protected boolean showErrors = true;
	private ArrayList<TaskListener> listeners;
	protected String requestUrl;
	protected String requestPath;
	protected DefaultHandler handler;

	private WeakReference<Context> contextRef;

	@Override
	protected Boolean doInBackground(Void... params) {
		return executeRequest();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		handleProgress(values);
	}

	public SyncTask(Context context, UserSession user, String action) {
		this.contextRef = new WeakReference<Context>(context);
		listeners = new ArrayList<TaskListener>();
		if (user != null && user.userId != null) {
			// Credentials are appended only when a user with a non-null id is given, giving the
			// form action&id=<encoded id>&pw=<encoded password>.
			this.requestUrl = AppConfig.dataSource + action + "&id=" + URLEncoder.encode(user.userId)
					+ "&pw=" + URLEncoder.encode(user.password);
		} else
			this.requestUrl = AppConfig.dataSource + action;
		// Runs inside the base constructor, before any subclass field initializers or constructor
		// body, so handlers must not rely on subclass state.
		initHandler();
		AppConfig.logDebug("action=" + action);
		// the password is masked so it does not reach the log
		int pwIndex = this.requestUrl.indexOf("&pw=");
		AppConfig.logDebug("request=" + (pwIndex < 0 ? this.requestUrl
				: this.requestUrl.substring(0, pwIndex) + "&pw=***"));
		if (this.contextRef.get() instanceof MainTabActivity) {
			MainTabActivity.setProgressVisible(true);
		}
	}

	public final void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	public final void setRequestUrl(String url) {
		this.requestUrl = url;
	}

	@Override
	protected void onPreExecute() {
		if (this.contextRef.get() instanceof MainTabActivity) {
			MainTabActivity.setProgressVisible(true);
		}
	}

	protected Boolean executeRequest() {
		// A subclass that keeps the default flow must set handler in initHandler, or the
		// background work throws.
		if (handler == null)
			throw new NullPointerException("handler is null in HylibSynchronizeTask");

		// Offline is not treated as failure: it posts progress 0 and returns true with
		// responseCode left at 0.
		if (AppConfig.isNetworkAvailable(this.contextRef.get())) {
			try {
				HttpClient2 httpClient = new HttpClient2();
				httpClient.timeoutMillis = 30000;
				httpClient.addHeader("User-Agent", getUserAgent());
				InputStream resStream = httpClient.openStream(this.contextRef.get(),
						requestUrl);
				// The status is recorded before parsing, so a non-200 error body is still parsed,
				// and handleResult later blocks the listeners.
				responseCode = httpClient.statusCode;
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				InputSource inputSrc = new InputSource(resStream);
				inputSrc.setEncoding("UTF-8");
				sp.parse(inputSrc, handler);
				this.succeeded = true;
				resStream.close();
			} catch (Exception e) {
				AppConfig.logDebug("HylibSynchronizeTask exception..."
						+ e.getMessage());
				return false;
			}
		} else {
			publishProgress(0);
		}

		return true;
	}

	/**
	 * Handle progress.
	 * 
	 * @param values
	 */
	protected void handleProgress(Integer... values) {
		// Value 0 is the offline signal from executeRequest; it shows the disconnect toast and
		// hides the progress indicator.
		if (values[0] == 0) {
			AppConfig.showToastMessage(this.contextRef.get()
					.getResources()
					.getText(ResourceIds.StringRes.common_networkDisconnectkMsg)
					.toString());
			if (this.contextRef.get() instanceof MainTabActivity) {
				MainTabActivity.setProgressVisible(false);
			}
		}
	}

	/**
	 * Handle result.
	 * 
	 * @param result
	 */
	protected void handleResult(Boolean result) {
		// The indicator is hidden before the cancellation check, so it is cleared on every result
		// path.
		if (this.contextRef.get() instanceof MainTabActivity) {
			MainTabActivity.setProgressVisible(false);
		}

		if (isCancelled()) {
			return;
		}

		// Listeners run only for a true result with status 200. Every other case clears them, so
		// none of them hears about this run.
		if (result) {
			if (responseCode == 200) {
				for (TaskListener listener : listeners) {
					listener.onFinished();
				}
			} else {
				listeners.clear();
				if (showErrors) {
					AppConfig.showErrorToast(responseCode);
				}
			}
		} else {
			listeners.clear();
			if (showErrors) {
				AppConfig.showErrorToast(responseCode);
			}
		}
	}

	/**
	 * Returns true if the response has been read and parsed; otherwise,
	 * returns false.
	 * 
	 * @return True if the response has been read and parsed.
	 */
	public final boolean isSucceeded() {
		return succeeded;
	}

	public final DefaultHandler getHandler() {
		return handler;
	}

	public abstract void initHandler();

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Builds a User-Agent from the WebView default (API 17 and up) or the http.agent system
	 * property.
	 */
	protected final String getUserAgent() {
		String defaultUserAgent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				defaultUserAgent = WebSettings
						.getDefaultUserAgent(this.contextRef.get());
			} catch (Exception e) {
			}
		}

		if (defaultUserAgent == null) {
			defaultUserAgent = System.getProperty("http.agent");
		}

		StringBuffer userAgent = new StringBuffer();
		int length = defaultUserAgent.length();
		for (int i = 0; i < length; i++) {
			char c = defaultUserAgent.charAt(i);
			if (c > 0x1f && c < 0x7f) {
				userAgent.append(c);
			} else {
				userAgent.append(String.format("\\u%04x", (int) c));
			}
		}
		return userAgent.toString();
	}
}
