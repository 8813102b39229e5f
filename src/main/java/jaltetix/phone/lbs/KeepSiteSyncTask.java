/*
 * Background task that downloads the branch list as XML, parses it with BranchListParser, and
 * hands the result to registered listeners. doSync runs off the main thread and stores the HTTP
 * status, branches and status. onPostExecute then runs on the main thread. It calls onFinished on
 * each listener only when parsing succeeded and the status was 200; otherwise it clears the
 * listeners without calling them. Listeners read branches and status from this task, and must be
 * added before it finishes.
 */
package jaltetix.phone.lbs;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.HttpClient2;

/**
 * 	同步本地端寄存書庫資訊
 *
 */
public final class KeepSiteSyncTask extends AsyncTask<Object, Void, Boolean>
{
	@Override
	protected final Boolean doInBackground(final Object... p)
	{
		return doSync();
	}
	@Override
	protected final void onPostExecute(final Boolean hasData)
	{
		if (!isCancelled())
		{
			if (hasData)
			{
				if (statusCode	==	HttpURLConnection.HTTP_OK)
				{
					for (final TaskListener tl : listeners)
					{
						tl.onFinished();
					}
				}
				else
				{
					listeners.clear();
				}
			}
			else
			{
				listeners.clear();
			}
		}
	}

	/**
	 * constructor should be called from main thread
	 */
	public KeepSiteSyncTask(final Context context)
	{
		// A weak reference, so this task does not keep the context from being garbage collected.
		contextRef	=	new WeakReference<Context>(context);
		listeners	=	new ArrayList<TaskListener>();
		requestUrl	=	AppConfig.dataSource+"LBSInfolModel:KeepsiteInfo";
		AppConfig.logDebug("request="+requestUrl);
	}

	public List<Branch> branches;
	public String status;
	private String requestUrl;
	private int statusCode;
	private WeakReference<Context> contextRef;
	public ArrayList<TaskListener> listeners;

	private Boolean doSync()
	{
		try	{
			final HttpClient2 client	=	new HttpClient2();
			final InputStream inStream = client.openStream(contextRef.get(), requestUrl);

			// The status is recorded before parsing, so a non-200 body is still parsed and doSync
			// may return TRUE. onPostExecute makes the final status check.
			statusCode	=	client.statusCode;
			final SAXParserFactory spf	=	SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			final SAXParser sp	=	spf.newSAXParser();
			//取得解析器
			final BranchListParser handler	=	new BranchListParser();

			//呼叫SAX解譯XML
			final InputSource in =	new InputSource(inStream);
			// Decodes the byte stream as UTF-8.
			in.setEncoding("UTF-8");
			sp.parse(in, handler);
			inStream.close();

			branches	=	handler.branches;
			status	=	handler.status;
			new StringBuilder("branchList size=").append(branches.size());
			return Boolean.TRUE;

		}	catch(final Exception e) 	{
			AppConfig.logDebug("KeepSiteInfoSynchronizeTask exception..."	+	e.toString());
			return Boolean.FALSE;
		}
	}
}
