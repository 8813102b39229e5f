/*
 * Talks to the push server through form-encoded HTTP POSTs with 5-second connect and read
 * timeouts. register saves the device's registration id under "gcmTokenId" in "MyPreferences" and
 * posts it with retries. sendUserId and registerFavoriteNodes read that stored id and send nothing
 * until one has been stored. postToServer builds the request fields shared by register, unregister
 * and sendUserId, and records the outcome with GCMRegistrar.setRegisteredOnServer except on a
 * non-200 status. postFavoriteNodes posts the user's selected notification nodes to a separate URL
 * on a background thread.
 */
package jaltetix.phone.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.model.Section;
import jaltetix.phone.utils.SettingsManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the push server.
 */
final public class ServerUtilities 
{	
	static String TAG = "ServerUtilities";
	/**
	 * Supplies the random part of the first retry delay in register.
	 */
	private static final Random random = new Random();	
 
    /**
     * Each register or sendUserId call replaces this with a new map and passes it to postToServer,
     * which reads its "regId" and "userId" entries.
     */
    private static Map<String, String> postParams;

    /**
     * Sends the stored registration id together with the user id to the server.
     * @param context application's context.
     * @param userId  the user id.
     * @return whether the server accepted the registration.
     */
    public static boolean sendUserId(Context context, String userId) {
        String serverUrl = AppConfig.gcmServerUrl;
        SharedPreferences getPrefs = context.getSharedPreferences("MyPreferences", 0);
        // Reads the id that register stored. An empty value means there is no registration yet,
        // and the method returns false without contacting the server.
        String regid = getPrefs.getString("gcmTokenId", "");

        postParams = new HashMap<String, String>();   
        if (regid.length() > 0) {
        	postParams.put("regId", regid);
        	postParams.put("userId", userId);
        	boolean bIsServerRegistered = false;
        	
        	try {
        		bIsServerRegistered = postToServer(context, serverUrl, postParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return bIsServerRegistered;
        }
        
        return false;
    }
    
    public static void registerFavoriteNodes(final Context context)
    {
    	SharedPreferences getPrefs = context.getSharedPreferences("MyPreferences", 0);
        if (getPrefs == null) return;

        final String deviceToken = getPrefs.getString("gcmTokenId", "");
    	if (deviceToken.length() == 0) return;
    			
        SettingsManager.init(context);
        // Only the first section titled "notification_nodes" is used, and the method returns right
        // after starting its post. Nothing is sent when no such section exists.
        if (SettingsManager.settingItems != null && SettingsManager.settingItems.size() > 0)
        {
            for (int index = 0, count = SettingsManager.settingItems.size(); index < count; index++)
            {
                Section section = SettingsManager.settingItems.get(index);
                if (section.title.equals("notification_nodes"))
                {
                    String nodes = "";
                    // Joins the names of selected items with commas: items A (selected), B (not
                    // selected) and C (selected) give "A,C". With none selected, an empty string
                    // is still posted.
                    for (int j = 0, count2 = section.items.size(); j < count2; j++)
                    {
                    	if (section.items.get(j).selected)
                    	{
                    		if (nodes.length() > 0) nodes += ",";
                    		nodes += section.items.get(j).name;
                    	}
                    }
                    
                    final Map<String, String> params = new HashMap<String, String>();   
                	params.put("deviceToken", deviceToken);
                	params.put("nodes", nodes);

                	final String url = context.getResources().getString(ResourceIds.StringRes.register_favorite_nodes_url);
                	try
                    {
                        // The post runs on a new thread so the caller, including register, does
                        // not wait on the network. Its outcome is not reported back.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {postFavoriteNodes(url, params); }});
                    	thread.start(); return;                    	
                    }
                    catch (NumberFormatException ex) { return; }
                }
            }
        }
    }
    
    /**
     * Register this account/device pair within the server.
     *
     * @return whether the registration succeeded or not.
     */
    public static boolean register(final Context context, final String regId) 
    {
    	new StringBuilder("registering device (regId = ").append(regId).append(")");
        String serverUrl = AppConfig.gcmServerUrl;

        SharedPreferences getPrefs = context.getSharedPreferences("MyPreferences", 0);

        SharedPreferences.Editor editor = getPrefs.edit();
        editor.putString("gcmTokenId", regId);
    	editor.commit();

        postParams = new HashMap<String, String>();       
        new StringBuilder().append(regId);
    	postParams.put("regId", regId);
        AppConfig.gcmRegistrationId = regId;
   
        // The first delay is a random value from 2000 to 2999 ms and doubles after each failed
        // attempt, for example 2500, 5000, 10000 and 20000 ms. No sleep follows the fifth attempt.
        long backoff = random.nextInt(1000) + 2000;

        for (int i = 1; i <= 5; i++) 
        {
        	new StringBuilder("Attempt #").append(i).append(" to register");
            try 
            {
				// Any attempt that returns without an IOException ends the method with its result,
				// true or false. Only an IOException leads to a retry.
				Boolean bRet = postToServer(context, serverUrl, postParams);
				String msg = context.getString(ResourceIds.StringRes.server_registered);
                return bRet;
            } 
            catch (IOException e) 
            {
            	if(i == 5) break;
                // retry on any error
                try {
                	new StringBuilder("Sleeping for ").append(backoff).append(" ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Restores the interrupt status before giving up, so callers can still see
                    // that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }       
        
        String message = context.getString(ResourceIds.StringRes.server_register_error, 5);

        // Reached only after all five attempts threw. The favorite-node post then uses the id
        // already saved above.
        registerFavoriteNodes(context);
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) 
    {
    	new StringBuilder("unregistering device (regId = ").append(regId).append(")");
        // Posts to the registration URL with "/unregister" appended. Only the "regId" entry is
        // set, so userId is sent empty.
        final String serverUrl = AppConfig.gcmServerUrl + "/unregister";

        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        
        try {
            postToServer(context, serverUrl, params);
            // Runs whenever postToServer returns, whether it reports true or false, so the local
            // flag is cleared even if the server declined.
            GCMRegistrar.setRegisteredOnServer(context, false);
            final String msg = context.getString(ResourceIds.StringRes.server_unregistered);
        } catch (IOException e) {
            String message = context.getString(ResourceIds.StringRes.server_unregister_error, e.getMessage());
        }
    }

    /**
     * Issue a POST request with the favorite nodes to the server.
     *
     * @param url POST address.
     * @param params request parameters.
     */
    public static void postFavoriteNodes(String url, final Map<String, String> params) 
    {
    	URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
        }
                
        HttpPost httpPost = new HttpPost(url);           
        HttpParams httpParameters = new BasicHttpParams();
        
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);                            
        HttpResponse response;
        try 
        {	
        	List<NameValuePair> lParams = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> param : params.entrySet())
            {
            	// The comma-joined "nodes" value is split into one repeated "nodes[]" field per
            	// name, so "A,C" becomes nodes[]=A and nodes[]=C. An empty value still yields one
            	// empty nodes[] field.
            	if (param.getKey().equals("nodes"))
            	{
            		String[] nodes = param.getValue().split(",");
            		for(int index = 0; index < nodes.length; index++)
            		{
            			lParams.add(new BasicNameValuePair("nodes[]", nodes[index]));
            		}
            		continue;
            	}
            	                            	
            	// Other entries, such as deviceToken, are sent under their own names.
            	lParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            
            httpPost.setEntity(new UrlEncodedFormEntity(lParams, "UTF-8"));
            // Network and timeout errors end in the catch below and are not reported to the
            // caller.
            response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	String resultStr = EntityUtils.toString(response.getEntity());                                
	        }            
        } 
        catch (IOException e) 
        { 
        	new StringBuilder("error occured when register favorite nodes:").append(e.getLocalizedMessage());
        }
    }
    
    /**
     * Issue a POST request to the server.
     *
     * @param url POST address.
     * @param params request parameters.
     * 
     * @throws IOException declared for callers; errors are reported as false.
     */
    private static Boolean postToServer(Context ctx, String url, Map<String, String> params) throws IOException 
    {
    	URL urlObj;
        try {
            // A malformed URL is rethrown as IllegalArgumentException before the try block, so it
            // leaves this method and passes any caller's IOException handler.
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) 
        {
            Entry<String, String> param = iterator.next();
            if (param.getKey().equals("regId")) {
            bodyBuilder.append("token").append('=').append(param.getValue());
            }
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }                 
        }
        String body = bodyBuilder.toString();
                
        new StringBuilder("Posting '").append(body).append("' to ").append(urlObj);
        HttpPost httpPost = new HttpPost(url);           
        HttpParams httpParameters = new BasicHttpParams();
        
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);                            
        HttpResponse response;
        List<NameValuePair> lParams = new ArrayList<NameValuePair>();
        
        // A missing userId is sent as an empty value, so register and unregister post the same
        // fields as sendUserId, with userId left blank.
        String uId = params.get("userId");
        if (uId != null)
        	lParams.add(new BasicNameValuePair("userId", uId));
        else
        	lParams.add(new BasicNameValuePair("userId", ""));
        
        // The server also receives fixed OS and app_id values, the AppId string resource, and the
        // registration id twice, as deviceToken and as token.
        lParams.add(new BasicNameValuePair("OS", "Android"));
        lParams.add(new BasicNameValuePair("app_id", "1"));
        lParams.add(new BasicNameValuePair("AppId", ctx.getString(ResourceIds.StringRes.gcm_application_id)));
        lParams.add(new BasicNameValuePair("deviceToken", params.get("regId")));
        lParams.add(new BasicNameValuePair("token", params.get("regId")));
        try 
        {	
            // The request body is the UTF-8 form encoding of lParams.
            httpPost.setEntity(new UrlEncodedFormEntity(lParams, "UTF-8"));
            response = client.execute(httpPost);
        	int status = response.getStatusLine().getStatusCode();
        	
        	// Success needs a 200 whose body is exactly "OK" or contains "success":"YES" with
        	// those quotes. A non-200 status returns false without the setRegisteredOnServer call
        	// the other failures make.
        	if (status == HttpStatus.SC_OK) {
	        	String resultStr = EntityUtils.toString(response.getEntity());        	
				if (resultStr.equals("OK"))
	        	{
	        		GCMRegistrar.setRegisteredOnServer(ctx, true); return true;
	        	}

				// A JSON reply matches only with no spaces around the colon: {"success":"YES"}
				// passes while {"success": "YES"} does not.
				int idx = resultStr.indexOf("\"success\":\"YES\"");
	        	if (idx >= 0)
	        	{
	        		GCMRegistrar.setRegisteredOnServer(ctx, true); return true;
	        	}
	        	
	        	// A 200 with any other body marks the device as not registered and falls through
	        	// to return false.
	        	GCMRegistrar.setRegisteredOnServer(ctx, false);
	        }
            else   	
        	{
            	return false;
        	}            
        } 
        catch (ClientProtocolException e) 
        {
            GCMRegistrar.setRegisteredOnServer(ctx,  false);
        	return false; 
        }        
        catch (IOException e) 
        {
	        GCMRegistrar.setRegisteredOnServer(ctx, false);
	        return false; 
        }
        catch (Exception e) 
        {
            // Any other exception, such as a runtime error while reading the body, also clears the
            // flag and reports false.
            GCMRegistrar.setRegisteredOnServer(ctx, false);
            e.printStackTrace();
            return false; 
        }
				
        return false;
    }
}
