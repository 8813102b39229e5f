package jaltetix.phone.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.GuestRequestTask;

/**
 * Application entry point.
 */
public class GipApplication extends Application
{
	/**
	 * This is null until Application.onCreate has run.
	 */
	private static GipApplication instance;
	public String serverUrl;

	public void onCreate() 
	{
		super.onCreate();
		instance = this;
		AppConfig.gcmSenderId = getString(R.string.gcm_sender_id);
  	}
	
	public static GipApplication getInstance() { return instance; }

	/**
	 * Tells the server that the app started; its reply brings the login texts, which
	 * ServiceParamsListener stores.
	 */
	public final void logAPPLogin() {
		GuestRequestTask task = new GuestRequestTask(this, "ReaderInfoModel:AppLogin");
		task.addListener(new ServiceParamsListener(this, task));
		task.execute();
	}

	/**
	 * Asks for the book pick-up notice; ServerUrlListener keeps it in serverUrl.
	 */
	public final void setBookPickup() {
		BookHoldTask task = new BookHoldTask(this, null, "ReaderInfoModel:BookPickup");
		task.addListener(new ServerUrlListener(this, task));
		task.execute();
	}
	
	/**
	 * Returns the stored service parameter for the given key, or the default text when none is stored.
	 */
	public final String getServiceParam(String type) {
		// Values stored by ServiceParamsListener override the resource defaults.
		// "webpac.AppLogin.Message" defaults to "", and any other key returns null.
		SharedPreferences paramPre = getSharedPreferences("paramsOfService", Context.MODE_PRIVATE);
		if ("webpac.AppLogin.idHint".equals(type)) {
			return paramPre.getString("webpac.AppLogin.idHint",getResources().getString(ResourceIds.StringRes.hylib_login_id_hint));
		} else if ("webpac.AppLogin.pwdHint".equals(type)) {
			return paramPre.getString("webpac.AppLogin.pwdHint",getResources().getString(ResourceIds.StringRes.hylib_login_pwd_hint));
		} else if ("webpac.AppLogin.btnLink.Message".equals(type)) {
			return paramPre.getString("webpac.AppLogin.btnLink.Message",getResources().getString(ResourceIds.StringRes.hylib_login_forget));
		} else if ("webpac.AppLogin.btnLink.Url".equals(type)) {
			return paramPre.getString("webpac.AppLogin.btnLink.Url",getResources().getString(ResourceIds.StringRes.website_forget_pw));
		}else if ("webpac.AppLogin.Message".equals(type)) {
			return paramPre.getString("webpac.AppLogin.Message","");
		}
		return null;
	}
}
