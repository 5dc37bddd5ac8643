/*
 * Requests one page of quotes through ServerTask and hands the listener that page plus the length
 * of the whole list.
 */
package tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import listeners.QuoteCallback;
import models.Quote;
import okhttp3.RequestBody;

/**
 * Loads one page of a quote list.
 */
public class FetchQuotesTask extends ServerTask {

    private final QuoteCallback listener;

    public FetchQuotesTask(QuoteCallback listener, RequestBody requestBody) {
        super(requestBody);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onReply(JSONObject reply) throws JSONException {
        ArrayList<Quote> quotes = Quote.listFromJson(reply.optJSONArray("quotes"));
        // optInt makes a missing total 0, while a missing code or message throws and ends in
        // onFailure.
        listener.onEnd("1", reply.getString("code"), reply.getString("message"), quotes, reply.optInt("total"));
    }

    @Override
    protected void onFailure() {
        listener.onEnd("0", "", "", new ArrayList<>(), 0);
    }
}
