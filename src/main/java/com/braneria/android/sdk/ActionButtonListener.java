/*
 * Runs the handler script of an action button that the page script added, in the main WebView;
 * before the SDK has made that WebView, a click does nothing.
 */
package com.braneria.android.sdk;

import android.util.Log;
import android.view.View;

/**
 * Runs the handler script of an action button in the main WebView.
 */
final class ActionButtonListener implements View.OnClickListener {

    private static final Logger log = new Logger(ActionButtonListener.class, Log.ERROR);

    private final String title;
    private final String handler;

    ActionButtonListener(final AdView adView, final String title, final String handler) {
        this.title = title;
        this.handler = handler;
    }

    public void onClick(final View aView) {
        // Debug is below the Log.ERROR minimum, so nothing is logged.
        log.debug("onClick(%s)", this.title);
        BridgeLib.clientExecJavascript(this.handler);
    }
}
