/*
 * Exercises like, share, copy, save and delete on the quote details screens, on home's featured
 * pager and on the quote-of-the-day card, then confirms each change by asking the test server
 * directly. One MainActivity controller is kept in main. startMain creates it and clicks a bottom
 * tab. tap opens a details screen from a row, then pauses and stops main. backToMain finishes the
 * details screen and restarts main, so lists reload as they would after a real return. Server
 * state is read through onServer, which posts search_quotes with OkHttp. signIn stores a session
 * for user 1 before the actions that need an account.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.quotes.QuoteListAdapter;

import com.CyraRel.quotesdiary.LoginActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.QuoteDetailsImage;
import com.CyraRel.quotesdiary.QuoteDetailsText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import utils.UserSession;

/**
 * The details screens' actions, opened by a list's tap, and the home screen's featured quotes and
 * quote of the day, against the stub server (seeded user 1 = demo@example.com).
 */
public class QuoteActionsTest extends AppTestBase {

    /**
     * Shared by startMain, tap, backToMain and the other helpers; a test must call startMain
     * before any helper that reads it.
     */
    ActivityController<MainActivity> main;

    @Test
    public void likeAndUnlikeReachServerAndTheListOnItsRestart() throws Exception {
        signIn();
        startMain(R.id.button_nav_my_uploads);
        // My uploads, newest first: 28, 27 (2 likes, not liked by user 1), 26
        QuoteDetailsImage details = tap(rows(R.id.vp_my_uploads, false), 1, R.id.iv_by_cat, QuoteDetailsImage.class);
        // One click, then a wait until the count goes from 2 to 3.
        clickUntil(details, R.id.ll_details_like, () -> text(details, R.id.tv_details_like).equals("3"));
        assertEquals(R.drawable.ic_like_hover, icon(details, R.id.iv_details_like));
        // liked and likes read back as 1/3, so the server recorded both this user's like and the
        // new total.
        assertEquals("1/3", onServer("27").getString("liked") + "/" + onServer("27").getString("likes"));
        backToMain(details);
        RecyclerView list = rows(R.id.vp_my_uploads, false);
        // After the restart, row 1 still holds quote 27 and shows the server's new count of 3.
        assertEquals("3", text(list.getChildAt(1), R.id.tv_img_likes));

        QuoteDetailsImage again = tap(list, 1, R.id.iv_by_cat, QuoteDetailsImage.class);
        // A second tap unlikes the quote: the count drops from 3 back to 2 and the icon returns to
        // ic_like.
        clickUntil(again, R.id.ll_details_like, () -> text(again, R.id.tv_details_like).equals("2"));
        assertEquals(R.drawable.ic_like, icon(again, R.id.iv_details_like));
        assertEquals("0", onServer("27").getString("liked"));
        backToMain(again);
        assertEquals("2", text(rows(R.id.vp_my_uploads, false).getChildAt(1), R.id.tv_img_likes));
    }

    @Test
    public void textUnlikeFromFavouritesReachesServerAndTheList() throws Exception {
        signIn();
        startMain(R.id.button_nav_favourites);
        // Switches the favourites pager to its text page, so that the text list gets rows.
        main.get().findViewById(R.id.tv_tab_text).performClick();
        // liked text quotes, newest first: 48 (140 likes), 37, 31
        QuoteDetailsText details = tap(rows(R.id.viewpager, true), 0, R.id.ll_text, QuoteDetailsText.class);
        // The count starts at the server's 140 for quote 48, and a single tap unlikes it, giving
        // 139.
        assertEquals("140", text(details, R.id.tv_details_like));
        clickUntil(details, R.id.ll_details_like, () -> text(details, R.id.tv_details_like).equals("139"));
        assertEquals("0", onServer("48").getString("liked"));
        backToMain(details);
        QuoteDetailsText again = tap(rows(R.id.viewpager, true), 0, R.id.ll_text, QuoteDetailsText.class);
        // Reopened after the return, the details screen shows the lowered count and the not-liked
        // icon, so the list reloaded the quote rather than keeping the old copy.
        assertEquals("139", text(again, R.id.tv_details_like));
        assertEquals(R.drawable.ic_like, icon(again, R.id.iv_details_like));
    }

    @Test
    public void likeSignedOutOpensLogin() {
        // signIn is not called, so the like must send the user to login instead of reaching the
        // server.
        QuoteDetailsText details = textDetailsFromHome();
        details.findViewById(R.id.ll_details_like).performClick();
        assertLoginOpened(details);
    }

    @Test
    public void textShareOpensTheChooserWithTheQuote() {
        QuoteDetailsText details = textDetailsFromHome();
        details.findViewById(R.id.ll_details_share).performClick();
        // chosen asserts that a chooser was started and returns the send Intent wrapped inside it.
        Intent shared = chosen(details);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Only a prefix is checked, since the shared text may carry more after the quote.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(shownText(details)));
    }

    @Test
    public void copyPutsTheQuoteOnTheClipboard() {
        QuoteDetailsText details = textDetailsFromHome();
        details.findViewById(R.id.ll_details_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must begin with the quote on screen; anything after it is allowed.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(shownText(details)));
    }

    @Test
    public void whatsAppSendsTheQuoteToWhatsApp() {
        QuoteDetailsText details = textDetailsFromHome();
        details.findViewById(R.id.ll_details_wa).performClick();
        Intent shared = chosen(details);
        // The send Intent names the com.whatsapp package directly.
        assertEquals("com.whatsapp", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(shownText(details)));
    }

    @Test
    public void imageShareOpensTheChooserWithTheQuoteImage() {
        signIn();
        startMain(R.id.button_nav_favourites);
        // liked image quotes, newest first: 17, 11, 6, 1
        QuoteDetailsImage details = tap(rows(R.id.viewpager, false), 0, R.id.iv_by_cat, QuoteDetailsImage.class);
        details.findViewById(R.id.ll_details_share).performClick();
        // peekNextStartedActivity leaves the Intent recorded, so chosen can still take it; the
        // wait covers a share that starts after the click returns.
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Uri image = chosen(details).getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content Uri under the app's file provider authority, named after
        // quote 17, the newest liked image.
        assertEquals("com.CyraRel.fileprovider", image.getAuthority());
        assertEquals("quote_17.png", image.getLastPathSegment());
    }

    @Test
    public void savedImageQuoteShowsInMyCollection() {
        // A fake media provider is registered under the media authority before the save, so the
        // saved row can be read back from media.rows.
        FakeMediaProvider media = Robolectric.buildContentProvider(FakeMediaProvider.class).create("media").get();
        signIn();
        startMain(R.id.button_nav_favourites);
        QuoteDetailsImage details = tap(rows(R.id.viewpager, false), 0, R.id.iv_by_cat, QuoteDetailsImage.class);
        details.findViewById(R.id.ll_details_save).performClick();
        // The provider's rows are read only after the saved toast has been shown.
        waitUntil(() -> app.getString(R.string.details_image_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("quote_17.png", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        backToMain(details);
        main.get().findViewById(R.id.button_nav_collection).performClick();
        // The null check covers the collection view not yet being inflated; one child means the
        // saved image is listed.
        waitUntil(() -> main.get().findViewById(R.id.recyclerView_myCollection) != null
                && ((RecyclerView) main.get().findViewById(R.id.recyclerView_myCollection)).getChildCount() == 1);
    }

    @Test
    public void deletingOwnQuoteRemovesItFromMyUploads() throws Exception {
        signIn();
        startMain(R.id.button_nav_my_uploads);
        QuoteDetailsImage details = tap(rows(R.id.vp_my_uploads, false), 1, R.id.iv_by_cat, QuoteDetailsImage.class);
        // Delete asks for confirmation; clicking the positive button of the latest dialog confirms
        // it, and the details screen then finishes.
        details.findViewById(R.id.ll_details_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(details::isFinishing);
        // onServer returns null once search_quotes no longer lists quote 27.
        assertNull(onServer("27"));
        backToMain(details);
        RecyclerView list = rows(R.id.vp_my_uploads, false);
        assertEquals("4", text(list.getChildAt(1), R.id.tv_img_likes)); // 26 in the place of 27
        assertNull(list.getChildAt(2).findViewById(R.id.tv_img_likes)); // then the footer
    }

    @Test
    public void featuredLikeSignedInChangesServerAndPager() throws Exception {
        signIn();
        startMain(R.id.button_nav_home);
        // featured, newest first: 23 (110 likes), 17, ...
        clickUntil(featuredPage(), R.id.ll_vp_home_like, () -> text(featuredPage(), R.id.tv_home_vp_like).equals("111"));
        // Once liked, the pager's icon is the grey hover mipmap, a different resource from the
        // details screens' drawable.
        assertEquals(R.mipmap.ic_like_grey_hover, icon(featuredPage(), R.id.iv_vp_home_like));
        assertEquals("1", onServer("23").getString("liked"));
    }

    @Test
    public void featuredLikeSignedOutOpensLogin() {
        startMain(R.id.button_nav_home);
        featuredPage().findViewById(R.id.ll_vp_home_like).performClick();
        // The login Intent is started from main itself, because the featured pager lives in
        // MainActivity.
        assertLoginOpened(main.get());
    }

    @Test
    public void featuredShareOpensTheChooserWithTheImage() {
        startMain(R.id.button_nav_home);
        featuredPage().findViewById(R.id.ll_vp_home_share).performClick();
        waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Uri image = chosen(main.get()).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named after quote 23, the first featured page.
        assertEquals("quote_23.png", image.getLastPathSegment());
    }

    @Test
    public void featuredTapOpensItsDetails() {
        startMain(R.id.button_nav_home);
        featuredPage().findViewById(R.id.iv_vp_home).performClick();
        QuoteDetailsImage details = openNext(main.get(), QuoteDetailsImage.class);
        // The title is the quote's category, and the count is the 110 likes of quote 23 on
        // featured page 0.
        assertEquals("Motivation", details.getSupportActionBar().getTitle());
        assertEquals("110", text(details, R.id.tv_details_like));
    }

    @Test
    public void quoteOfTheDayLikeChangesServerAndHeart() throws Exception {
        signIn();
        // The liked state is read from the server first, so the test works whichever way it
        // starts; the expected icon and server value are both the opposite of this state.
        JSONObject ofDay = post("method", "get_home", "user_id", "1").getJSONArray("quote_of_day").getJSONObject(0);
        boolean liked = ofDay.getString("liked").equals("1");
        startMain(R.id.button_nav_home);
        RecyclerView loaded = main.get().findViewById(R.id.rv_home_text);
        waitUntil(() -> loaded.getChildCount() > 0); // the home data, the card's quote with it, has come
        View card = main.get().findViewById(R.id.cv_qotd);
        // Example: if liked is true, the tap unlikes, so the icon should become ic_like and the
        // server should report 0.
        int after = liked ? R.drawable.ic_like : R.drawable.ic_like_hover;
        clickUntil(card, R.id.iv_home_qotd_like, () -> icon(card, R.id.iv_home_qotd_like) == after);
        assertEquals(liked ? "0" : "1", onServer(ofDay.getString("id")).getString("liked"));
    }

    // ------------------------------------------------------------------ helpers

    private void signIn() {
        // Every test that calls this does so before startMain, so the activity starts with user 1
        // signed in.
        new UserSession(app).setLogin("1", "Demo User", "demo@example.com", "1", "0");
    }

    private void startMain(int tab) {
        // setup runs create, start and resume; the controller is kept so that tap and backToMain
        // can later move it through pause, stop and restart.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(tab).performClick();
    }

    private QuoteDetailsText textDetailsFromHome() {
        startMain(R.id.button_nav_home);
        RecyclerView list = main.get().findViewById(R.id.rv_home_text);
        // The home text list fills after setup returns, so the test waits for rows before tapping
        // one.
        waitUntil(() -> list.getChildCount() > 0);
        return tap(list, 0, R.id.ll_text, QuoteDetailsText.class);
    }

    /** The rows of a pager's image or text page (a list fragment's rv_latest), once it shows some. */
    private RecyclerView rows(int pagerId, boolean text) {
        ViewGroup pager = main.get().findViewById(pagerId);
        RecyclerView[] found = new RecyclerView[1];
        // Each pager child holds an rv_latest; a page matches when it has rows and the result of
        // its instanceof QuoteListAdapter check equals text, so true picks the text list and false
        // any other adapter.
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                found[0] = pager.getChildAt(i).findViewById(R.id.rv_latest);
                if (found[0].getChildCount() > 0 && found[0].getAdapter() instanceof QuoteListAdapter == text) return true;
            }
            return false;
        });
        return found[0];
    }

    private View featuredPage() {
        ViewGroup pager = main.get().findViewById(R.id.vp_home);
        // Waits until the featured pager has built at least one page; child 0 is the first
        // featured quote.
        waitUntil(() -> pager.getChildCount() > 0);
        return pager.getChildAt(0);
    }

    /** Taps a row's view as a user would; the list's activity stops under the details screen. */
    private <T extends Activity> T tap(RecyclerView list, int row, int viewId, Class<T> type) {
        list.getChildAt(row).findViewById(viewId).performClick();
        T next = openNext(main.get(), type);
        // Pausing and stopping main mirrors what the framework does when a new screen covers it,
        // so the later restart runs the same callbacks as a real return.
        main.pause().stop();
        return next;
    }

    /** Back from the details: the list screen starts again, and a second of the user's time passes. */
    private void backToMain(Activity details) {
        details.finish();
        main.restart().resume();
        // Advances the main looper's clock by one second, running any tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void clickUntil(Object root, int id, BooleanSupplier done) {
        // Clicks once, then only waits; the click is not repeated if the condition is slow to
        // hold.
        find(root, id).performClick();
        waitUntil(done);
    }

    private static void assertLoginOpened(Activity activity) {
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login Intent must carry the from extra set to app.
        assertEquals("app", login.getStringExtra("from"));
    }

    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String shownText(QuoteDetailsText details) {
        // Reads the quote from the details pager's first built page.
        return text(((ViewGroup) details.findViewById(R.id.vp_quote_details)).getChildAt(0), R.id.tv_details_quote);
    }

    private static View find(Object root, int id) {
        // Takes either an Activity or a View, so helpers can search a whole screen or a single row
        // or card.
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static int icon(Object root, int id) {
        // Returns the resource id that Robolectric's shadow records for the drawable, so icons are
        // compared as R.drawable or R.mipmap ids.
        return shadowOf(((ImageView) find(root, id)).getDrawable()).getCreatedFromResId();
    }

    /** The quote as the server holds it for user 1 (likes, liked), null when it is gone. */
    private JSONObject onServer(String id) throws Exception {
        // Requests page 0 of search_quotes as user 1 with empty type and search, then scans it for
        // the id; the quote objects carry this user's liked flag.
        JSONArray quotes = post("method", "search_quotes", "type", "", "search", "", "page", "0", "user_id", "1")
                .getJSONArray("quotes");
        for (int i = 0; i < quotes.length(); i++) {
            if (quotes.getJSONObject(i).getString("id").equals(id)) return quotes.getJSONObject(i);
        }
        return null;
    }

    private JSONObject post(String... fields) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // fields must come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < fields.length; i += 2) body.addFormDataPart(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(server.getApiUrl()).post(body.build()).build();
        // Runs the call synchronously on the test thread and parses the whole reply body as one
        // JSON object.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}
