package com.CyraRel.quotesdiary;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.CyraRel.R;

import java.util.ArrayList;

import asynctasks.UploadTask;
import events.EventBusHolder;
import events.LikeChangeEvent;
import events.QuoteDeletedEvent;
import listeners.LikeResultListener;
import models.Quote;
import tasks.LikeTask;
import utils.ApiClient;
import utils.QuoteCache;
import utils.UserSession;

/**
 * What QuoteDetailsImage and QuoteDetailsText share: the real list ("arr"), the list as the caller
 * shows it (with null ad slots, copied from QuoteCache at start), and the like and delete
 * requests. After either, both lists go back into QuoteCache and a sticky event tells the list
 * screen to reload from there.
 */
class QuoteDetailsHelper {

    private final AppCompatActivity activity;
    /** "image" or "text", the type the list screens' event handlers check. */
    private final String type;
    private final ApiClient utils;
    private final UserSession session;
    /** Called after a like is stored, so the screen redraws the current quote's actions. */
    private final Runnable onLikeChanged;

    /**
     * The list the pager walks through, so an index here is a pager position. Both screens read
     * it, so it is package-visible.
     */
    final ArrayList<Quote> quotes;
    /**
     * May hold nulls for ad slots, so its indexes differ from those of quotes. Lookups go by id
     * through findShown.
     */
    private final ArrayList<Quote> displayItems;

    @SuppressWarnings("unchecked")
    QuoteDetailsHelper(AppCompatActivity activity, String type, Runnable onLikeChanged) {
        this.activity = activity;
        this.type = type;
        this.onLikeChanged = onLikeChanged;
        utils = new ApiClient(activity);
        session = new UserSession(activity);
        // A copy, as the intent would give on a device, so the caller's list changes only through
        // QuoteCache and the events.
        quotes = new ArrayList<>((ArrayList<Quote>) activity.getIntent().getSerializableExtra("arr"));
        displayItems = new ArrayList<>(QuoteCache.getInstance().getQuotes());
    }

    int likeIcon(Quote quote) {
        return quote.isLiked() ? R.drawable.ic_like_hover : R.drawable.ic_like;
    }

    String likeCount(Quote quote) {
        return utils.formatCount(Double.valueOf(quote.getLikeCount()));
    }

    /**
     * Sends the opposite of the quote's liked state; without a session the login screen opens
     * instead. The count changes by one, as on the home screen, once the server answers "1".
     */
    void toggleLike(final int position) {
        // Nothing is sent without a session. The login screen gets "from" = "app".
        if (!session.isLoggedIn()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("from", "app");
            activity.startActivity(intent);
            return;
        }
        if (!utils.isNetworkAvailable()) {
            utils.showToast(activity.getString(R.string.err_internet_not_conn));
            return;
        }
        final Quote quote = quotes.get(position);
        // The requested state: "1" to like, "0" to unlike.
        String likeStatus = quote.isLiked() ? "0" : "1";
        new LikeTask(new LikeResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLikeResult(String status, String like, String message) {
                // A screen that is closing ignores the answer: nothing is cached and no event is
                // posted.
                if (activity.isFinishing()) {
                    return;
                }
                if (status.equals("1")) {
                    // The server's "like" field sets the direction, not the requested state. A
                    // count of "12" becomes "13" on "1" and "11" otherwise. The stored count must
                    // be an integer string.
                    int count = Integer.parseInt(quote.getLikeCount());
                    if (like.equals("1")) {
                        count = count + 1;
                        quote.setLiked(true);
                    } else {
                        count = count - 1;
                        quote.setLiked(false);
                    }
                    quote.setLikeCount(String.valueOf(count));
                    // The shown list holds the cache's Quote objects, so the entry with this id is
                    // replaced by the updated one.
                    int shown = findShown(quote.getId());
                    if (shown != -1) {
                        displayItems.set(shown, quote);
                    }
                    // The cache is written before the event, so a list screen reloading on it
                    // finds the new state. The event is sticky, so it still arrives if that screen
                    // registers only later.
                    writeCache();
                    onLikeChanged.run();
                    EventBusHolder.getBus().postSticky(new LikeChangeEvent(type, position, quote.getId()));
                    utils.showToast(message);
                } else {
                    showRefusal(status, message);
                }
            }
        }, utils.getApiRequest("get_image_like", 0, quote.getId(), "", likeStatus, "", "", "", "", "", "", "", "", "", "", session.getUserId(), "", null)).execute();
    }

    /**
     * Asks first; a deleted quote leaves both lists, the list screen is told and this screen
     * closes.
     */
    void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle(activity.getString(R.string.delete));
        builder.setMessage(activity.getString(R.string.sure_delete));
        builder.setPositiveButton(activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The network is checked when the user confirms, not when the dialog opens.
                if (utils.isNetworkAvailable()) {
                    deleteQuote(position);
                } else {
                    utils.showToast(activity.getString(R.string.err_internet_not_conn));
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.show();
    }

    private void deleteQuote(final int position) {
        final Quote quote = quotes.get(position);
        new UploadTask(new LikeResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLikeResult(String status, String code, String message) {
                if (activity.isFinishing()) {
                    return;
                }
                // "status" "1" means the server answered. Then "code" "1" means deleted, and
                // anything else is a refusal.
                if (status.equals("1")) {
                    if (code.equals("1")) {
                        // Removed by position. The event below carries that same position and the
                        // quote.
                        quotes.remove(position);
                        int shown = findShown(quote.getId());
                        if (shown != -1) {
                            displayItems.remove(shown);
                        }
                        writeCache();
                        EventBusHolder.getBus().postSticky(new QuoteDeletedEvent(type, position, quote));
                        utils.showToast(message);
                        // The screen closes, so the pager never shows the shortened list.
                        activity.finish();
                    } else {
                        showRefusal(code, message);
                    }
                } else {
                    utils.showToast(activity.getString(R.string.err_server));
                }
            }
        }, utils.getApiRequest("delete_quote", 0, quote.getId(), "", "", "", "", "", "", "", "", "", "", "", "", session.getUserId(), "", null)).execute();
    }

    /** "-1" and "-2" as the list screens show them; any other refusal as a toast. */
    private void showRefusal(String code, String message) {
        if (code.equals("-1")) {
            utils.showErrorDialog(activity.getString(R.string.error_unauth_access), message);
        } else if (code.equals("-2")) {
            utils.showMessage(message);
        } else if (message.isEmpty()) {
            utils.showToast(activity.getString(R.string.err_server));
        } else {
            utils.showToast(message);
        }
    }

    /** The quote's index in the shown list (ad slots are null), or -1. */
    private int findShown(String id) {
        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i) != null && displayItems.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears and refills the cache's lists in place instead of replacing them. Anyone holding
     * those list objects sees the new contents.
     */
    private void writeCache() {
        QuoteCache.getInstance().getQuotes().clear();
        QuoteCache.getInstance().getQuotes().addAll(quotes);
        QuoteCache.getInstance().getQuotesWithAds().clear();
        QuoteCache.getInstance().getQuotesWithAds().addAll(displayItems);
    }
}
