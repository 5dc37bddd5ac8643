/*
 * Drives MainActivity's home screen under Robolectric and checks it against replies fetched from
 * the test server with api(...), so most expected counts and texts come from the same data the
 * screen loaded. Most tests start from home(), which builds the activity and waits for ll_home to
 * become visible before any assertion. The no-connection test builds the activity itself after
 * clearing the active network. The results of taps are read from the next started activity's
 * Intent, from the fragment manager's newest fragment or from the toolbar title.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.fragments.main.MoreQuotesActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.QuoteDetailsImage;
import com.CyraRel.quotesdiary.SearchQuotes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import app.category.CategoryFragment2;
import app.category.CategoryFragment4;
import app.category.CategoryFragment5;
import models.Quote;

/** MainActivity's first screen, HomeFragment, against the stub server's get_home. */
public class HomeTest extends AppTestBase {

    /**
     * Runs the activity through setup, then blocks in waitUntil until ll_home is visible, which
     * the tests take as the point where the home lists are filled; reading views earlier could
     * find them empty.
     */
    private MainActivity home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Reads a view's shown text by id; the cast throws ClassCastException if the id belongs to a
     * view that is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersHomeLists() throws Exception {
        MainActivity activity = home();
        // Fetched after the screen has loaded, so the expected values describe the same server
        // data the activity shows.
        JSONObject reply = api("method", "get_home");
        // Only the text section is shown; each count is the length of its list.
        assertEquals("10 Quotes", text(activity, R.id.tv_no_text));
        // The latest count is built from the reply, e.g. a list of 12 gives "12 Quotes", even
        // though that section is hidden below.
        assertEquals(reply.getJSONArray("latest").length() + " Quotes", text(activity, R.id.tv_no_latest));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_home_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_home_latest).getVisibility());
        RecyclerView texts = activity.findViewById(R.id.rv_home_text);
        // The adapter holds exactly the 10 rows that tv_no_text reports.
        assertEquals(10, texts.getAdapter().getItemCount());
        // getChildAt(0) is the first laid-out row, so this compares the reply's first text quote
        // with the first row actually on screen.
        assertEquals(reply.getJSONArray("text").getJSONObject(0).getString("quote"),
                ((TextView) texts.getChildAt(0).findViewById(R.id.tv_quote)).getText().toString());
        // The row's views icon is tinted black.
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) texts.getChildAt(0).findViewById(R.id.iv_views_text)).getColorFilter());
        // The featured quotes (7 in the seed) are the pages of vp_home, each with its like count.
        ViewPager featured = activity.findViewById(R.id.vp_home);
        assertEquals(reply.getJSONArray("featured").length(), featured.getAdapter().getCount());
        // Page 0 of the pager is matched with featured[0]; the likes value is compared as the raw
        // string from the reply.
        assertEquals(reply.getJSONArray("featured").getJSONObject(0).getString("likes"),
                ((TextView) featured.getChildAt(0).findViewById(R.id.tv_home_vp_like)).getText().toString());
        // Tapping the quote of the day opens it alone in the image details screen.
        activity.findViewById(R.id.iv_home_quote_of_day).performClick();
        // getNextStartedActivity consumes the recorded Intent, so each started activity can be
        // read this way only once.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuoteDetailsImage.class.getName(), details.getComponent().getClassName());
        // pos 0 in a one-element arr means the details screen can show nothing but the quote of
        // the day.
        assertEquals(0, details.getIntExtra("pos", -1));
        @SuppressWarnings("unchecked")
        ArrayList<Quote> arr = (ArrayList<Quote>) details.getSerializableExtra("arr");
        assertEquals(1, arr.size());
        assertEquals(reply.getJSONArray("quote_of_day").getJSONObject(0).getString("id"), arr.get(0).getId());
    }

    @Test
    public void retryAfterNoConnectionLoadsHome() {
        // The current network info is saved so it can be restored later; setting it to null makes
        // the device report no active network while the activity starts.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> true);
        // With no network, the empty frame shows the not-connected string and ll_home stays
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(app.getString(R.string.err_internet_not_conn), text(activity, R.id.tv_empty));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_home).getVisibility());

        // The network is restored before the retry tap, so the reload that the tap starts sees a
        // connection.
        shadowOf(cm).setActiveNetworkInfo(connected);
        activity.findViewById(R.id.btn_empty_try).performClick();
        waitUntil(() -> activity.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        // A successful retry hides the empty frame again and fills the text section with its 10
        // quotes.
        assertEquals(View.GONE, activity.findViewById(R.id.fl_empty).getVisibility());
        assertEquals("10 Quotes", text(activity, R.id.tv_no_text));
    }

    @Test
    public void pullToRefreshReloadsTheTextQuotes() throws Exception {
        MainActivity activity = home();
        RecyclerView texts = activity.findViewById(R.id.rv_home_text);
        // The first row's text is kept so the test can later prove that the list was replaced.
        String newest = ((TextView) texts.getChildAt(0).findViewById(R.id.tv_quote)).getText().toString();
        // The demo user deletes the newest text quote (54, theirs) on the server.
        assertEquals("1", api("method", "delete_quote", "quote_id", "54", "user_id", "1").getString("code"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection and
        // called directly, which is the callback a real pull reaches; setRefreshing(true) above
        // puts the layout into the state that the next wait expects to see cleared.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        // Waits for the spinner to stop and then for ll_home to be visible, so the assertions read
        // the reloaded data.
        waitUntil(() -> !refresh.isRefreshing());
        waitUntil(() -> activity.findViewById(R.id.ll_home).getVisibility() == View.VISIBLE);
        // The text list is replaced, not appended to: still 10, without the deleted quote.
        assertEquals("10 Quotes", text(activity, R.id.tv_no_text));
        assertEquals(10, texts.getAdapter().getItemCount());
        String first = ((TextView) texts.getChildAt(0).findViewById(R.id.tv_quote)).getText().toString();
        // The first row must differ from the text remembered before the deletion.
        assertFalse(first.equals(newest));
        // get_home is fetched only now, after the deletion, so its first text quote is the one the
        // reloaded list should start with.
        JSONObject reply = api("method", "get_home");
        assertEquals(reply.getJSONArray("text").getJSONObject(0).getString("quote"), first);
        // The featured pager holds the reloaded quotes once each.
        assertEquals(reply.getJSONArray("featured").length(),
                ((ViewPager) activity.findViewById(R.id.vp_home)).getAdapter().getCount());
    }

    @Test
    public void allButtonsOpenTheirLists() {
        MainActivity activity = home();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        // These three arrays are parallel: index i pairs a button with the fragment class it must
        // show and the toolbar title it must set, e.g. button_all_top with CategoryFragment5 and
        // the topliked string.
        int[] buttons = {R.id.button_all_latest, R.id.button_all_top, R.id.button_all_popular};
        Class<?>[] screens = {CategoryFragment2.class, CategoryFragment5.class, CategoryFragment4.class};
        int[] titles = {R.string.latest, R.string.topliked, R.string.popular};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            waitUntil(() -> true);
            // The last entry in the fragment manager's list is taken as the fragment the button
            // just added.
            Fragment shown = activity.getSupportFragmentManager().getFragments()
                    .get(activity.getSupportFragmentManager().getFragments().size() - 1);
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.isVisible());
            assertEquals(app.getString(titles[i]), toolbar.getTitle().toString());
            // Back pops the category screen; checking that ll_home is shown makes each iteration
            // start from home.
            activity.onBackPressed();
            waitUntil(() -> true);
            assertTrue(activity.findViewById(R.id.ll_home).isShown());
        }
        // The text button starts a separate activity rather than a fragment, so it is checked
        // through the started Intent.
        activity.findViewById(R.id.button_all_text).performClick();
        assertEquals(MoreQuotesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchOpensSearchQuotes() {
        MainActivity activity = home();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        // The search field is the action view of the toolbar's search menu item.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setIconified(false);
        // Passing true submits the query, and the submission is what starts SearchQuotes.
        search.setQuery("love", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchQuotes.class.getName(), intent.getComponent().getClassName());
        assertEquals("love", intent.getStringExtra("search"));
        // The default of -1 means that reading 0 proves the extra was actually set.
        assertEquals(0, intent.getIntExtra("pos", -1));
    }
}
