/*
 * Requests the home screen data through ServerTask and reads six quote lists from the reply,
 * handing them to a HomeDataListener along with the server's code and message.
 */
package tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import listeners.HomeDataListener;
import models.Quote;
import okhttp3.RequestBody;

/**
 * Loads the home screen's lists.
 */
public class HomeDataTask extends ServerTask {

    private final HomeDataListener listener;

    public HomeDataTask(HomeDataListener listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    /**
     * The status handed on is the server's code.
     */
    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        // A missing section key gives an empty list, but one bad quote in any section throws, so
        // the listener then gets onFailure's empty lists rather than partial data.
        ArrayList<Quote> featured = Quote.listFromJson(reply.optJSONArray("featured"));
        ArrayList<Quote> latest = Quote.listFromJson(reply.optJSONArray("latest"));
        ArrayList<Quote> popular = Quote.listFromJson(reply.optJSONArray("popular"));
        ArrayList<Quote> topLiked = Quote.listFromJson(reply.optJSONArray("top_liked"));
        ArrayList<Quote> quoteOfDay = Quote.listFromJson(reply.optJSONArray("quote_of_day"));
        ArrayList<Quote> text = Quote.listFromJson(reply.optJSONArray("text"));
        listener.onHomeDataResult(reply.getString("code"), reply.getString("message"),
                featured, latest, popular, topLiked, quoteOfDay, text);
    }

    @Override
    protected void onFailure() {
        // All six lists are empty and the message is "", so the screen has nothing to show.
        listener.onHomeDataResult("0", "", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }
}
