// Stand-in for StartApp's NativeAdDetails, which no registry here serves: one loaded native ad.
package com.startapp.sdk.ads.nativead;

import android.graphics.Bitmap;

public class NativeAdDetails {
    private final String title;
    private final String description;
    private final Bitmap imageBitmap;

    NativeAdDetails(String title, String description, Bitmap imageBitmap) {
        this.title = title;
        this.description = description;
        this.imageBitmap = imageBitmap;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The ad's image, or null when the preferences did not ask for images. */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * Fixed true here; the real value varies per ad.
     */
    public boolean isApp() {
        return true;
    }
}
