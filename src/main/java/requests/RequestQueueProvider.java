/*
 * Lazily creates one Volley queue and hands the same one to every caller.
 */
package requests;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class RequestQueueProvider {

    private static RequestQueue queue;

    public static synchronized RequestQueue get(Context context) {
        if (queue == null) {
            // The application context keeps the long-lived queue from holding on to a passed
            // activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
