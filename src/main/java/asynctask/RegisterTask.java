/*
 * Sends a sign-up request through ServerTask and hands the listener a status, the server's code
 * and message, and the new user id; onFailure sends "0" and three empty strings.
 */
package asynctask;

import org.json.JSONException;
import org.json.JSONObject;

import interfaces.RegisterResponseListener;
import okhttp3.RequestBody;
import tasks.ServerTask;

/**
 * Signs a new user up.
 */
public class RegisterTask extends ServerTask {

    private final RegisterResponseListener listener;

    public RegisterTask(RegisterResponseListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    /**
     * The new user's id is "" when the sign-up was refused.
     */
    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        // getString throws JSONException when code or message is missing, before the listener is
        // called.
        listener.onRegisterResult("1", reply.getString("code"), reply.getString("message"), reply.optString("user_id"));
    }

    @Override
    protected void onFailure() {
        listener.onRegisterResult("0", "", "", "");
    }
}
