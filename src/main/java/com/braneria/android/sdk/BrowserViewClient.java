package com.braneria.android.sdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Keeps the in-ad browser's toolbar in step with its WebView: the progress bar shows while a page
 * loads, and Back is enabled while there is history to go back to.
 */
final class BrowserViewClient extends WebViewClient {

    private final ProgressBar progressBar;
    private final Button backButton;

    /**
     * Only the progress bar and Back button are kept; each callback is handed its WebView.
     */
    BrowserViewClient(final AdView adView, final ProgressBar progressBar, final Button backButton,
            final WebView webView) {
        this.progressBar = progressBar;
        this.backButton = backButton;
    }

    @Override
    public void onPageStarted(final WebView aView, final String url, final Bitmap favicon) {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(final WebView aView, final String url) {
        this.progressBar.setVisibility(View.INVISIBLE);
        // Checked after every page, so Back turns on as soon as there is history.
        this.backButton.setEnabled(aView.canGoBack());
    }
}
