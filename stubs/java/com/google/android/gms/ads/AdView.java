// Stand-in for Google Mobile Ads' banner AdView, which no registry here serves: no network;
// loadAd shows a plain view labelled "Ad" of the banner's size. The ad unit id is not used.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    /**
     * Preset to BANNER; the real AdView requires one before loadAd.
     */
    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        float density = getResources().getDisplayMetrics().density;
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(label, new LayoutParams((int) (adSize.widthDp * density), (int) (adSize.heightDp * density),
                Gravity.CENTER));
    }
}
