package events;

import models.Quote;

/**
 * Posted (sticky) after the user deleted an own quote: the list type ("image" or "text"), the
 * quote's position in the real list and the quote.
 */
public class QuoteDeletedEvent {

    private final String type;
    private final int position;
    private final Quote quote;

    /**
     * All three values are final, so a sticky copy read later still holds exactly what was posted.
     */
    public QuoteDeletedEvent(String type, int position, Quote quote) {
        this.type = type;
        this.position = position;
        this.quote = quote;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public Quote getQuote() {
        return quote;
    }
}
