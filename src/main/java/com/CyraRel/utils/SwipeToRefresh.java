package com.CyraRel.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh layout the app's layouts use.
 */
public class SwipeToRefresh extends SwipeRefreshLayout {

    public SwipeToRefresh(Context context) {
        super(context);
    }

    public SwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
