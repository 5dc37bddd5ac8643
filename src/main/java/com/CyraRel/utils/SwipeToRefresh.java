package com.CyraRel.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh layout the app's layouts use. Several screens share a layout with it but
 * never refresh, so a pull does nothing until a screen sets a refresh listener.
 */
public class SwipeToRefresh extends SwipeRefreshLayout {

    public SwipeToRefresh(Context context) {
        super(context);
        // A new layout starts disabled, so a pull does nothing until a listener is set.
        setEnabled(false);
    }

    public SwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        // Passing null disables the pull again.
        setEnabled(listener != null);
    }
}
