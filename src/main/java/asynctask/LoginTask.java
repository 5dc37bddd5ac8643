/*
 * Sends a login request through ServerTask and turns the JSON reply into the flat list of strings
 * LoginResponseListener takes: status, code, message, then user id, name, email and the two upload
 * flags. onFailure reports status "0" with every other field empty.
 */
package asynctask;

import org.json.JSONException;
import org.json.JSONObject;

import interfaces.LoginResponseListener;
import okhttp3.RequestBody;
import tasks.ServerTask;

/**
 * Logs a user in.
 */
public class LoginTask extends ServerTask {

    private final LoginResponseListener listener;

    public LoginTask(LoginResponseListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    /**
     * The user's fields are "" when the login was refused (no "user" in the reply).
     */
    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        JSONObject user = reply.optJSONObject("user");
        // An empty object lets the optString calls below yield "" instead of failing on null.
        if (user == null) {
            user = new JSONObject();
        }
        listener.onLoginResult("1", reply.getString("code"), reply.getString("message"),
                user.optString("user_id"), user.optString("name"), user.optString("email"),
                user.optString("video_upload"), user.optString("video_upload_all"));
    }

    @Override
    protected void onFailure() {
        listener.onLoginResult("0", "", "", "", "", "", "", "");
    }
}
