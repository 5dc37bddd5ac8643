// Stand-in for AppLovin MAX's MaxNativeAdView, which no registry here serves: a plain view
// labelled "Sample ad".
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    MaxNativeAdView(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText("Sample ad");
        addView(label);
    }
}
