/*
 * Drives MainActivity's Categories tab and the QuotesByCategory screen against the stub server
 * that AppTestBase starts, checking the names each grid lists, the screen and extras a tap sends,
 * how the quote list pages, and its empty, error and dialog states. Each tab test calls
 * categories() first, because tab() looks up the fragment shown in frame_layout. tab() then finds
 * a page's fragment by its "android:switcher:<viewpager id>:<page>" tag. quotes() builds
 * QuotesByCategory straight from the three extras that a grid tap puts in its intent, so that
 * screen is tested without going through the grid. The expected names, ids and counts are those of
 * the stub server's data.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.fragments.video.VideoCategoryViewActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.QuotesByCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.CategoryType;
import utils.AppConfig;
import utils.UserSession;

/** The Categories tab (CategoryFragment, CategoryListFragment) and the QuotesByCategory screen it opens. */
public class CategoriesTest extends AppTestBase {

    private MainActivity categories() {
        // A fresh MainActivity opens on home, so the Categories button is clicked and the test
        // waits until the ViewPager is visible, which shows the Categories fragment and its pages
        // are in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_nav_categories).performClick();
        waitUntil(() -> activity.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Taps a tab (video, image or text) and returns the grid of the page it shows. */
    private static RecyclerView tab(MainActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        // With a condition that already holds, waitUntil only idles the main looper once, so the
        // page switch and its loading run before the fragment is looked up.
        waitUntil(() -> true);
        Fragment categories = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // The page index is the tab's place in this list: video 0, image 1, text 2. So tv_tab_text
        // looks up the tag "android:switcher:<viewpager id>:2".
        int page = Arrays.asList(R.id.tv_tab_video, R.id.tv_tab_image, R.id.tv_tab_text).indexOf(tabId);
        Fragment shown = categories.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
        // requireView throws if that page's view has not been created yet.
        return shown.requireView().findViewById(R.id.rv_category);
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so a grid longer than its
     * screen would be cut short here.
     */
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_category_grid)).getText().toString());
        }
        return names;
    }

    /**
     * pos follows tab()'s order: 1 makes the screen list image quotes and 2 text quotes, as the
     * tests below rely on.
     */
    private static QuotesByCategory quotes(int pos, String cid, String cname) {
        Intent intent = new Intent().putExtra("cid", cid).putExtra("cname", cname).putExtra("pos", pos);
        return Robolectric.buildActivity(QuotesByCategory.class, intent).setup().get();
    }

    private static String emptyText(QuotesByCategory activity) {
        return ((TextView) activity.findViewById(R.id.tv_empty)).getText().toString();
    }

    @Test
    public void tabsShowTheServersCategoriesByName() {
        MainActivity activity = categories();
        List<String> video = Arrays.asList("Funny", "Nature", "Wisdom");
        assertEquals(video, names(tab(activity, R.id.tv_tab_video)));
        assertEquals(Arrays.asList("Friendship", "Life", "Love", "Motivation"), names(tab(activity, R.id.tv_tab_image)));
        // The text tab lists the video categories (text quotes belong to them).
        assertEquals(video, names(tab(activity, R.id.tv_tab_text)));
    }

    @Test
    public void searchFiltersTheGridAndATapOpensTheCategory() {
        MainActivity activity = categories();
        RecyclerView grid = tab(activity, R.id.tv_tab_image);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setIconified(false);
        // The upper-case query still leaves "Life", so the filter ignores case. None of the other
        // image categories (Friendship, Love, Motivation) contains "li".
        search.setQuery("LI", false);
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals(Arrays.asList("Life"), names(grid));
        tapItem(grid, 0);
        // tapItem already idled the looper, so the started intent can be read without waiting.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuotesByCategory.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("cid"));
        assertEquals("Life", intent.getStringExtra("cname"));
        // pos 1 is the image tab's index, passed on so QuotesByCategory lists image quotes.
        assertEquals(1, intent.getIntExtra("pos", -1));
    }

    @Test
    public void textAndVideoTabsOpenTheirScreens() {
        MainActivity activity = categories();
        // Item 1 of the text tab is "Nature", the second video category, so its cid is 6 and pos 2
        // marks a text list.
        tapItem(tab(activity, R.id.tv_tab_text), 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuotesByCategory.class.getName(), intent.getComponent().getClassName());
        assertEquals("6", intent.getStringExtra("cid"));
        assertEquals("Nature", intent.getStringExtra("cname"));
        assertEquals(2, intent.getIntExtra("pos", -1));

        // Item 2 of the video tab is "Wisdom". That tap puts no extras in the intent and hands the
        // category over in the static CategoryType.current.
        tapItem(tab(activity, R.id.tv_tab_video), 2);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCategoryViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7", CategoryType.current.getKey());
        assertEquals("Wisdom", CategoryType.current.getTitle());
    }

    @Test
    public void quotesByCategoryShowsItsQuotesAndPagesToTheEnd() throws Exception {
        // Love has 9 image quotes: one page, then an empty second page ends the list.
        QuotesByCategory activity = quotes(1, "1", "Love");
        RecyclerView list = activity.findViewById(R.id.rv_quote_by_cat);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // 9 quotes, an ad slot after the fifth, and the loading footer.
        assertEquals(api("method", "get_image_quotes_cat_id", "cat_id", "1", "page", "1")
                .getJSONArray("quotes").length() + 2, list.getAdapter().getItemCount());
        // Scrolling far past the end brings the footer into view, which makes the list ask for
        // page 2.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.findViewById(R.id.pb).getVisibility() == View.GONE);
        // The count stays 11 (9 quotes, the ad slot, the footer): the empty second page adds no
        // rows, and the footer row stays with only its progress bar hidden.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_empty).getVisibility());

        // Its search opens SearchQuotes on the image tab, the kind of quote it lists.
        Toolbar toolbar = activity.findViewById(R.id.tb_quotes_by_cat);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("heart", true);
        // SearchQuotes numbers its tabs from 0, so the image list that QuotesByCategory opened
        // with pos 1 sends pos 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("pos", -1));
    }

    @Test
    public void quotesByCategoryShowsTheEmptyAndServerErrorStates() {
        // A text list of an image category has no quotes.
        QuotesByCategory empty = quotes(2, "1", "Love");
        waitUntil(() -> empty.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.err_no_quotes_found), emptyText(empty));

        // A path the server answers with an error page instead of JSON.
        AppConfig.serverUrl = server.getApiUrl().replace("api.php", "files/none");
        // With the server URL pointing at a missing file, the reply is not JSON, and the screen
        // shows err_server instead of err_no_quotes_found.
        QuotesByCategory error = quotes(2, "5", "Funny");
        waitUntil(() -> error.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.err_server), emptyText(error));
        assertEquals(View.GONE, error.findViewById(R.id.rv_quote_by_cat).getVisibility());
    }

    @Test
    public void quotesByCategoryShowsTheUnauthorizedAndBlockedReplies() throws Exception {
        UserSession session = new UserSession(app);
        // User id 99 is not known to the stub server, which answers with an unauthorized reply.
        // The expected message is taken from the server's own reply to the same request.
        session.setLogin("99", "Nobody", "nobody@example.com", "0", "0");
        quotes(2, "5", "Funny");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog unauthorized = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_unauth_access),
                ((TextView) unauthorized.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(api("method", "get_text_quotes_cat_id", "cat_id", "5", "user_id", "99").getString("message"),
                ((TextView) unauthorized.findViewById(android.R.id.message)).getText().toString());

        // User id 2 is the stub server's blocked user, whose reply carries a different message.
        session.setLogin("2", "Blocked User", "blocked@example.com", "0", "0");
        quotes(2, "5", "Funny");
        // The latest dialog stays the first one until the second screen shows its own, so the test
        // waits for it to change.
        waitUntil(() -> ShadowDialog.getLatestDialog() != unauthorized);
        assertEquals(api("method", "get_text_quotes_cat_id", "cat_id", "5", "user_id", "2").getString("message"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backGoesHomeOnlyWhenBackToHomeIsSet() {
        // With backToHome set, back starts MainActivity, sets selectedTab from "1" back to "0" and
        // finishes, as asserted below.
        AppConfig.backToHome = true;
        AppConfig.selectedTab = "1";
        QuotesByCategory activity = quotes(1, "1", "Love");
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0", AppConfig.selectedTab);
        assertTrue(activity.isFinishing());

        // The flag is used once: the next back press only closes the screen.
        QuotesByCategory again = quotes(1, "1", "Love");
        again.onBackPressed();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }
}
