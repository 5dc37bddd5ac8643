package tasks;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import utils.AppConfig;

/**
 * What every quote-protocol task shares: it posts its form to AppConfig.serverUrl in the
 * background and hands the parsed JSON reply to onReply on the main thread, or calls onFailure
 * when there is no reply or the reply (or a list in it) doesn't parse.
 */
public abstract class ServerTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ServerTask";
    /**
     * One client for every task, so connections and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final RequestBody requestBody;

    protected ServerTask(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Reads the whole reply to the end, so a listener never sees half of it.
     */
    @Override
    protected String doInBackground(Void... voids) {
        // AppConfig.serverUrl is read when the task runs, not when it is built.
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl)
                .post(requestBody)
                .build();
        // try-with-resources closes the response, freeing the connection, even when body.string
        // throws.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // body.string reads the whole reply into memory.
            return body == null ? null : body.string();
        } catch (IOException e) {
            Log.d(TAG, "request failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // null means there was no reply. A reply that isn't a JSON object also ends in onFailure.
        if (result != null) {
            try {
                onReply(new JSONObject(result));
                // onReply throws before it calls the listener, so the listener always gets exactly
                // one call.
                return;
            } catch (JSONException e) {
                Log.d(TAG, "reply not understood: " + e);
            }
        }
        onFailure();
    }

    /**
     * Reads what the listener needs from the reply, then calls it; throws (before calling the
     * listener) when the reply lacks what it must hold.
     */
    protected abstract void onReply(JSONObject reply) throws JSONException;

    /** Tells the listener that there is no usable reply. */
    protected abstract void onFailure();
}
