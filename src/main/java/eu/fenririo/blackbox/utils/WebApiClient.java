/*
 * Sends requests to one fixed API base, stamping each with session and device fields. Every entry
 * point replaces null params, calls AppendParams, resolves the path and hands off; get and post
 * return at once, while sget and spost block the caller until the handler runs.
 */
package eu.fenririo.blackbox.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import eu.fenririo.blackbox.classes.AppData;

public class WebApiClient {

    /**
     * Shared by all async calls; false turns off the library's no-response workaround, and 80 and
     * 443 are the HTTP and HTTPS ports.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    private static SyncHttpClient sclient = new SyncHttpClient(false, 80, 443);

    /**
     * A caller-supplied session is kept, but the other three fields use add, which appends, so a
     * caller's own did, device or version gains a second value.
     */
    static void AppendParams(RequestParams params) {
        if (!params.has("session"))
            params.add("session", AppData.get().session);

        params.add("did", AppData.get().AndroidID());
        params.add("device", AppData.getDeviceName());
        params.add("version", AppData.get().VersionString());
    }

    public static void get(String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // AppendParams writes into params, so null must become an empty set first.
        if (params == null) params = new RequestParams();
        AppendParams(params);
        client.get(getAbsoluteUrl(path), params, responseHandler);
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params == null) params = new RequestParams();
        AppendParams(params);
        client.post(getAbsoluteUrl(path), params, responseHandler);
    }

    public static void sget(String path, RequestParams params, ResponseHandlerInterface responseHandler) {
        if (params == null) params = new RequestParams();
        AppendParams(params);
        sclient.get(getAbsoluteUrl(path), params, responseHandler);
    }

    public static void spost(String path, RequestParams params, ResponseHandlerInterface responseHandler) {
        if (params == null) params = new RequestParams();
        AppendParams(params);
        sclient.post(getAbsoluteUrl(path), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return "https://www.vehicle-api.example/api/" + relativeUrl;
    }
}
