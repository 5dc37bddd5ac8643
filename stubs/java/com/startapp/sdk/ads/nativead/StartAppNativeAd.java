// Stand-in for StartApp's StartAppNativeAd, which no registry here serves: no network; loadAd
// makes as many plain ads as the preferences ask for (title, description, a small solid image)
// and reports them to the listener on the main thread.
package com.startapp.sdk.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            nativeAds.clear();
            for (int i = 1; i <= preferences.getAdsNumber(); i++) {
                Bitmap image = null;
                if (preferences.isAutoBitmapDownload()) {
                    image = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
                    image.eraseColor(Color.LTGRAY);
                }
                nativeAds.add(new NativeAdDetails("Sample ad " + i, "A plain stand-in ad", image));
            }
            listener.onReceiveAd(this);
        });
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return new ArrayList<>(nativeAds);
    }
}
