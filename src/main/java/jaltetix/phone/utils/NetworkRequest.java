/*
 * Sends HTTP requests on background threads and hands the parsed response to a callback. execute
 * builds a JsonRequestTask, registers this object as its listener and starts it; the task's
 * onPostExecute calls onResult here, which forwards to the public callback field. Both nested
 * tasks follow the same path: issue a POST or GET, read the body as UTF-8 text, then turn it into
 * a JSONObject, JSONArray, DOM Document or plain string according to a format argument, storing it
 * in a field that onPostExecute passes on. RequestTask differs in sending its POST parameters as a
 * url-encoded form instead of a JSON body.
 */
package jaltetix.phone.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Sends a network request and returns the data in JSON or XML format.
 */
public final class NetworkRequest implements ResultCallback
{
    /**
     * Receives the result of a finished request.
     */
    public ResultCallback2 callback;

    /**
     * Starts a new task to send a POST/GET request with JSON parameters.
     */
    public final void execute(String link, String method, JSONObject jsonParams)
    {
        // A new task on each call, since an AsyncTask instance can run only once.
        JsonRequestTask task = new JsonRequestTask();
        task.listener = this;

        // Any method other than POST, in any letter case, is sent as GET with the parameters moved
        // into the query string.
        if (method.equalsIgnoreCase("POST"))
        {
            // The JSON object travels as the fourth task argument and becomes the request body;
            // the "JSON" format makes the response parse as a JSONObject.
            task.execute(link, "POST", "JSON", jsonParams);
        }
        else
        {
            String params = "";

            // Example: keys a="1 2" and b="x" yield "?a=1+2&b=x", the first key getting "?" and
            // later ones "&"; values are URL-encoded, keys are appended as they are, and an empty
            // object leaves the link unchanged.
            for (Iterator<String> iter = jsonParams.keys(); iter.hasNext(); )
            {
                String key = iter.next();

                if (params.length() == 0)
                {
                    params += "?";
                }
                else
                {
                    params += "&";
                }

                params += key + "=";

                try
                {
                    // optString turns each value into text, so a nested object or array is sent as
                    // its JSON text, encoded.
                    params += URLEncoder.encode(jsonParams.optString(key), "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }

            link += params;
            // Only three arguments are passed, so the task sends no body.
            task.execute(link, "GET", "JSON");
        }
    }

    @Override
    public final void onResult(Object result)
    {
        // With no callback set the result is dropped; onResult is reached from onPostExecute, so
        // the callback runs on the main thread.
        if (callback != null)
        {
            callback.onResult(result);
        }
    }

    /**
     * Sends a network request with url-encoded form parameters.
     */
    public final class RequestTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Receives the result field in onPostExecute; if left null, the result is discarded.
         */
        public ResultCallback request;

        private String url = "";
        private String method;
        private HashMap<String, String> postParams;

        /**
         * Per-task fields, overwritten by executeRequest, that carry the response from the network
         * step to the parsing step.
         */
        private InputStream responseStream = null;
        private String responseBody = "";
        private String format;

        private Object result = null;

        @Override
        protected final Object doInBackground(Object... params)
        {
            return executeRequest(params);
        }

        /**
         * Passes the result field set during doInBackground rather than the parameter, which is
         * the null that executeRequest returns.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            if (request != null)
            {
                request.onResult(this.result);
            }
        }


        /**
         * Expects url, method ("POST" matched exactly, anything else GET), format and, optionally,
         * a HashMap<String, String> of form fields, in that order. Any exception while sending or
         * parsing leaves result null, so the listener then receives null.
         */
        private String executeRequest(Object... params)
        {
            url = (String)params[0];
            method = (String)params[1];
            format = (String)params[2];

            if (params.length > 3)
            {
                postParams = (HashMap<String, String>)params[3];
            }

            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpRequestBase httpRequestBase;

                if (method.equals("POST"))
                {
                    httpRequestBase = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    if (postParams != null)
                    {
                        Iterator<String> keys = postParams.keySet().iterator();

                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            String value = postParams.get(key);

                            nameValuePairs.add(new BasicNameValuePair(key, value));
                        }
                    }

                    // Form fields become a UTF-8 url-encoded body such as "a=1&b=x"; an absent map
                    // gives an empty body.
                    HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                    ((HttpPost)httpRequestBase).setEntity(httpEntity);
                }
                else
                {
                    httpRequestBase = new HttpGet(url);
                }

                // The response stream is kept in a field so the second try block can read it; a
                // failure here is swallowed, the read below then fails as well, and result stays
                // null.
                HttpResponse response = httpClient.execute(httpRequestBase);
                HttpEntity httpEntity = response.getEntity();
                responseStream = httpEntity.getContent();
            }
            catch (Exception e)
            {
            }

            try
            {
                // readLine drops line terminators and each line is re-appended with "\n", so
                // "\r\n" endings become "\n" and a non-empty body always ends in a newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }

                responseStream.close();
                responseBody = sb.toString();

                // Format names "JSON", "JSONArray" and "XML" match case-sensitively and "text" in
                // any case; any other name leaves result null.
                if (format.equals("JSON"))
                {
                    result = new JSONObject(responseBody);
                }
                else if (format.equals("JSONArray"))
                {
                    result = new JSONArray(responseBody);
                }
                else if (format.equals("XML"))
                {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                    // refuse DOCTYPE declarations so that external entities are never resolved
                    try
                    {
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    }
                    catch (ParserConfigurationException e)
                    {
                        // If the factory does not recognize that feature it throws, and
                        // entity-reference expansion is switched off instead.
                        factory.setExpandEntityReferences(false);
                    }

                    // The XML result is a DOM Document parsed from the buffered text rather than
                    // from the stream.
                    result = factory
                            .newDocumentBuilder()
                            .parse(new InputSource(new StringReader(responseBody)));
                }
                else if (format.equalsIgnoreCase("text"))
                {
                    result = responseBody;
                }
            }
            catch (Exception e)
            {
            }

            return null;
        }
    }

    /**
     * Sends a network request with JSON parameters.
     */
    final class JsonRequestTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Set by execute to the enclosing NetworkRequest, which relays the result to its callback.
         */
        public ResultCallback listener;

        private String url = "";
        private String method;
        private JSONObject jsonBody;

        private InputStream responseStream = null;
        private String responseBody = "";
        private String format;

        private Object result = null;

        @Override
        protected final Object doInBackground(Object... params)
        {
            return executeRequest(params);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            if (listener != null)
            {
                listener.onResult(this.result);
            }
        }

        /**
         * Same argument order as RequestTask, but the optional fourth argument is a JSONObject
         * sent as the POST body; GET requests pass only three.
         */
        private String executeRequest(Object... params)
        {
            url = (String)params[0];
            method = (String)params[1];
            format = (String)params[2];

            if (params.length > 3)
            {
                jsonBody = (JSONObject)params[3];
            }

            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpRequestBase httpRequestBase;

                if (method.equals("POST"))
                {
                    httpRequestBase = new HttpPost(url);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // The JSON text is sent as a UTF-8 string entity with a JSON content type.
                    StringEntity jsonEntity = new StringEntity(jsonBody.toString(), HTTP.UTF_8);

                    if (jsonBody != null)
                    {
                        jsonEntity.setContentType("application/json;charset=UTF-8");
                        jsonEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
                    }

                    ((HttpPost)httpRequestBase).setEntity(jsonEntity);
                }
                else
                {
                    httpRequestBase = new HttpGet(url);
                }

                HttpResponse response = httpClient.execute(httpRequestBase);
                HttpEntity httpEntity = response.getEntity();
                responseStream = httpEntity.getContent();
            }
            catch (Exception e)
            {
            }

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }

                responseStream.close();
                responseBody = sb.toString();

                // Same format dispatch as in RequestTask; execute always asks for "JSON", so its
                // responses become a JSONObject, or null if the body does not parse as one.
                if (format.equals("JSON"))
                {
                    result = new JSONObject(responseBody);
                }
                else if (format.equals("JSONArray"))
                {
                    result = new JSONArray(responseBody);
                }
                else if (format.equals("XML"))
                {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                    // refuse DOCTYPE declarations so that external entities are never resolved
                    try
                    {
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    }
                    catch (ParserConfigurationException e)
                    {
                        factory.setExpandEntityReferences(false);
                    }

                    result = factory
                            .newDocumentBuilder()
                            .parse(new InputSource(new StringReader(responseBody)));
                }
                else if (format.equalsIgnoreCase("text"))
                {
                    result = responseBody;
                }
            }
            catch (Exception e)
            {
            }

            return null;
        }
    }
}
