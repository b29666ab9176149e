package com.braneria.android.sdk;

/**
 * Told by a {@link BannerView} whether its refresh showed an ad.
 */
public interface BannerListener {

    /**
     * Called once a page has finished loading with no failure flagged during the load.
     */
    void onReceivedAd(BannerView bannerView);

    /**
     * Called after the banner has been made invisible.
     */
    void onFailedToReceiveAd(BannerView bannerView);
}
