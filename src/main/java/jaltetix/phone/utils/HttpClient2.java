/*
 * Performs one blocking HTTP call per openStream. Each call builds a new OkHttpClient using
 * timeoutMillis for connect and read, and either trusts only the certificates in a raw resource or
 * pins the target host to hashes from a string array. It then adds the stored headers, sends the
 * first post string if one is given, records statusCode and contentLength, and returns the
 * response body stream. Headers added with addHeader persist across calls on the same instance.
 * The caller owns the returned stream and should close it to release the connection.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;

final public class HttpClient2 {
    /**
     * 200000 ms is 200 seconds, used for both connect and read timeouts.
     */
    public int timeoutMillis = 200000;
    /**
     * Set only after a response arrives; if execute throws, the previous value remains.
     */
    public int statusCode;

    private Map<String, String> headers = new HashMap<String, String>();
    private String httpMethod;
    /**
     * Sent as the Content-type header and also used as the body media type.
     */
    private String contentType = "text/xml";
    private String contentLength;
    private SSLSocketFactory socketFactory;
    private X509TrustManager trustManager;
    private Context context;

    /**
     * Open a network stream to get the content for a given URL.
     */
    public InputStream openStream(Context context, String url, String... postData)
            throws IOException {
        // The context is kept for resource lookups during this call and any later one.
        this.context = context;
        return openStreamInternal(url, postData);
    }

    private InputStream openStreamInternal(String url, String... postData) throws IOException {
        // Create HTTP client -- 創建客戶端物件
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        clientBuilder.followRedirects(true);

        // Custom certificates take priority, and pinning applies only when they are off. When both
        // are off, OkHttp's default trust is used.
        if(AppConfig.enableCustomCertificates){
            initSsl();
            clientBuilder.sslSocketFactory(socketFactory, trustManager);
        }else if(context.getResources().getBoolean(R.bool.enableMultiCertificates)){
            String[] host_sha1_array = context.getResources().getStringArray(R.array.ca_hash_array);
            String host = Uri.parse(url).getHost();
            CertificatePinner.Builder cpClient = new CertificatePinner.Builder();
            for(int index = 0; index < host_sha1_array.length; index++){
                // Every hash in the array is pinned to the URL's host; OkHttp accepts the chain if
                // any one pin matches.
                cpClient.add(host, host_sha1_array[index]);
            }
            CertificatePinner certificatePinner = cpClient.build();
            clientBuilder.certificatePinner(certificatePinner);
        }

        // Build the request
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // A header from addHeader with the same name replaces this one, because
        // Request.Builder.header overwrites earlier values.
        builder.header("Content-type", contentType);
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                builder.header(key, headers.get(key));
            }
        }
        Request request;
        // Without post data, the builder's default GET is used. With post data and no method set,
        // POST is stored in httpMethod, so later calls on this instance keep it. Only postData[0]
        // becomes the body; further strings are ignored.
        if (!"GET".equals(httpMethod)  && postData.length != 0) {
            RequestBody body;
            if (httpMethod == null) httpMethod = "POST"; // Default using POST
            body = RequestBody.create(MediaType.parse(contentType), postData[0]);
            builder.method(httpMethod, body);
            request = builder.build();
        }else{
            request = builder.build();
        }


        // execute blocks until the response headers arrive, so this must not run on the Android
        // main thread.
        Response response = clientBuilder.build().newCall(request).execute();
        this.statusCode = response.code();
        this.contentLength = response.header("Content-Length");

        return response.body().byteStream();
    }

    /**
     * Add extra HTTP header.
     */
    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    private void initSsl(){
        try {
            trustManager = createTrustManager();
            SSLContext sslContext  = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave those to defaults; trust comes only
            // from the resource certificates.
            sslContext.init(null,new TrustManager[]{trustManager},null);

            socketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Security failures become unchecked, so openStream can throw RuntimeException as well
            // as IOException.
            throw new RuntimeException(e);
        }
    }

    private X509TrustManager createTrustManager() throws GeneralSecurityException{
        BufferedInputStream certStream  = new BufferedInputStream(context.getResources()
                .openRawResource(R.raw.my_ca));
        // Every certificate in the raw resource is read; an empty result stops setup with
        // IllegalArgumentException.
        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(certStream);
        if (certs.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        char[] password = "password".toCharArray();
        KeyStore keyStore = createKeyStore(password);
        int index = 0;
        for (Certificate certificate : certs) {
            // Entries are named "0", "1" and so on in reading order; the names only need to be
            // unique.
            keyStore.setCertificateEntry(Integer.toString(index++), certificate);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);


        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // The factory must yield exactly one X509TrustManager, or IllegalStateException ends
        // setup.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager)trustManagers[0];
    }

    private static KeyStore createKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException e) {
            // Shouldn't happen - reading from a null stream.
            throw new AssertionError(e);
        }
    }

}
