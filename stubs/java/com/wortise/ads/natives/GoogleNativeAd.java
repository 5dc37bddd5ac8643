// Stand-in for Wortise's GoogleNativeAd, which no registry here serves: no network; load hands a
// plain Google NativeAd (stand-in) to the listener on the main thread.
package com.wortise.ads.natives;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.wortise.ads.AdError;

public class GoogleNativeAd {
    private final Listener listener;

    public GoogleNativeAd(Context context, String adUnitId, Listener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onNativeLoaded(this, new NativeAd("Sample ad", "A plain stand-in ad")));
    }

    public interface Listener {
        void onNativeClicked(GoogleNativeAd ad);

        void onNativeFailed(GoogleNativeAd ad, AdError error);

        void onNativeImpression(GoogleNativeAd ad);

        void onNativeLoaded(GoogleNativeAd ad, NativeAd nativeAd);
    }
}
