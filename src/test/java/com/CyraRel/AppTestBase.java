package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import models.VideoItem;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.StubServer;
import utils.AppConfig;
import utils.QuoteCache;

/**
 * Starts a fresh stub server for each test and points the app at it, creates the content providers
 * the app declares (Robolectric does not), and resets the app's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** A server address where nothing listens. */
    protected static final String DOWN = "http://127.0.0.1:1/api.php";
    protected StubServer server;
    protected Application app;
    private static Path storage;

    /**
     * One external storage at one place for the whole run, as on a device (Robolectric gives each
     * test new folders and puts the public ones elsewhere, while the app keeps paths in static
     * fields), emptied for each test. Set here, before the tests' own field initialisers read it.
     */
    protected AppTestBase() {
        try {
            // The folder is created once per run and only emptied afterwards, so paths the app
            // holds in static fields from earlier tests still point inside it.
            if (storage == null) storage = Files.createTempDirectory("external-storage");
            FileUtils.cleanDirectory(storage.toFile());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Public folders are put under the same root as the external storage, so both resolve to
        // one place.
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", storage);
    }

    @Before
    public void startApp() throws Exception {
        // The real address is read back from the server below, so each test talks to the server it
        // started.
        server = StubServer.start(0);
        // These statics outlive a test in the same process, and some tests change them (back to
        // home, selected tab), so each test starts from the same values.
        AppConfig.serverUrl = server.getApiUrl();
        AppConfig.nativeAdsEnabled = true;
        AppConfig.adInterval = 5;
        AppConfig.adNetwork = "admob";
        AppConfig.backToHome = false;
        AppConfig.selectedTab = "0";
        QuoteCache.getInstance().getQuotes().clear();
        QuoteCache.getInstance().getQuotesWithAds().clear();
        VideoItem.selectedVideo = VideoItem.EMPTY;
        // A new bus (no sticky events): the screens of earlier tests, never stopped, stay on the old.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the default instance gone, the next EventBus.getDefault() builds a new bus.
        bus.set(null, null);
        app = ApplicationProvider.getApplicationContext();
        // FileProvider's roots (kept in a static cache) are read anew, as the cache folder is new.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // This runs after the FileProvider cache is cleared, so each provider reads its roots for
        // this test's folders.
        for (ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            @SuppressWarnings("unchecked")
            Class<ContentProvider> type = (Class<ContentProvider>) Class.forName(p.name);
            Robolectric.buildContentProvider(type).create(p);
        }
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so each must stop it.
        server.stop();
    }

    /**
     * Asks the stub server directly, as the app would: a quote-protocol form (multipart) of the given
     * name/value pairs, or with "method_name" among them a video-protocol form (url-encoded, from=0).
     */
    protected JSONObject api(String... fields) throws Exception {
        MultipartBody.Builder quote = new MultipartBody.Builder().setType(MultipartBody.FORM);
        FormBody.Builder video = new FormBody.Builder();
        boolean isVideo = false;
        // Fields come as name/value pairs; an odd count throws on the missing value. Both bodies
        // are built, and only the one for the chosen protocol is sent.
        for (int i = 0; i < fields.length; i += 2) {
            quote.addFormDataPart(fields[i], fields[i + 1]);
            video.add(fields[i], fields[i + 1]);
            // method_name anywhere among the names switches to the video protocol.
            isVideo |= fields[i].equals("method_name");
        }
        Request request = new Request.Builder().url(server.getApiUrl() + (isVideo ? "?from=0" : ""))
                .post(isVideo ? video.build() : quote.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A reply that is not JSON fails here with a JSONException.
            return new JSONObject(response.body().string());
        }
    }

    /** A small PNG file of that name in the app's cache folder, as a picker would hand it over. */
    protected File png(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // An 8 by 8 RGB image with no pixels set, so it is all black.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The bytes of a file the stub server serves (an absolute URL from one of its replies). */
    protected static byte[] download(String url) throws IOException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    /**
     * Starts the activity that `from` asked for (it must be of that type), its intent passed
     * through a parcel as on a device, so the extras arrive as copies.
     */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // peek leaves the intent in place while waiting; getNextStartedActivity then takes it, so
        // a later check sees the next one.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start at the front of the parcel; after writing, the position is at its
        // end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, copy).setup().get();
    }

    /** Runs the main looper (and the fake clock) until the condition holds, or fails after 15 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is on the wall clock, because the looper's fake clock moves 50 ms per turn
        // whatever real time passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The fake clock advances and due main-thread tasks run; the real sleep gives other
            // threads, such as network calls, time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs what the step that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's tap on the item at the given adapter position of a laid-out RecyclerView. */
    protected static void tapItem(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        // getLeft and getTop are relative to the list, as dispatchTouchEvent expects: an item at
        // left 0 and 200 wide gives x = 100.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // With a condition that always holds, this only idles the looper so the posted click runs.
        waitUntil(() -> true);
    }
}
