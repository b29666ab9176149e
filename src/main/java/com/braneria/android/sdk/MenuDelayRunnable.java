package com.braneria.android.sdk;

import android.view.View;

/**
 * Shows the Menu button once the delay set by the "menuDelayTime" property has passed.
 */
final class MenuDelayRunnable implements Runnable {

    private final AdView adView;

    MenuDelayRunnable(final AdView adView) {
        this.adView = adView;
    }

    public void run() {
        // It only ever shows the panel; running it twice changes nothing more.
        this.adView.menuPanel.setVisibility(View.VISIBLE);
    }
}
