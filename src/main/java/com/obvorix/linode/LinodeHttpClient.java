/*
 * Sends form-encoded POST requests to a configurable endpoint and turns the JSON replies into
 * response objects, throwing when a reply carries a nonzero error code. execute and batchExecute
 * build the parameter list (an optional api_key, then api_action, then the request data), pass it
 * to post, parse the body and run each response through checkForErrors. One OkHttpClient is shared
 * by all calls. Its SSL socket factory is replaced by setStaticTrustManager at construction when
 * the datastore flag is set, or after a handshake failure in getStreamFromUrl, which also saves
 * the flag so later instances start with it.
 */
package com.obvorix.linode;

import android.content.Context;

import com.google.common.io.CharStreams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.StaticTrustManager;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

@Singleton
public class LinodeHttpClient {

    private OkHttpClient mHttpClient;
    /**
     * Read once per instance from a system property, with a built-in default; setApiEndPoint can
     * change it, and post reads it on every call.
     */
    private String apiEndPoint = System.getProperty("quavivia.api", "https://api.quavivia.com/");
    private Datastore mDatastore;

    @Inject
    public LinodeHttpClient(Context ctx) {
        mHttpClient = new OkHttpClient();
        mDatastore = RoboGuice.getInjector(ctx).getInstance(Datastore.class);
        // Reapplies the trust manager recorded after an earlier handshake failure, so a new
        // instance does not have to fail once before switching.
        if (mDatastore.getNeedsStaticSslTrust()) setStaticTrustManager();
    }

    public LinodeResponse execute(String apiKey, API_ACTION action, NameValuePair... parameters)
            throws IOException, HttpException, JSONException, LinodeException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // A null or empty key is left out entirely rather than sent as an empty field.
        if (apiKey != null && !apiKey.isEmpty()) nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
        nameValuePairs.add(new BasicNameValuePair("api_action", action.getActionName()));
        for (NameValuePair p : parameters)
            nameValuePairs.add(p);
        // The reply body must be a JSON object; anything else makes the JSONObject constructor
        // throw JSONException.
        LinodeResponse linodeResponse = new LinodeResponse(new JSONObject(post(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"))));
        checkForErrors(linodeResponse);
        return linodeResponse;
    }

    private static String convertStreamToString(InputStream is) throws IOException {
        return CharStreams.toString(new InputStreamReader(is, "UTF-8"));
    }

    /**
     * Packs every request into one JSON array sent as api_requestArray under the batch action, so
     * several actions share a single HTTP round trip.
     */
    public List<LinodeResponse> batchExecute(String apiKey, List<LinodeRequest> requests) throws IOException, HttpException, JSONException, LinodeException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (apiKey != null && !apiKey.isEmpty())
            nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
        nameValuePairs.add(new BasicNameValuePair("api_action", "batch"));

        JSONArray params = new JSONArray();
        for (LinodeRequest req : requests) {
            JSONObject o = new JSONObject();
            o.put("api_action", req.getAction().getActionName());
            for (int x = 0; x < req.getParameters().length; x++) {
                // Each parameter becomes a key of that request's object, so a repeated name keeps
                // only its last value because JSONObject.put replaces the earlier one.
                o.put(req.getParameters()[x].getName(), req.getParameters()[x].getValue());
            }
            params.put(o);
        }
        nameValuePairs.add(new BasicNameValuePair("api_requestArray", params.toString()));
        String responseString = post(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        List<LinodeResponse> responseList = new ArrayList<LinodeResponse>();
        // A reply starting with '[' is read as one result per element; any other reply becomes a
        // one-element list.
        if (responseString.charAt(0) == '[') {
            // response is an array holding one response per request
            JSONArray res = new JSONArray(responseString);
            for (int x = 0; x < res.length(); x++) {
                responseList.add(new LinodeResponse(res.getJSONObject(x)));
            }
        } else {
            responseList.add(new LinodeResponse(new JSONObject(responseString)));
        }
        // Responses are checked in order, so the first one with a nonzero error code throws and
        // none of the results are returned.
        for (LinodeResponse linodeResponse : responseList) {
            checkForErrors(linodeResponse);
        }
        return responseList;
    }

    public List<LinodeResponse> batchExecute(String apiKey, LinodeRequest... requests) throws IOException, HttpException, JSONException, LinodeException {
        return batchExecute(apiKey, Arrays.asList(requests));
    }

    /**
     * Opens a new connection per call. A status other than 200 is raised as HttpException before
     * the body is read, and a 200 body is read whole as UTF-8.
     */
    private String post(HttpEntity payload) throws IOException, HttpException, JSONException, LinodeException {
        HttpURLConnection connection = mHttpClient.open(new URL(getApiEndPoint()));
        OutputStream out = null;
        InputStream in = null;
        try {
            // Write the request.
            connection.setRequestMethod("POST");
            out = connection.getOutputStream();
            payload.writeTo(out);
            // The request body is closed before getResponseCode is called; the finally block
            // closes it again only to cover paths that fail before this line.
            out.close();

            // Read the response.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new HttpException("Non-200 HTTP Status code returned: " + connection.getResponseCode());
            }
            in = connection.getInputStream();
            // Unlike getStreamFromUrl, a handshake failure here gets no retry and propagates to
            // the caller.
            return convertStreamToString(in);
        } finally {
            // Clean up.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    public InputStream getStreamFromUrl(String endpoint) throws IOException {
        // Uses the connection's default method and does no status check of its own; the caller
        // owns the returned stream and must close it.
        return mHttpClient.open(new URL(endpoint)).getInputStream();
    }

    /**
     * Unlike post, the response stream is returned open for the caller to read and close, and a
     * failed TLS handshake gets one retry.
     */
    public InputStream getStreamFromUrl(String endpoint, NameValuePair... parameters) throws IOException, HttpException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (NameValuePair p : parameters)
            nameValuePairs.add(p);
        HttpURLConnection connection = mHttpClient.open(new URL(endpoint));
        OutputStream out = null;
        try {
        try {
            // Write the request.
            connection.setRequestMethod("POST");
            out = connection.getOutputStream();
            new UrlEncodedFormEntity(nameValuePairs, "UTF-8").writeTo(out);
            out.close();

            // Read the response.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpException("Non-200 HTTP Status code returned: " + connection.getResponseCode());
            }
            // The finally block closes only the output stream, so the returned input stream stays
            // open.
            return connection.getInputStream();

        } catch (SSLHandshakeException e) {
            // retry once with the static trust manager and remember that it is needed
            setStaticTrustManager();
            mDatastore.persistNeedsStaticSslTrust(true);
            // A fresh connection is opened so the new socket factory applies. A second handshake
            // failure is not caught and propagates.
            connection = mHttpClient.open(new URL(endpoint));
            connection.setRequestMethod("POST");
            out = connection.getOutputStream();
            new UrlEncodedFormEntity(nameValuePairs, "UTF-8").writeTo(out);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpException("Non-200 HTTP Status code returned: " + connection.getResponseCode());
            return connection.getInputStream();
        }
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Builds a TLS context whose only trust manager is a StaticTrustManager wrapping the first
     * trust manager of the platform's default factory. That factory is initialized from the system
     * key store. The context's socket factory is then installed on the shared client.
     */
    private void setStaticTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            StaticTrustManager trustManager = new StaticTrustManager(defaultTrustManager);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, null);
            mHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException becomes an unchecked AssertionError, which the checked
            // exceptions declared by callers do not cover.
            throw new AssertionError(); // The system has no TLS. Just give up.
        }
    }

    public String getApiEndPoint() {
        return apiEndPoint;
    }

    /**
     * Takes effect on the next post; getStreamFromUrl takes its own endpoint and ignores this
     * value.
     */
    public void setApiEndPoint(String apiEndPoint) {
        this.apiEndPoint = apiEndPoint;
    }

    private void checkForErrors(LinodeResponse response) throws JSONException, LinodeException {
        List<LinodeApiError> errors = response.getErrors();
        // A null error list means the response is accepted.
        if (errors != null) {
            // remove success codes
            for (int x = 0 ; x < errors.size() ; x++) {
                if (errors.get(x).errorCode == 0) {
                    errors.remove(x);
                    // Stepping the index back re-checks the element that shifted into the removed
                    // slot. For example, codes [0, 0, 7] lose both zeros in place and leave [7].
                    x--;
                }
            }
            if (errors.size() > 0) {
                // Continuing that example, the exception takes code 7 and its message from the
                // first remaining error.
                throw new LinodeException(errors);
            }
        }
    }
}
