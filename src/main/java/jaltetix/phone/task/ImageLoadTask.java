/*
 * Downloads one image on a background thread, retrying up to three times, and decodes it into the
 * public bitmap field. On the UI thread, onPostExecute notifies every registered listener only
 * when a bitmap was decoded and the HTTP status was 200. In every other case it clears the
 * listeners and shows an error toast. Callers add TaskListeners to the public list before
 * executing and read bitmap in onFinished.
 */
package jaltetix.phone.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.utils.HttpClient2;

public final class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {

	public List<TaskListener> listeners;
	public File cacheFile;
	private String url;
	private WeakReference<Context> contextRef;
	private int responseCode;
	public Bitmap bitmap;

	@Override
	protected final Boolean doInBackground(Void... params) {
		return loadImage();
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		// A cancelled task neither notifies listeners nor shows a toast.
		if (!isCancelled()) {
			if (result) {
				if (responseCode == 200) {
					for (TaskListener listener : listeners) {
						listener.onFinished();
					}
				} else {
					// On failure the listeners are dropped, so none of them is ever told about
					// this run.
					listeners.clear();
					AppConfig.showErrorToast(responseCode);
				}
			} else {
				listeners.clear();
				AppConfig.showErrorToast(responseCode);
			}
		}
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onProgressUpdate(Void... values) {
	}

	public ImageLoadTask(Context context, String url) {
		// The context is held weakly so a running download does not keep an activity alive.
		this.contextRef = new WeakReference<Context>(context);
		listeners = new ArrayList<TaskListener>();
		this.url = url;
		AppConfig.logDebug("url=" + url);
	}

	private Boolean loadImage() {
		// A null URL or no network skips the download; bitmap stays null, so the task reports
		// false and the toast gets the untouched status 0.
		if (this.url != null) {
			if (!AppConfig.isNetworkAvailable(this.contextRef.get())) {

			} else {
				// The loop stops as soon as a bitmap decodes. An exception or an undecodable body
				// leads to the next try, up to 3 attempts in all.
				for (int i = 0; i < 3 && bitmap == null; i++) {
					AppConfig.logDebug("get image..." + i);
					InputStream is = null;
					try {
						HttpClient2 httpClient = new HttpClient2();
						is = httpClient.openStream(
								this.contextRef.get(), this.url);
						// The status is overwritten on each attempt, so the toast reports the
						// status of the last try.
						responseCode = httpClient.statusCode;
						this.bitmap = BitmapFactory.decodeStream(is);
					} catch (Exception e) {
						AppConfig.logDebug("LoadImgSynchronizeTask exception..."
								+ e.toString());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception ignored) {
							}
						}
					}
				}
			}
		}
		return this.bitmap != null;
	}
}
