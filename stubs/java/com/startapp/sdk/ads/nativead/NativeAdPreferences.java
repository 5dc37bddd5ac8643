// Stand-in for StartApp's NativeAdPreferences, which no registry here serves: how many ads to
// load and whether their images come with them. No image is fetched, so the image size is not used.
package com.startapp.sdk.ads.nativead;

public class NativeAdPreferences {
    private int adsNumber = 1;
    private boolean autoBitmapDownload;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        this.autoBitmapDownload = autoBitmapDownload;
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int primaryImageSize) {
        return this;
    }

    int getAdsNumber() {
        return adsNumber;
    }

    boolean isAutoBitmapDownload() {
        return autoBitmapDownload;
    }
}
