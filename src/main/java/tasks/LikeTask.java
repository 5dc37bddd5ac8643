package tasks;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.LikeResultListener;
import okhttp3.RequestBody;

/**
 * Likes or unlikes a quote.
 */
public class LikeTask extends ServerTask {

    private final LikeResultListener listener;

    public LikeTask(LikeResultListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    /**
     * Hands on the server's code and the like state after the request ("" when refused).
     */
    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        // code and message must be present; optString gives "" when "like" is missing.
        listener.onLikeResult(reply.getString("code"), reply.optString("like"), reply.getString("message"));
    }

    @Override
    protected void onFailure() {
        // The same "0" as a server refusal, with an empty like state.
        listener.onLikeResult("0", "", "");
    }
}
