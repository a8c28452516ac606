/*
 * Sends HTTP requests to one configurable server, adding a shared base URL to each relative path
 * and choosing a client to suit the calling thread. Every request method first checks
 * WhistleApplication.remoteBaseURL. When it is null, nothing is sent and no handler callback ever
 * runs. Overloads without a handler send responses to one shared handler that discards them.
 */
package fm.whistle;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Static helper for http client operations.
 */
public final class WhistleHttpClient {

    // we can have synchronous and asynchronous operation
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();

    // threads without a Looper get the synchronous client, the others the asynchronous one
    private static AsyncHttpClient getClient() {

        // A thread without a Looper cannot receive the async client's callbacks. The sync client
        // runs the request on the calling thread and calls the handler before returning.
        if (Looper.myLooper() == null) return syncHttpClient;

        return asyncHttpClient;
    }

    /**
     * Prefix joined to every relative path by getAbsoluteUrl. Changing it affects every later
     * request, from any thread.
     */
    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        // When remoteBaseURL is null the call is dropped silently, so responseHandler is never
        // invoked.
        if (WhistleApplication.remoteBaseURL != null) {

            getClient().get(getAbsoluteUrl(url), params, responseHandler);
        }
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        if (WhistleApplication.remoteBaseURL != null) {

            getClient().post(getAbsoluteUrl(url), params, responseHandler);
        }
    }

    public static void post(String url, String requestJsonString, AsyncHttpResponseHandler responseHandler) {

        if (WhistleApplication.remoteBaseURL != null) {

            // The JSON text is sent as a UTF-8 body with content type application/json and a null
            // Context, not as form fields.
            StringEntity entity = new StringEntity(requestJsonString, "UTF-8");
            getClient().post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
        }
    }

    // http response handler which is always async and ignores the response
    public static AsyncHttpResponseHandler nullHttpResponseHandler = new AlwaysAsyncHttpResponseHandler() {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };

    // convenience overloaded method: the client employed is automatically determined
    public static void get(String url) {

        if (WhistleApplication.remoteBaseURL != null) {

            getClient().get(getAbsoluteUrl(url), null, nullHttpResponseHandler);
        }
    }

    // convenience overloaded method: the client employed is automatically determined

    public static void post(String url, String requestJsonString) {

        if (WhistleApplication.remoteBaseURL != null) {

            StringEntity entity = new StringEntity(requestJsonString, "UTF-8");
            getClient().post(null, getAbsoluteUrl(url), entity, "application/json", nullHttpResponseHandler);
        }
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation with no separator handling: a base ending in "/" plus "/play" gives
        // a double slash.
        return baseUrl + relativeUrl;
    }
}
