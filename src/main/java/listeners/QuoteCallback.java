package listeners;

import java.util.ArrayList;

import models.Quote;

/**
 * Result of a paged quote list request.
 */
public interface QuoteCallback {

    /**
     * Called first. Without an answer, onEnd gets an empty list and a total of 0; a reply with no
     * total also gives 0.
     */
    void onStart();

    /**
     * status is "1" when the server answered, else "0". code is the server's code ("1" ok, "-1"
     * unauthorized, "-2" blocked), quotes one page, total the length of the whole list.
     */
    void onEnd(String status, String code, String message, ArrayList<Quote> quotes, int total);
}
