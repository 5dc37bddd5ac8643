/*
 * Fetches the category list through ServerTask and passes the listener a status, the server's code
 * and message, and the categories built from the reply.
 */
package asynctasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import items.Category;
import listeners.CategoriesListener;
import okhttp3.RequestBody;
import tasks.ServerTask;

/**
 * Loads every category (the upload screens' choices).
 */
public class CategoriesTask extends ServerTask {

    private final CategoriesListener listener;

    public CategoriesTask(CategoriesListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        // optJSONArray gives null when "categories" is absent or not an array, and that null goes
        // to Category.listFromJson as is.
        ArrayList<Category> categories = Category.listFromJson(reply.optJSONArray("categories"));
        listener.onEnd("1", reply.getString("code"), reply.getString("message"), categories);
    }

    @Override
    protected void onFailure() {
        listener.onEnd("0", "", "", new ArrayList<>());
    }
}
