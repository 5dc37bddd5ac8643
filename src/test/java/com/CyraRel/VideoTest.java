/*
 * Exercises the Videos tab of MainActivity, a category's video screen and VideoPlayerActivity
 * under Robolectric against the stub server: paging, ad rows, pull-to-refresh, view and download
 * counters, sharing and failure handling. The tests act as a user would, with clicks, touch events
 * and scrolling. They then read the server's state back through the same HTTP methods the app
 * uses, adding videos with uploadVideo to shift lists and looking up counters with video(id).
 * Setting AppConfig.serverUrl to DOWN and back makes requests fail partway through a test, and
 * each test checks that the screen can still retry. Robolectric draws no frames, so callbacks that
 * wait for a frame are called by reflection.
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.CyraRel.fragments.video.VideoCategoryViewActivity;
import com.CyraRel.fragments.video.VideoPlayerActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.SearchQuotes;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import models.VideoItem;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import storage.MediaStorage;
import utils.AppConfig;

/** The video screens against the stub server: the list tab, a category's videos and the player. */
public class VideoTest extends AppTestBase {

    @Test
    public void videoTabPagesWithoutShownIdsPutsAdSlotsAndRefreshes() throws Exception {
        RecyclerView list = openVideoTab();
        // Twelve rows are ten videos plus an ad row at indexes 5 and 11. Index 0 is the newest
        // video, and index 10 is the tenth video, because the ad at 5 shifts the later ones down
        // by one.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        // 10 newest videos with an ad slot after every 5th (AppConfig.adInterval)
        assertEquals("Sunflowers in the wind", rowText(list, 0));
        assertEquals("Dog learns to skate", rowText(list, 10));
        // The ad row is bound at once, but its text appears only once the ad has loaded, so the
        // test waits for it.
        waitUntil(() -> rowTexts(list, 5).contains("Sample ad"));

        // a new video shifts the server's list: the ids already shown keep "Dog learns to skate" out
        uploadVideo("5", "Brand new clip");
        scrollToEnd(list);
        // 15 = 12 + 3 rows: the new page's ad row at index 11, then three videos at 12 to 14.
        assertEquals(15, list.getAdapter().getItemCount());
        waitUntil(() -> rowTexts(list, 11).contains("Sample ad"));
        assertEquals(List.of("One minute of calm", "Waterfall at dawn", "Cat meets a cucumber"),
                List.of(rowText(list, 12), rowText(list, 13), rowText(list, 14)));

        // A refresh throws away the loaded pages and reloads page one: twelve rows again, now
        // headed by the uploaded clip.
        pullToRefresh(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 12 && "Brand new clip".equals(rowText(list, 0)));
    }

    @Test
    public void videoSearchOpensSearchQuotesOnTheVideoPage() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_videos).performClick();
        waitUntil(() -> ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search) != null);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu()
                .findItem(R.id.search).getActionView();
        // Submitting the query starts SearchQuotes with the text and a pos of 2, the value that
        // marks the videos page.
        search.setQuery("funny", true);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchQuotes.class.getName(), started.getComponent().getClassName());
        assertEquals("funny", started.getStringExtra("search"));
        assertEquals(2, started.getIntExtra("pos", -1));
    }

    @Test
    public void videoCategoryShowsItsTitleItsPagesAndABanner() throws Exception {
        // Six Funny uploads (cat_id "5") fill the first five rows and push the older Funny videos
        // down, so the category needs a second page.
        for (int i = 1; i <= 6; i++) uploadVideo("5", "Funny upload " + i);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_categories).performClick();
        Fragment categories = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        waitUntil(() -> videoCategoryGrid(categories) != null
                && videoCategoryGrid(categories).getChildCount() == 3);
        // tap sends real down and up touch events to the tile's centre, and then the test waits
        // for the activity it starts.
        tap(videoCategoryGrid(categories).getChildAt(0)); // "Funny" (sorted by name)
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoCategoryViewActivity.class.getName(), started.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(VideoCategoryViewActivity.class, started).setup().get();
        assertEquals("Funny", ((TextView) screen.findViewById(R.id.tool_title)).getText().toString());
        assertTrue(((LinearLayout) screen.findViewById(R.id.banner)).getChildAt(0) instanceof AdView);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows 0 to 4 are uploads 6 to 2, row 5 is an ad, and row 6 is upload 1, so row 7 is the
        // first of the category's earlier videos.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Funny upload 6", rowText(list, 0));
        assertEquals("Goat on a trampoline", rowText(list, 7));
        // a next page that fails to come is asked for again on the next scroll
        failNextPageThenLoadIt(list, "Server Currently Down");
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals("Cat meets a cucumber", rowText(list, 12));
    }

    @Test
    public void tappedVideoPlaysCountsAViewAndTappedRelatedVideosPlay() throws Exception {
        VideoPlayerActivity player = openPlayer();
        assertEquals("Sunflowers in the wind", text(player, R.id.single_title));
        // Counts under a thousand show as they are. 1900 shows as "1.9k", as the related video
        // below shows.
        assertEquals("700", text(player, R.id.single_views));
        assertEquals("25", text(player, R.id.single_downloads));
        assertEquals(Uri.parse(fileUrl("video_13.mp4")), playingUri(player));
        // Opening a video adds one to its totel_viewer on the server (700 to 701 here, 1900 to
        // 1901 below). This happens asynchronously, hence the wait.
        waitUntil(() -> video("13").optInt("totel_viewer") == 701);

        RecyclerView related = player.findViewById(R.id.recycler_suggestions);
        // Related videos are those of the playing video's category, Nature, and the list holds
        // five of them.
        waitUntil(() -> related.getAdapter().getItemCount() == 5); // the Nature videos
        assertEquals("Snow in the mountains", rowText(related, 1));
        row(related, 1).performClick();
        assertEquals("Snow in the mountains", text(player, R.id.single_title));
        assertEquals("1.9k", text(player, R.id.single_views));
        assertEquals(Uri.parse(fileUrl("video_11.mp4")), playingUri(player));
        waitUntil(() -> video("11").optInt("totel_viewer") == 1901);

        // Once the list has loaded again after the switch, tapping the entry for the video already
        // playing gives a toast and does not restart it.
        waitUntil(() -> related.getAdapter().getItemCount() == 5);
        row(related, 1).performClick();
        assertEquals("Already playing..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relatedVideosPageWithoutRepeatingOne() throws Exception {
        // Six more Nature videos make the related list longer than one page of ten.
        for (int i = 1; i <= 6; i++) uploadVideo("6", "Nature upload " + i);
        VideoPlayerActivity player = openPlayer();
        RecyclerView related = player.findViewById(R.id.recycler_suggestions);
        waitUntil(() -> related.getAdapter().getItemCount() == 10);
        // a new video shifts the list: the next page ("from=10") starts with one already listed
        uploadVideo("6", "Nature upload 7");
        NestedScrollView scroll = player.findViewById(R.id.single_player_nested);
        // Scrolling to the bottom of the content is what asks for the related list's next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        // the scroll listener hears of it on the next drawn frame, which Robolectric does not draw
        AppConfig.serverUrl = DOWN; // a failed request leaves no loader, and the next scroll asks again
        // Calls the observer's scroll dispatch directly, which reaches the activity's scroll
        // listener without a frame. With the server down, this first request fails.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        waitUntil(() -> "Server Currently Down".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the loader is hidden again, so the second dispatch, with the server
        // back, is allowed to ask for the page once more.
        assertEquals(View.GONE, player.findViewById(R.id.loader).getVisibility());
        AppConfig.serverUrl = server.getApiUrl();
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Only one new entry arrives, and all eleven titles differ, so the video that the shift
        // moved onto page two was not listed twice.
        waitUntil(() -> related.getAdapter().getItemCount() == 11);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 11; i++) titles.add(rowText(related, i));
        assertEquals(11, new HashSet<>(titles).size());
        assertEquals("Waterfall at dawn", titles.get(10));
    }

    @Test
    public void downloadSavesIntoMoviesCountsAndKeepsAnEarlierDownload() throws Exception {
        VideoPlayerActivity player = openPlayer();
        player.findViewById(R.id.single_btn_downloads).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The download shows a progress dialog titled "Downloading...", which reaches 100 and
        // closes when done.
        assertEquals("Downloading...", shadowOf(progress).getTitle().toString());
        waitUntil(() -> "Downloaded..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        File file = downloaded("video_13.mp4");
        // The saved file matches the bytes the server serves, and total_download goes from 25 to
        // 26.
        assertTrue(Arrays.equals(get(fileUrl("video_13.mp4")), Files.readAllBytes(file.toPath())));
        waitUntil(() -> video("13").optInt("total_download") == 26);

        // "Already Downloaded": the file is not fetched again, the download is still counted
        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        player.findViewById(R.id.single_btn_downloads).performClick();
        waitUntil(() -> "Downloaded..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Even though nothing was fetched, the second download is still counted, 26 to 27.
        waitUntil(() -> video("13").optInt("total_download") == 27);
    }

    @Test
    public void downloadCutOffSaysFailedKeepsNothingAndIsFetchedAgain() throws Exception {
        byte[] clip = get(fileUrl("video_13.mp4"));
        AtomicBoolean cut = new AtomicBoolean(true);
        // a file host whose connection drops halfway through the video while cut is set
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            boolean drop = cut.get();
            // A response length of 0 makes HttpServer use chunked encoding. The handler writes
            // half the clip and then throws, so the connection ends before the final chunk and the
            // client sees a cut-off body.
            exchange.sendResponseHeaders(200, drop ? 0 : clip.length);
            exchange.getResponseBody().write(clip, 0, drop ? clip.length / 2 : clip.length);
            exchange.getResponseBody().flush();
            if (drop) throw new IOException("connection dropped");
            exchange.close();
        });
        host.start();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
            // Puts the video straight into the static selection the player reads, with its URL
            // pointing at the cutting host. The other fields are left empty or "0".
            VideoItem.selectedVideo = new VideoItem("13", "6", "Sunflowers in the wind",
                    "http://127.0.0.1:" + host.getAddress().getPort() + "/files/video_13.mp4", "", "", "", "0", "0", "0");
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
            player.findViewById(R.id.single_btn_downloads).performClick();
            waitUntil(() -> "Download Failed".equals(ShadowToast.getTextOfLatestToast()));
            // A cut-off download gives no success toast and leaves no partial file, so the next
            // tap fetches it again.
            assertFalse(ShadowToast.showedToast("Downloaded.."));
            assertFalse(downloaded("video_13.mp4").exists());

            // With cutting off, the same button downloads the full clip.
            cut.set(false);
            player.findViewById(R.id.single_btn_downloads).performClick();
            waitUntil(() -> "Downloaded..".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(Arrays.equals(clip, Files.readAllBytes(downloaded("video_13.mp4").toPath())));
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void shareAndWhatsAppShareSendTheDownloadedFile() throws Exception {
        VideoPlayerActivity player = openPlayer();
        player.findViewById(R.id.single_btn_share).performClick();
        // Sharing first downloads the file and then offers a chooser for an ACTION_SEND with a
        // content Uri under the app's FileProvider authority. The null package leaves the target
        // app open.
        Intent shared = nextChooserTarget(player);
        assertEquals(null, shared.getPackage());
        assertEquals("video/*", shared.getType());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.CyraRel.fileprovider/movies/QuotesDiary/quotes-shayari_video_13.mp4"), uri);
        assertTrue(Arrays.equals(get(fileUrl("video_13.mp4")), Files.readAllBytes(downloaded("video_13.mp4").toPath())));

        // The other share button sends the same Uri but names a package. Each of the two shares
        // counts one download, so the total goes from 25 to 27.
        player.findViewById(R.id.single_btn_more).performClick();
        Intent whatsApp = nextChooserTarget(player);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(uri, whatsApp.getParcelableExtra(Intent.EXTRA_STREAM));
        waitUntil(() -> video("13").optInt("total_download") == 27);
    }

    @Test
    public void cancelledDownloadSaysSoAndSharesNothing() {
        VideoPlayerActivity player = openPlayer();
        // Holds the download's background work so the cancel tap surely comes before any of it
        // runs.
        PausedExecutorService worker = new PausedExecutorService(); // the download waits for the tap
        ShadowPausedAsyncTask.overrideExecutor(worker);
        player.findViewById(R.id.single_btn_share).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Download Cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The held task runs only after the cancel. Even then the toast stays the cancel one, no
        // chooser is started and no file is written.
        worker.runAll();
        waitUntil(() -> true);
        assertEquals("Download Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(player).getNextStartedActivity());
        assertFalse(downloaded("video_13.mp4").exists());
    }

    @Test
    public void videoTabSaysFailedWhenTheServerIsDown() {
        AppConfig.serverUrl = DOWN;
        RecyclerView list = openVideoTab();
        waitUntil(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        // a failed request leaves neither the loader nor the refresh spinner, and paging goes on
        assertEquals(View.GONE, ((View) list.getParent().getParent()).findViewById(R.id.loader).getVisibility());
        ShadowToast.reset();
        pullToRefresh(list);
        waitUntil(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed refresh must also stop the refresh spinner. Otherwise the next pull could not
        // start a new one.
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
        AppConfig.serverUrl = server.getApiUrl();
        pullToRefresh(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        ShadowToast.reset();
        // After a full page has loaded, a failed next-page request must still leave paging able to
        // go on.
        failNextPageThenLoadIt(list, "Failed");
    }

    // ---------------------------------------------------------------- helpers

    private RecyclerView openVideoTab() {
        // Opening the Videos tab shows its list with the id recycler.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_videos).performClick();
        return main.findViewById(R.id.recycler);
    }

    /** Taps the first video of the Videos tab, as a user does, and starts the player it asks for. */
    private VideoPlayerActivity openPlayer() {
        // The player needs these media and storage permissions for its download and share buttons
        // to go ahead without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openVideoTab();
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // The row's click is recorded on the application's shadow, and the player is then built
        // from exactly that intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
    }

    private static RecyclerView videoCategoryGrid(Fragment categories) {
        // The categories pager creates its pages under the tag "android:switcher:<pager
        // id>:<position>". Page 0 holds the video category grid. This returns null until that page
        // and its view exist.
        Fragment page = categories.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rv_category);
    }

    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap goes to the view's centre in window coordinates, through the root view as a real
        // touch would. The down and up come 50 ms apart.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Scrolls down, as a user does, until the list's next page arrives. */
    /** With the server down, scrolls until the next page fails with that toast; with it back, scrolling loads that page. */
    private void failNextPageThenLoadIt(RecyclerView list, String toast) {
        AppConfig.serverUrl = DOWN;
        waitUntil(() -> {
            // Each attempt scrolls 500 px further until the failed page's toast shows.
            list.scrollBy(0, 500);
            return toast.equals(ShadowToast.getTextOfLatestToast());
        });
        AppConfig.serverUrl = server.getApiUrl();
        // Scrolling back up leaves room for scrollToEnd's downward scrolls to move the list again
        // and so reach its scroll listener.
        list.scrollBy(0, -500);
        scrollToEnd(list);
    }

    private static void scrollToEnd(RecyclerView list) {
        // Keeps the count from before, so the loop ends only once a new page has added rows.
        int count = list.getAdapter().getItemCount();
        waitUntil(() -> {
            list.scrollBy(0, 500);
            return list.getAdapter().getItemCount() > count;
        });
    }

    /** Drags the list's refresh layout down from the top, far enough to start a refresh. */
    private static void pullToRefresh(RecyclerView list) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        // The drag only starts a refresh when the list can't scroll further up, so the test waits
        // until it is really at the top.
        waitUntil(() -> !list.canScrollVertically(-1));
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        float x = layout.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sends a down at y = 0, moves every 100 px, and an up at y = 1000, each 100 ms apart, far
        // enough past the trigger distance to start a refresh.
        for (int y = 0; y <= 1000; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 1000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        assertTrue(layout.isRefreshing());
        // the spinner's animation ends on a drawn frame, which Robolectric does not draw
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Ends any running animation on the layout's children by hand, so the spinner settles
            // into its refreshing state.
            if (layout.getChildAt(i).getAnimation() != null) {
                ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    /** The list's row at position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Scrolling the position to the top of the list makes its view holder bound once layout
        // has run.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first text of the list's row at position: a video's title. */
    private static String rowText(RecyclerView list, int position) {
        List<String> texts = rowTexts(list, position);
        // Returns the first visible non-empty text found depth-first, or "" if the row has none.
        return texts.isEmpty() ? "" : texts.get(0);
    }

    private static List<String> rowTexts(RecyclerView list, int position) {
        List<String> texts = new ArrayList<>();
        collectTexts(row(list, position), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that isn't VISIBLE is skipped together with all its children, so hidden labels
        // never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Uri playingUri(VideoPlayerActivity player) {
        // Reads the Uri of the media item loaded in the player, so the test can check which file
        // is playing.
        return ((PlayerView) player.findViewById(R.id.playerview)).getPlayer().getCurrentMediaItem()
                .playbackProperties.uri;
    }

    /** Waits for the next chooser the activity starts and returns the intent it offers. */
    private static Intent nextChooserTarget(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button wraps an ACTION_SEND in an ACTION_CHOOSER. The test returns the inner
        // intent from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        return target;
    }

    /** Where a downloaded video file goes: the Movies folder's MediaStorage.folder. */
    private static File downloaded(String name) {
        // The path is the public Movies directory with MediaStorage.folder appended and the file
        // named "quotes-shayari_" plus its name, matching the movies/QuotesDiary path in the
        // shared Uri.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + MediaStorage.folder, "quotes-shayari_" + name);
    }

    private String fileUrl(String name) {
        // The stub server serves its video files under /files/ on its own port.
        return "http://127.0.0.1:" + server.getPort() + "/files/" + name;
    }

    /** A video as the server holds it now, looked up through the video protocol. */
    private JSONObject video(String id) {
        try {
            // Pages through video_home ten at a time, posting an empty ids list so nothing is
            // skipped. An empty page ends the search with an empty object, whose optInt values are
            // then 0.
            for (int from = 0; ; from += 10) {
                String body = "method_name=video_home&extra=&ids=";
                HttpURLConnection c = (HttpURLConnection) new URL(server.getApiUrl() + "?from=" + from).openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                JSONArray res = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("res");
                if (res.length() == 0) return new JSONObject();
                for (int i = 0; i < res.length(); i++) {
                    if (res.getJSONObject(i).getString("id").equals(id)) return res.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            // Any request or parse failure is rethrown as an AssertionError, so a lookup inside a
            // waitUntil lambda needs no checked exception.
            throw new AssertionError(e);
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Adds a video to the server through its upload_video method (as user 1). */
    private void uploadVideo(String categoryId, String title) throws Exception {
        // Sends the multipart form the upload_video method reads, with tiny placeholder video and
        // cover parts. Each call adds a newer video to the given category.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("method_name", "upload_video").addFormDataPart("uid", "1")
                .addFormDataPart("title", title).addFormDataPart("tag", "upload")
                .addFormDataPart("cat_id", categoryId)
                .addFormDataPart("video", "v.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[]{1, 2}))
                .addFormDataPart("cover", "c.png", RequestBody.create(MediaType.parse("image/png"), new byte[]{3}))
                .build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server.getApiUrl()).post(body).build())
                .execute().body().string();
        // Fails at once if the server didn't accept the upload, so later list counts don't go
        // wrong without notice.
        assertEquals("success", new JSONObject(reply).getString("status"));
    }
}
