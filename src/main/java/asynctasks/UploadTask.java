/*
 * Posts a quote upload through ServerTask and reports only status, code and message to a
 * LikeResultListener: status is "1" with the reply's values, or "0" with empty strings from
 * onFailure.
 */
package asynctasks;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.LikeResultListener;
import okhttp3.RequestBody;
import tasks.ServerTask;

/**
 * Uploads a quote.
 */
public class UploadTask extends ServerTask {

    private final LikeResultListener listener;

    public UploadTask(LikeResultListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        listener.onLikeResult("1", reply.getString("code"), reply.getString("message"));
    }

    @Override
    protected void onFailure() {
        listener.onLikeResult("0", "", "");
    }
}
