package com.CyraRel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import events.EventBusHolder;
import models.VideoItem;
import server.StubServer;
import utils.AppConfig;
import utils.QuoteCache;

/**
 * Starts a fresh stub server for each test and points the app at it, creates the content providers
 * the app declares (Robolectric does not), and resets the app's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        server = StubServer.start(0);
        AppConfig.serverUrl = server.getApiUrl();
        AppConfig.nativeAdsEnabled = true;
        AppConfig.adInterval = 5;
        AppConfig.adNetwork = "admob";
        AppConfig.backToHome = false;
        AppConfig.selectedTab = "0";
        QuoteCache.getInstance().getQuotes().clear();
        QuoteCache.getInstance().getQuotesWithAds().clear();
        VideoItem.selectedVideo = VideoItem.EMPTY;
        EventBusHolder.getBus().removeAllStickyEvents();
        app = ApplicationProvider.getApplicationContext();
        // One external storage, as on a device (Robolectric puts the public folders elsewhere), and
        // FileProvider's roots (kept in a static cache) read anew, as each test has its own folders.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        for (ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            @SuppressWarnings("unchecked")
            Class<ContentProvider> type = (Class<ContentProvider>) Class.forName(p.name);
            Robolectric.buildContentProvider(type).create(p);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and the fake clock) until the condition holds, or fails after 15 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
