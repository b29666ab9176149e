package com.braneria.android.sdk;

import android.view.View;
import android.webkit.WebView;

/**
 * Closes the in-ad browser and tells the page script that the browser is done.
 */
final class DoneButtonListener implements View.OnClickListener {

    private final AdView adView;

    /**
     * The browser WebView stays kept by GSSDKImpl under its id; closeView stops its loading.
     */
    DoneButtonListener(final AdView adView, final WebView webView) {
        this.adView = adView;
    }

    public void onClick(final View aView) {
        // The view closes first; before the main WebView exists, the script call does nothing.
        this.adView.closeView();
        BridgeLib.clientExecJavascript("onBrowserDone()");
    }
}
