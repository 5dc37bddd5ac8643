// Stand-in for Google Mobile Ads' AdLoader, which no registry here serves: no network; each
// loadAds call hands one plain NativeAd to the listener given to forNativeAd, on the main thread.
// Its body tells whether the request asked for a non-personalised ad (the AdMob adapter's extras
// hold "npa" = "1"), as the real ad served would differ.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /** Delivers one ad, whatever maxNumberOfAds asks for. */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        String body = extras != null && "1".equals(extras.getString("npa"))
                ? "A plain stand-in ad, not personalised" : "A plain stand-in ad, personalised";
        new Handler(Looper.getMainLooper()).post(() ->
                nativeAdListener.onNativeAdLoaded(new NativeAd("Sample ad", body)));
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        /**
         * Context and ad unit id are ignored in this stub; the real Builder uses both for loading.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener);
        }
    }
}
