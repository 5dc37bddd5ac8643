/*
 * Requests the category lists through ServerTask and splits the reply into image and video
 * categories for a CategoryLoadListener, which hears onStart first and then exactly one onLoaded.
 */
package tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import items.Category;
import listeners.CategoryLoadListener;
import okhttp3.RequestBody;

/**
 * Loads the image and the video categories.
 */
public class CategoryLoadTask extends ServerTask {

    private final CategoryLoadListener listener;

    public CategoryLoadTask(CategoryLoadListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        // optJSONArray gives null for a missing key, which listFromJson turns into an empty list;
        // a malformed entry throws, and ServerTask then calls onFailure instead.
        ArrayList<Category> imageCategories = Category.listFromJson(reply.optJSONArray("image_categories"));
        ArrayList<Category> videoCategories = Category.listFromJson(reply.optJSONArray("video_categories"));
        listener.onLoaded("1", reply.getString("code"), reply.getString("message"), imageCategories, videoCategories);
    }

    @Override
    protected void onFailure() {
        listener.onLoaded("0", "", "", new ArrayList<>(), new ArrayList<>());
    }
}
