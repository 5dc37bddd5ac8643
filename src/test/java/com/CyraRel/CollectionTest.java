/*
 * Tests MainActivity's collection tab and MyCollectionDetail on images held by FakeMediaProvider,
 * which is registered before each test under the authority "media" so that the app's MediaStore
 * inserts, queries and deletes reach its rows. Each test first saves images with save(). grid()
 * then starts MainActivity once, switches to the collection tab and waits until the page fragment
 * with the wanted "someInt" argument has a view. Sharing is checked by taking the EXTRA_STREAM Uri
 * out of the chooser intent and comparing it to the Uri that save() got back.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.MyCollectionDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My collection (MainActivity's tab = CategoryFragment3): its two pages list the saved images
 * that MediaStore holds (FakeMediaProvider), and the grid and MyCollectionDetail share and delete.
 */
public class CollectionTest extends AppTestBase {

    FakeMediaProvider media;
    MainActivity main;

    @Before
    public void startMedia() {
        // Registering under "media", the authority of MediaStore Uris, makes the app's content
        // resolver calls land here. It must happen before any save().
        media = Robolectric.buildContentProvider(FakeMediaProvider.class).create("media").get();
    }

    @Test
    public void tabsListTheQuotesFolderAndTheAppFolder() {
        // The assertions below show that page 0 lists only the image directly in "Quotes Diary/My
        // Quotes" (1), page 1 only the two directly in "Quotes Diary", and "Other app" appears on
        // neither.
        save("Quotes Diary/My Quotes");
        save("Quotes Diary");
        save("Quotes Diary");
        save("Other app");
        RecyclerView quotes = grid(0);
        assertEquals("My Quotes", ((TextView) main.findViewById(R.id.tv_tab_image)).getText().toString());
        waitUntil(() -> quotes.getChildCount() == 1);
        // The text tab is switched to first so that page 1's fragment creates its view before
        // grid(1) waits for it.
        main.findViewById(R.id.tv_tab_text).performClick();
        RecyclerView saved = grid(1);
        waitUntil(() -> saved.getChildCount() == 2);
    }

    @Test
    public void gridSharesAndDeletesAfterConfirmation() {
        Uri first = save("Quotes Diary/My Quotes");
        Uri second = save("Quotes Diary/My Quotes");
        RecyclerView grid = grid(0);
        waitUntil(() -> grid.getChildCount() == 2);
        // The first row is the image saved first, so its share button must send Uri first.
        grid.getChildAt(0).findViewById(R.id.iv_my_share).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(first, shared(shadowOf(main).getNextStartedActivity()));

        grid.getChildAt(0).findViewById(R.id.iv_my_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted until the dialog is confirmed, so both rows are still there.
        assertEquals(2, media.rows.size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Right away, the last row shown (the image that is left) shares that image.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_my_share).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(second, shared(shadowOf(main).getNextStartedActivity()));
        // Deleting takes longer than the share above, so the grid is waited on until it has shrunk
        // to one row.
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals(1, media.rows.size());
        assertEquals(app.getString(R.string.image_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailSharesAndDeletesTheImageShown() {
        Uri image = save("Quotes Diary/My Quotes");
        RecyclerView grid = grid(0);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.iv_my).performClick();
        // openNext checks that the tap started MyCollectionDetail and launches it with a parcelled
        // copy of that intent.
        MyCollectionDetail detail = openNext(main, MyCollectionDetail.class);
        detail.findViewById(R.id.ll_my_coll_share).performClick();
        assertEquals(image, shared(shadowOf(detail).getNextStartedActivity()));

        detail.findViewById(R.id.ll_my_coll_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(detail::isFinishing); // its last image is gone
        assertTrue(media.rows.isEmpty());
    }

    /** An image saved into Pictures/<folder>, as the app saves through MediaStore. */
    private Uri save(String folder) {
        // Every saved image has the same name and type. The provider tells them apart only by the
        // _ID it assigns, so each call returns a new Uri.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "quote.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + folder);
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The grid of My collection's page (0 my quotes, 1 the app folder), MainActivity started. */
    private RecyclerView grid(int page) {
        // JUnit makes a new test object for each test, so main is null at the start of each one.
        // Later calls reuse the activity without switching tabs again.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.button_nav_collection).performClick();
        }
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // A one-element array lets the lambda hand the grid it finds back out.
        RecyclerView[] grid = new RecyclerView[1];
        waitUntil(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                // The pages are told apart by their "someInt" argument. A page whose view is not
                // created yet is skipped, and waitUntil keeps running the looper until one has.
                if (f.getArguments().getInt("someInt") == page && f.getView() != null) {
                    grid[0] = f.getView().findViewById(R.id.recyclerView_myCollection);
                }
            }
            return grid[0] != null;
        });
        return grid[0];
    }

    private static Uri shared(Intent chooser) {
        // A share goes through a chooser whose EXTRA_INTENT holds the send intent. That inner
        // intent's EXTRA_STREAM is the shared image's Uri.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }
}
