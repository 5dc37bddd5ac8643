/*
 * Opens the app's quote lists through the home buttons, the bottom tabs and MoreQuotesActivity,
 * then reads adapter rows through rows(). rows() binds each position into a fresh holder and
 * reduces it to one string: quote text, like count, video title or ad headline. list, find and
 * views locate a shown rv_latest by the kind of its layout manager. pull drags the
 * SwipeRefreshLayout, scrollToEnd pages until the footer spinner hides, and rebuildView detaches
 * and reattaches a page fragment. Some tests change the static AppConfig fields serverUrl and
 * adInterval before building a screen; serverUrl is restored inside those tests.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.fragments.main.MoreQuotesActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.quotes.ImageQuotesAdapter;
import app.quotes.QuoteListAdapter;
import models.Quote;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import utils.AppConfig;
import utils.UserSession;

/**
 * The tabbed quote lists, each opened the way the app opens it, against the stub server's seed:
 * image grid (rows show likes) and text list (rows show the text), paging, ad slots, refresh.
 */
public class QuoteListsTest extends AppTestBase {
    /**
     * In the expected row lists, an ad slot appears as its headline, because rows() reads
     * ad_headline.
     */
    static final String AD = "Sample ad"; // the headline of the ad SDK stand-in's native ad

    @Test
    public void latestFromHomeShowsNewestImagesAndTextsAndRefreshes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_all_latest).performClick();
        // true asks for the image grid; list waits until such a grid is shown with more than one
        // item.
        RecyclerView grid = list(main, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_fav).getVisibility());
        // The first five images' like counts in newest-first order, followed by an ad slot at
        // index 5.
        assertEquals(Arrays.asList("2", "4", "19", "3", "110", AD), rows(grid).subList(0, 6));
        assertEquals("Learn from yesterday, live for today.", rows(list(main, false)).get(0));

        // Quote 27 leads the grid with 2 likes; liking it on the server should make the reloaded
        // grid lead with 3.
        like("27");
        // The grid's parent is the SwipeRefreshLayout that pull drags.
        pull((ViewGroup) grid.getParent());
        // The wait ends when row 0 no longer reads 2, which proves the reload replaced the rows.
        waitUntil(() -> !rows(list(main, true)).get(0).equals("2"));
        assertEquals("3", rows(list(main, true)).get(0));
        assertFalse(((SwipeRefreshLayout) grid.getParent()).isRefreshing());
        // The reloaded quote at row 0 must reach the details screen with its new 3 likes, and with
        // no quote listed twice.
        assertDetailsShowReloadedQuotes(main, 0, "3");
    }

    @Test
    public void moreQuotesOpensOnTheLatestTextTab() {
        // Kept as a controller so the test can recreate the activity later.
        ActivityController<MoreQuotesActivity> controller = Robolectric.buildActivity(MoreQuotesActivity.class).setup();
        MoreQuotesActivity more = controller.get();
        RecyclerView text = list(more, false);
        // Page 1 of the viewpager is the text page, and the screen opens on it.
        assertEquals(1, ((ViewPager) more.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Arrays.asList("Learn from yesterday, live for today.", "Keep calm and find the remote."),
                rows(text).subList(0, 2));
        // A rotation: the framework builds the screen and its fragments again.
        controller.recreate();
        // After recreate, controller.get() returns the new activity, and its text list again
        // starts with the newest text.
        assertEquals("Learn from yesterday, live for today.", rows(list(controller.get(), false)).get(0));
    }

    @Test
    public void refreshAfterAFailedFirstLoadShowsTheLatestAndTopLikedImages() throws Exception {
        // The URL is saved so it can be restored; each pass first points it at a path where the
        // first load fails with a server error.
        String url = AppConfig.serverUrl;
        for (int button : new int[] {R.id.button_all_latest, R.id.button_all_top}) {
            AppConfig.serverUrl = url.replace("api.php", "missing");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(button).performClick();
            waitUntil(() -> texts(main, R.id.tv_empty).contains("Server error, please try again"));
            AppConfig.serverUrl = url;
            // With the URL restored, one pull on the first shown refresh layout must load the
            // right list: top-liked starts with 230 likes and latest with 2.
            pull((ViewGroup) views(main.getWindow().getDecorView(), R.id.refresh).get(0));
            assertEquals(button == R.id.button_all_top ? "230" : "2", rows(list(main, true)).get(0));
        }
    }

    @Test
    public void topLikedFromHomeShowsMostLikedFirstAndRefreshes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_all_top).performClick();
        RecyclerView grid = list(main, true);
        // Highest likes first: 230, 180, 150, 120 and 110, then the ad slot.
        assertEquals(Arrays.asList("230", "180", "150", "120", "110", AD), rows(grid).subList(0, 6));
        assertEquals("Small steps still move you forward.", rows(list(main, false)).get(0));
        // The page's view is rebuilt, so the grid must be looked up again; the new view must still
        // start with 230.
        rebuildView(FragmentManager.findFragment(grid));
        grid = list(main, true);
        assertEquals("230", rows(grid).get(0));

        // Quote 23 sits at index 4 with 110 likes; after the like and the pull, that row reads
        // 111.
        like("23");
        pull((ViewGroup) grid.getParent());
        waitUntil(() -> !rows(list(main, true)).get(4).equals("110"));
        assertEquals("111", rows(list(main, true)).get(4));
        assertFalse(((SwipeRefreshLayout) grid.getParent()).isRefreshing());
        assertDetailsShowReloadedQuotes(main, 0, "230");
    }

    @Test
    public void popularFromHomeShowsMostViewedFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_all_popular).performClick();
        // The order here is not by likes, e.g. 88 comes before 180, so this list follows a
        // different ranking from top liked.
        assertEquals(Arrays.asList("230", "150", "88", "180", "110", AD), rows(list(main, true)).subList(0, 6));
        rebuildView(FragmentManager.findFragment(list(main, true)));
        assertEquals("230", rows(list(main, true)).get(0));
        RecyclerView texts = list(main, false);
        List<String> text = rows(texts);
        assertEquals("Small steps still move you forward.", text.get(0));
        assertEquals("A calm mind sees further.", text.get(7));

        // The end of the text list asks for the next page in 500 ms; the user goes back at once.
        texts.scrollBy(0, 100000);
        // Popping the screen right after the scroll leaves the next-page request pending with the
        // list gone; the one-second idle lets it run, and home must still be shown.
        main.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.findViewById(R.id.ll_home).isShown());
    }

    @Test
    public void favouritesShowTheUsersLikedQuotesOnlyWhenSignedIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_favourites).performClick();
        // Signed out, both pages show an empty message, two in all.
        waitUntil(() -> texts(main, R.id.tv_empty).size() == 2);
        assertEquals(Arrays.asList("No internet connection", "No internet connection"), texts(main, R.id.tv_empty));

        // The session is stored while the activity runs, and clicking the tab again reloads both
        // pages as user 1.
        new UserSession(main).setLogin("1", "Demo User", "demo@example.com", "1", "0");
        main.findViewById(R.id.button_nav_favourites).performClick();
        assertEquals(Arrays.asList("180", "150", "230", "120"), rows(list(main, true)));
        assertEquals(Arrays.asList("Sunsets prove that endings can be beautiful.",
                "Small steps still move you forward.", "Listen more than you speak."), rows(list(main, false)));
    }

    @Test
    public void myUploadsShowOwnQuotesWithTheApprovedMarkAndTextOnItsTab() {
        new UserSession(app).setLogin("1", "Demo User", "demo@example.com", "1", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_my_uploads).performClick();
        // The first own upload has 0 likes and no approved mark; the other two show the mark.
        assertEquals(Arrays.asList("0", "2 approved", "4 approved"), rows(list(main, true)));
        // While the image tab is selected, no text list with rows is shown.
        assertNull(find(main.getWindow().getDecorView(), false));
        rebuildView(FragmentManager.findFragment(list(main, true)));
        assertEquals(Arrays.asList("0", "2 approved", "4 approved"), rows(list(main, true)));

        ((TabLayout) main.findViewById(R.id.tabs_my_uploads)).getTabAt(1).view.performClick();
        assertEquals(Arrays.asList("Green is the colour of a new start.",
                "Learn from yesterday, live for today. approved", "Keep calm and find the remote. approved"),
                rows(list(main, false)));
    }

    @Test
    public void pagingReachesTheEndWithAdSlotsEveryIntervalButNoneAfterTheLastQuote() {
        // With an ad every 9 quotes and 27 image quotes, slots fall at indexes 9 and 19; a third
        // would follow the last quote, so none appears there.
        AppConfig.adInterval = 9;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_all_latest).performClick();
        RecyclerView grid = list(main, true);
        // Scrolls until the footer spinner hides, so every page the server has is loaded.
        scrollToEnd(grid);
        assertEquals(Arrays.asList("2", "4", "19", "3", "110", "52", "36", "28", "66", AD,
                "7", "180", "40", "21", "99", "58", "5", "150", "12", AD,
                "77", "33", "9", "230", "64", "15", "88", "45", "120"), rows(grid));
        rebuildView(FragmentManager.findFragment(grid));
        // After the view is rebuilt, the grid starts again from its first rows.
        assertEquals(Arrays.asList("2", "4", "19"), rows(list(main, true)).subList(0, 3));

        RecyclerView text = list(main, false);
        scrollToEnd(text);
        List<String> rows = rows(text);
        // 28 rows including the two ad slots mean 26 text quotes; index 27 is the last quote the
        // server lists.
        assertEquals(28, rows.size());
        assertEquals(Arrays.asList(AD, AD), Arrays.asList(rows.get(9), rows.get(19)));
        assertEquals("Laugh first, explain later.", rows.get(27));
    }

    /** Destroys and builds again a page's view, as a pager does with a page beyond its offscreen limit. */
    static void rebuildView(Fragment page) {
        // commitNow runs each transaction at once, so the view is destroyed before it is built
        // again, while detach keeps the fragment instance itself.
        page.getParentFragmentManager().beginTransaction().detach(page).commitNow();
        page.getParentFragmentManager().beginTransaction().attach(page).commitNow();
    }

    /** In a list of more than 1000 quotes, the row at 1000 is a quote row, not an ad slot. */
    @Test
    public void rowsPastTheThousandthAreStillQuotes() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Quote text = Quote.listFromJson(api("method", "text_quotes_latest", "page", "1").getJSONArray("quotes")).get(0);
        Quote image = Quote.listFromJson(api("method", "image_quotes_latest", "page", "1").getJSONArray("quotes")).get(0);
        // One real quote of each kind is copied 1001 times, so both lists reach index 1000.
        ArrayList<Quote> texts = new ArrayList<>(Collections.nCopies(1001, text));
        ArrayList<Quote> images = new ArrayList<>(Collections.nCopies(1001, image));
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        for (RecyclerView.Adapter<?> adapter : Arrays.asList(new QuoteListAdapter(activity, false, texts, texts),
                new ImageQuotesAdapter(activity, false, images, images))) {
            rv.setAdapter(adapter);
            // A holder for the view type at position 1000 has no native ad layout, which shows
            // that the type is a quote row.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rv, adapter.getItemViewType(1000));
            assertNull(row.itemView.findViewById(R.id.rl_native_ad));
        }
    }

    /** Scrolls down until the list's loading footer is gone: the server has no next page. */
    static void scrollToEnd(RecyclerView rv) {
        // At most five rounds, each scrolling far down and waiting until the adapter grows or the
        // footer hides; the assert after the loop fails if five rounds were not enough.
        for (int i = 0; i < 5 && !footerGone(rv); i++) {
            int before = rv.getAdapter().getItemCount();
            rv.scrollBy(0, 100000);
            waitUntil(() -> rv.getAdapter().getItemCount() > before || footerGone(rv));
        }
        assertTrue(footerGone(rv));
    }

    private static boolean footerGone(RecyclerView rv) {
        View spinner = rv.findViewById(R.id.pb);
        // A missing pb view does not count as gone, so a list whose footer has not been laid out
        // yet keeps scrolling.
        return spinner != null && spinner.getVisibility() == View.GONE;
    }

    @Test
    public void serverErrorRetryUnauthorizedAndBlockedReplies() {
        String url = AppConfig.serverUrl;
        AppConfig.serverUrl = url.replace("api.php", "missing");
        MoreQuotesActivity more = Robolectric.buildActivity(MoreQuotesActivity.class).setup().get();
        // Both pages show an empty message; the first reports a server error.
        waitUntil(() -> texts(more, R.id.tv_empty).size() == 2);
        assertEquals("Server error, please try again", texts(more, R.id.tv_empty).get(0));
        AppConfig.serverUrl = url;
        // Every shown retry button is clicked after the URL is restored.
        for (View retry : views(more.getWindow().getDecorView(), R.id.btn_empty_try)) retry.performClick();
        assertEquals("Learn from yesterday, live for today.", rows(list(more, false)).get(0));

        // User 99 gets the unauthorized reply and user 2 the blocked one; each screen adds two
        // dialogs, so the count goes from 2 to 4.
        new UserSession(app).setLogin("99", "Nobody", "nobody@example.com", "0", "0");
        Robolectric.buildActivity(MoreQuotesActivity.class).setup();
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        new UserSession(app).setLogin("2", "Blocked User", "blocked@example.com", "0", "0");
        Robolectric.buildActivity(MoreQuotesActivity.class).setup();
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 4);
        List<String> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View title = dialog.findViewById(R.id.alertTitle);
            // The title is prefixed only when it is shown, so the blocked dialogs appear with the
            // message alone.
            dialogs.add((title.isShown() ? ((TextView) title).getText() + ": " : "")
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        assertEquals(Arrays.asList("Unauthorized access: Unauthorized access", "Unauthorized access: Unauthorized access",
                "Your account has been blocked", "Your account has been blocked"), dialogs);
    }

    /** After a refresh, a tapped row opens details holding each reloaded quote once, the tapped one as shown. */
    @SuppressWarnings("unchecked")
    private static void assertDetailsShowReloadedQuotes(MainActivity main, int row, String likes) {
        // Taps the given row of the refreshed grid and reads the details Intent it starts.
        tapItem(list(main, true), row);
        Intent details = shadowOf(main).getNextStartedActivity();
        List<Quote> quotes = (List<Quote>) details.getSerializableExtra("arr");
        Set<String> ids = new HashSet<>();
        for (Quote quote : quotes) ids.add(quote.getId());
        // If the set of ids is as large as the list, no quote appears twice after the reload.
        assertEquals(quotes.size(), ids.size());
        // pos indexes the passed list, and the quote at that index must carry the likes the row
        // showed.
        assertEquals(likes, quotes.get(details.getIntExtra("pos", -1)).getLikeCount());
    }

    /** Likes a quote as the demo user, through the server's protocol. */
    private void like(String quoteId) throws Exception {
        // Posts get_image_like with like 1 as user 1; the reply is closed without being read.
        MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("method", "get_image_like").addFormDataPart("quote_id", quoteId)
                .addFormDataPart("like", "1").addFormDataPart("user_id", "1").build();
        new OkHttpClient().newCall(new Request.Builder().url(server.getApiUrl()).post(form).build()).execute().close();
    }

    /** The quote list (rv_latest) on screen once it shows rows: the image grid or the text list. */
    static RecyclerView list(Activity activity, boolean grid) {
        RecyclerView[] found = new RecyclerView[1];
        // The list is assigned inside the condition so it can be returned once the wait ends.
        waitUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), grid)) != null);
        return found[0];
    }

    static RecyclerView find(View root, boolean grid) {
        for (View view : views(root, R.id.rv_latest)) {
            RecyclerView rv = (RecyclerView) view;
            // Only an exact LinearLayoutManager counts as a list; any other manager, including a
            // GridLayoutManager (a subclass of it), counts as a grid.
            boolean isGrid = rv.getLayoutManager().getClass() != LinearLayoutManager.class;
            // More than one item is required, so a list that holds only its footer is skipped.
            if (isGrid == grid && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1) return rv;
        }
        return null;
    }

    /** The views with that id that are shown, in layout order. */
    static List<View> views(View view, int id) {
        List<View> found = new ArrayList<>();
        // Depth-first, with a parent before its children; isShown also requires every ancestor to
        // be visible.
        if (view.getId() == id && view.isShown()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /**
     * What each row (the loading footer left out) shows: a text quote's text, an image quote's
     * likes count or a video's title, with " approved" where the approved mark shows; an ad slot's
     * headline ("" while empty).
     */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView rv) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type -1 is the loading footer, which is left out.
            if (adapter.getItemViewType(i) == -1) continue;
            // Each row is bound into a new holder rather than the one on screen, so rows beyond
            // the visible area are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView shown = null;
            // The first of these ids found in the row is used, checked in this order.
            for (int id : new int[] {R.id.tv_quote, R.id.tv_img_likes, R.id.item_video_title, R.id.ad_headline}) {
                if (shown == null) shown = row.findViewById(id);
            }
            // A row with none of these ids, such as an empty ad slot, reads as "".
            String text = shown == null ? "" : shown.getText().toString();
            // The approved mark counts only when it is VISIBLE.
            View mark = row.findViewById(R.id.iv_img_status);
            rows.add(mark != null && mark.getVisibility() == View.VISIBLE ? text + " approved" : text);
        }
        return rows;
    }

    /**
     * A finger pulling the list down from its top, as a user starts a refresh. SwipeRefreshLayout
     * calls its listener when its spinner's animation ends, which a view learns when the frame that
     * ends it is drawn; Robolectric draws no frames, so the test tells the spinner that it ended.
     */
    static void pull(ViewGroup refresh) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // The touch starts 10 px from the top, at the horizontal centre.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves in 50 px steps from y 60 to 1160 drag the spinner far enough to start a refresh.
        for (int y = 60; y <= 1200; y += 50) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Releasing at y 1200 leaves the layout refreshing, which the next assert checks.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(((SwipeRefreshLayout) refresh).isRefreshing());
        // onAnimationEnd is a protected method of View, so it is reached by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Each ImageView child of the layout is the spinner.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ImageView) animationEnd.invoke(refresh.getChildAt(i)); // the spinner
        }
    }
}
