package listeners;

import java.util.ArrayList;

import models.Quote;

/**
 * Result of the home screen request.
 */
public interface HomeDataListener {

    /**
     * Called first. Without an answer, onHomeDataResult gets an empty message and six empty lists,
     * never null.
     */
    void onStart();

    /**
     * status is the server's code ("1", "-1", "-2", "0"), or "0" when there is no answer.
     */
    void onHomeDataResult(String status, String message, ArrayList<Quote> featured, ArrayList<Quote> latest,
                          ArrayList<Quote> popular, ArrayList<Quote> topLiked, ArrayList<Quote> quoteOfDay,
                          ArrayList<Quote> text);
}
