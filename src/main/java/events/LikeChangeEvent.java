package events;

/**
 * Posted (sticky) after a like in a details screen: the list type ("image" or "text"), the
 * quote's position in the real list and its id.
 */
public class LikeChangeEvent {

    private final String type;
    private final int position;
    /**
     * The receivers compare the quote at position with quoteId before using the event, since the
     * list may have changed meanwhile.
     */
    private final String quoteId;

    public LikeChangeEvent(String type, int position, String quoteId) {
        this.type = type;
        this.position = position;
        this.quoteId = quoteId;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public String getQuoteId() {
        return quoteId;
    }
}
