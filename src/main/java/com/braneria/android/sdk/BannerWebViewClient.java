package com.braneria.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Turns WebView page events into the banner's success or failure callbacks.
 */
final class BannerWebViewClient extends WebViewClient {

    private BannerView bannerView;
    private boolean loadFailed = false;

    BannerWebViewClient(final BannerView bannerView) {
        super();
        this.bannerView = bannerView;
    }

    /**
     * Clicks on banners open the URL through an ACTION_VIEW intent.
     *
     * @param aView The view to load the URL into.
     * @param url   The URL to load.
     * @return Whether we've used the provided URL.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView aView, final String url) {
        // Every navigation, including the first load if routed here, leaves the banner for an
        // external viewer and is never loaded inline.
        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            this.bannerView.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app opens a link of this scheme, so the banner stays as it is.
        }
        return true;
    }

    /**
     * Reports a failed load, or records the impression time, tracks the impression
     * and notifies the listeners.
     *
     * @param aView The view this is being loaded into.
     * @param url   The URL that has just been loaded.
     */
    @Override
    public final void onPageFinished(final WebView aView, final String url) {
        // A failure flagged during loading is reported once and then cleared, so the next load
        // starts fresh.
        if (this.loadFailed) {
            this.bannerView.notifyAdFailed();
            this.loadFailed = false;
        } else {
            // Recording this time starts the thirty second window in which refresh does nothing.
            this.bannerView.lastImpressionTime = System.currentTimeMillis();
            this.bannerView.setVisibility(View.VISIBLE);

            // Script errors are swallowed so a missing analytics object cannot break the
            // impression path.
            BridgeLib.clientExecJavascript("try{Analytics.track(Analytics.Events.IMPRESSION);}catch(e){}");

            if (this.bannerView.listeners != null && !this.bannerView.listeners.isEmpty()) {
                for (final BannerListener bannerListener : this.bannerView.listeners) {
                    bannerListener.onReceivedAd(this.bannerView);
                }
            }
        }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        // A resource whose URL contains "blank.gif" marks the whole load as failed, reported when
        // the page finishes.
        if (url.contains("blank.gif"))
            loadFailed = true;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        loadFailed = true;
    }
    
}
