/*
 * Shows a banner ad in an embedded WebView that loads the URL stored in the "bannerAdTag"
 * property. refresh() reloads it at most once per 30 seconds after the last impression, and only
 * once GSSDKImpl exists and reports its main WebView ready. BannerWebViewClient finishes each
 * load: it stamps lastImpressionTime, shows the view and calls onReceivedAd, or routes failed
 * loads to notifyAdFailed.
 */
package com.braneria.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public final class BannerView extends RelativeLayout
{
    /**
     * logging interface
     */
    private static final Logger log = new Logger(BannerView.class, Log.ERROR);
    
    private String adTag;
    private WebView webView;
    Context context;
    /**
     * Set by BannerWebViewClient when a page finishes without error; starting at 0 lets the first
     * refresh pass the throttle.
     */
    long lastImpressionTime;
    /**
     * Stays null until the first addListener; the same listener can be added twice and is then
     * notified twice.
     */
    ArrayList<BannerListener> listeners;
    
    public BannerView(final Context context)
    {
        super(context);
        this.init(context);
    }
    
    public BannerView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }
    
    public BannerView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.init(context);
    }
    
    /**
     * All three constructors end here, so every instance gets the same WebView setup.
     */
    private void init(final Context context)
    {
        this.context = context;
        this.lastImpressionTime = 0;
        this.webView = new WebView(context);
        this.webView.setWebViewClient(new BannerWebViewClient(this));
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setScrollContainer(false);
        
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setPluginsEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        
        this.webView.setEnabled(true);
        this.webView.setClickable(true);
        this.webView.offsetLeftAndRight(0);
        this.webView.offsetTopAndBottom(0);
        this.webView.setMinimumHeight(48);
        this.webView.setMinimumWidth(320);
        this.webView.setPadding(0, 0, 0, 0);
        
        this.addView(this.webView);
    }
    
    public final void refresh()
    {
        log.debug("refresh()");
        
        final long currentTime = System.currentTimeMillis();
        // With an impression at time T, a refresh at T+29999 returns without loading or notifying
        // anyone, while one at T+30000 proceeds.
        if ((currentTime - this.lastImpressionTime) < 30000L)
        {
            return;
        }

        // Read again on each refresh, so a changed property takes effect on the next load.
        this.adTag = Util.getProperty(context, "bannerAdTag", null);
        boolean isMainWebViewReady = GSSDKImpl.getInstance() != null && GSSDKImpl.getInstance().isWebViewReady();
        
        if (this.adTag != null && isMainWebViewReady)
        {
            this.webView.stopLoading();
            // Together with LOAD_NO_CACHE this makes each load fetch the ad tag again.
            this.webView.clearCache(true);
            this.webView.loadUrl(this.adTag);
        }
        else
        {
            // A missing ad tag with a ready WebView fails without a warning.
            if (!isMainWebViewReady)
            {
                log.warn("Unable to refresh BannerView. Main WebView not yet available.");
            }
            this.notifyAdFailed();
        }
    }
    
    final void notifyAdFailed()
    {
        // Hidden before listeners run; the next successful load makes it visible again.
        this.setVisibility(View.INVISIBLE);
        if (this.listeners != null && !this.listeners.isEmpty())
        {
            for (final BannerListener bannerListener : this.listeners)
            {
                bannerListener.onFailedToReceiveAd(this);
            }
        }
    }
    
    public final void addListener(final BannerListener bannerListener)
    {
        if (this.listeners == null)
        {
            this.listeners = new ArrayList<BannerListener>();
        }
        this.listeners.add(bannerListener);
    }
    
    public final void removeListener(final BannerListener bannerListener)
    {
        if (this.listeners != null)
        {
            this.listeners.remove(bannerListener);
        }
    }
}
