// Stand-in for AppLovin MAX's MaxNativeAdLoader, which no registry here serves: no network;
// loadAd hands a plain MaxNativeAdView to the listener on the main thread.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdLoader {
    private final Context context;
    private MaxNativeAdListener nativeAdListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.context = context;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() ->
                nativeAdListener.onNativeAdLoaded(new MaxNativeAdView(context), new MaxAd() {
                }));
    }
}
