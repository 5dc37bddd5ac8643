package utils;

import java.util.ArrayList;

import models.Quote;

/**
 * Hands a list between a list screen and its details screen: the real list, and the list as
 * shown, with null ad slots.
 */
public class QuoteCache {

    /**
     * There is one instance per process, so both screens see the same two lists.
     */
    private static final QuoteCache instance = new QuoteCache();

    /**
     * The lists are handed out directly. Callers fill and clear them, and a change made by one
     * screen is what the other reads.
     */
    private final ArrayList<Quote> quotes = new ArrayList<>();
    private final ArrayList<Quote> quotesWithAds = new ArrayList<>();

    private QuoteCache() {
    }

    public static QuoteCache getInstance() {
        return instance;
    }

    public ArrayList<Quote> getQuotes() {
        return quotes;
    }

    public ArrayList<Quote> getQuotesWithAds() {
        return quotesWithAds;
    }
}
