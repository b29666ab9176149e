/*
 * On a click, moves the in-ad browser's WebView back one page, but only when it has history, so a
 * click on the first page does nothing.
 */
package com.braneria.android.sdk;

import android.view.View;
import android.webkit.WebView;

/**
 * Goes back one page in the in-ad browser.
 */
final class BackButtonListener implements View.OnClickListener {

    private final WebView webView;

    BackButtonListener(final AdView adView, final WebView webView) {
        this.webView = webView;
    }

    public void onClick(final View aView) {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        }
    }
}
