package com.braneria.android.sdk;

import android.view.View;

/**
 * The Menu button shows or hides the action panel.
 */
final class MenuButtonListener implements View.OnClickListener {

    private final AdView adView;

    MenuButtonListener(final AdView adView) {
        this.adView = adView;
    }

    /**
     * Every click is handed to the AdView; the listener keeps no state of its own.
     */
    public void onClick(final View aView) {
        this.adView.toggleActionPanel();
    }
}
