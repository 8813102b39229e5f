/*
 * Fetches the library branch list from a fixed data-source query and parses it with MenuParser
 * into the public branches list. A progress dialog is shown before the background work and
 * dismissed afterward. Listeners registered through addListener are called on success, meaning the
 * parse completed and the status was 200. On failure they are cleared and an error toast shows the
 * status. The context passed to the constructor is used immediately to build the dialog.
 */
package jaltetix.phone.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.lbs.MenuItem2;
import jaltetix.phone.lbs.MenuParser;
import jaltetix.phone.utils.HttpClient2;

/**
 * Loads the library branch list.
 * 
 */
public final class LibraryBranchTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Only the dialog and onPreExecute's string lookup use the context, after the constructor
	 * dereferences it once.
	 */
	private WeakReference<Context> contextRef;
	private String url;
	public List<MenuItem2> branches;
	private List<TaskListener> listeners;
	private int status;
	private ProgressDialog progressDialog;

	public LibraryBranchTask(Context context) {
		contextRef = new WeakReference<Context>(context);
		// The query string carries fixed id and pw parameters rather than the signed-in user's
		// credentials.
		this.url = AppConfig.dataSource
				+ "ReaderInfoModel:GIPNewsLP&id=cctest&pw=PASSWORD_PLACEHOLDER";
		listeners = new ArrayList<TaskListener>();
		// It starts empty, so readers see an empty list until a successful parse replaces it.
		branches = new ArrayList<MenuItem2>();
		progressDialog = new ProgressDialog(contextRef.get());
	}

	public final void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	@Override
	protected final void onPreExecute() {
		// The title is given as a string resource id, while the message is resolved to text
		// through the context.
		progressDialog.setTitle(ResourceIds.StringRes.common_wait);
		progressDialog.setMessage(contextRef.get().getString(
				ResourceIds.StringRes.common_processing));
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected final Boolean doInBackground(Void... arg0) {
		return loadBranches();
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Listeners fire only when the parse completed and the HTTP status was 200. A parsed
		// non-200 reply still clears them and shows a toast with that code.
		if (result) {
			if (status == 200) {
				for (TaskListener listener : listeners) {
					listener.onFinished();
				}
			} else {
				listeners.clear();
				AppConfig.showErrorToast(status);
			}
		} else {
			listeners.clear();
			AppConfig.showErrorToast(status);
		}
	}

	private Boolean loadBranches() {
		try {
			HttpClient2 httpClient = new HttpClient2();
			InputStream resStream = httpClient.openStream(
					contextRef.get(), url);
			// The status is captured before parsing, so a parse exception still leaves the real
			// HTTP code for the error toast.
			status = httpClient.statusCode;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			MenuParser handler = new MenuParser();
			InputSource inputSrc = new InputSource(resStream);
			inputSrc.setEncoding("UTF-8");
			sp.parse(inputSrc, handler);
			resStream.close();
			// The list is replaced wholesale by the parser's items, not merged with earlier
			// contents.
			branches = handler.items;
		} catch (Exception e) {
			AppConfig.logDebug("GetNQULibraryNewsListTask exception..."
					+ e.toString());
			// Any network or parse exception ends the task with false; the stream is not closed on
			// this path.
			return false;
		}
		return true;
	}
}
