/*
 * Robolectric tests that start SearchQuotes with a query and a tab index, then compare what each
 * results page lists against the stub server's answers. The search helper builds the activity from
 * the two extras. The rows helper keeps polling the whole window for rv_search lists until the
 * list for the asked page holds enough items, then reads its rows. The no-result test instead
 * waits for the three empty-state messages.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.quotesdiary.SearchQuotes;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import app.videos.ui.VideoAdsAdapter;

/**
 * SearchQuotes as the lists start it (extras "search" and "pos"): image, text and video results
 * of the stub server, the tab "pos" names shown first, and the messages for no result.
 */
public class SearchTest extends AppTestBase {

    @Test
    public void eachPosOpensItsTabOfResults() {
        SearchQuotes images = search("love", 0);
        assertEquals(0, ((ViewPager) images.findViewById(R.id.vp_search)).getCurrentItem());
        assertEquals(Arrays.asList("2", "19", "3", "36", "180", "58", "77", "64", "120"), rows(images, 0));

        SearchQuotes texts = search("Flowers", 1);
        assertEquals(1, ((ViewPager) texts.findViewById(R.id.vp_search)).getCurrentItem());
        assertEquals(Arrays.asList("Wild flowers do not ask for permission.", "Flowers grow where you water them."),
                rows(texts, 1));

        SearchQuotes videos = search("funny", 2);
        assertEquals(2, ((ViewPager) videos.findViewById(R.id.vp_search)).getCurrentItem());
        assertEquals(Arrays.asList("Goat on a trampoline", "Parrot sings along", "Baby laughs at bubbles",
                "Dog learns to skate", "Cat meets a cucumber"), rows(videos, 2));
    }

    @Test
    public void noResultShowsTheNoQuotesAndNoVideosMessages() {
        SearchQuotes activity = search("zebra", 1);
        // Pages attach and load asynchronously, so this waits until all three empty views exist
        // before their texts are compared.
        waitUntil(() -> QuoteListsTest.texts(activity, R.id.tv_empty).size() == 3);
        assertEquals(Arrays.asList("No quotes found", "No quotes found", "No videos found"),
                QuoteListsTest.texts(activity, R.id.tv_empty));
    }

    private SearchQuotes search(String text, int pos) {
        Intent intent = new Intent(app, SearchQuotes.class).putExtra("search", text).putExtra("pos", pos);
        return Robolectric.buildActivity(SearchQuotes.class, intent).setup().get();
    }

    /** The rows of a results page (0 image grid, 1 text list, 2 videos) once it shows some. */
    private static List<String> rows(SearchQuotes activity, int page) {
        // A one-element array lets the polling lambda hand its match out, since a captured local
        // must stay effectively final.
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(() -> {
            for (View view : QuoteListsTest.views(activity.getWindow().getDecorView(), R.id.rv_search)) {
                RecyclerView rv = (RecyclerView) view;
                // A list's page is inferred from its adapter or layout: a VideoAdsAdapter means
                // page 2, otherwise a grid means page 0, and anything else is page 1.
                int kind = rv.getAdapter() instanceof VideoAdsAdapter ? 2
                        : rv.getLayoutManager() instanceof GridLayoutManager ? 0 : 1;
                // Image and text lists must hold at least two items, and the video list at least
                // one. For example, a text list with a single row is not taken yet, and polling
                // goes on.
                if (kind == page && rv.getAdapter() != null && rv.getAdapter().getItemCount() > (page == 2 ? 0 : 1)) {
                    // A later match in the traversal overwrites an earlier one, so the last
                    // qualifying list wins.
                    found[0] = rv;
                }
            }
            // Returning true ends waitUntil. Otherwise it polls again until the page has loaded.
            return found[0] != null;
        });
        return QuoteListsTest.rows(found[0]);
    }
}
