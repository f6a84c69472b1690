package com.bravonor.anickd.lib.common;

import android.view.View;
import android.widget.ScrollView;

/**
 * Posted to a ScrollView so that it scrolls to the child once the child is laid out.
 */
public class ScrollToTrick implements Runnable {

    private ScrollView scrollView;
    private View view;

    public ScrollToTrick(ScrollView scrollView, View view) {
        this.scrollView = scrollView;
        this.view = view;
    }

    @Override
    public void run() {
        scrollView.smoothScrollTo(0, view.getTop());
    }
}
