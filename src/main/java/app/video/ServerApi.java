/*
 * Sends fire-and-forget POST requests to the single configured server URL. Both counter methods
 * build a StringRequest whose form body comes from buildCounterParams, differing only in
 * method_name, and hand it to addToQueue, which sets the retry policy before queueing. Replies are
 * only logged, and any failure shows the same short toast. Volley calls getParams when it encodes
 * the body, so the parameters are read then, not when the request is built.
 */
package app.video;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import requests.RequestQueueProvider;
import utils.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ServerApi {

    private static void logCounterResponse(String response) {
        Log.d("viewsresponse", "counterViews: " + response);
    }

    private static void showCounterError(Context context, VolleyError error) {
        // The error detail is ignored; every failure gives the same message.
        Toast.makeText(context, "Server Currently Down", Toast.LENGTH_SHORT).show();
    }

    public static void incrementDownloads(String videoId, Context context) {
        addToQueue(
                new StringRequest(Request.Method.POST, ServerApi.getApiUrl(),
                        response -> logCounterResponse(response),
                        error -> showCounterError(context, error)
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        return ServerApi.buildCounterParams("download_counter", videoId, context);
                    }
                },
                context
        );
    }

    public static void incrementViews(String videoId, Context context) {
        addToQueue(
                new StringRequest(Request.Method.POST, ServerApi.getApiUrl(),
                        response -> logCounterResponse(response),
                        error -> showCounterError(context, error)
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        return ServerApi.buildCounterParams("views_counter", videoId, context);
                    }
                },
                context
        );
    }

    /**
     * Every request carries the app's package name and type "direct"; extra holds the video id for
     * the counters and is empty for the home list.
     */
    public static Map<String, String> buildCounterParams(final String methodName, final String extra, final Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("package_name", context.getPackageName());
        params.put("method_name", methodName);
        params.put("type", "direct");
        params.put("extra", extra);
        return params;
    }

    public static void addToQueue(final StringRequest request, Context context) {
        // 3000 ms initial timeout, at most one retry, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1));
        RequestQueueProvider.get(context).add(request);
    }

    public static String getApiUrl() {
        return AppConfig.serverUrl;
    }
}
