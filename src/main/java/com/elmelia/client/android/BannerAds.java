package com.elmelia.client.android;

import android.content.Context;

import java.util.LinkedList;

/**
 * The banners fetched from the ad server that wait to be shown, in the server's order. Each banner
 * is handed out once; the list is fetched again when its last banner is handed out.
 */
final class BannerAds {
  private static final LinkedList<AdData.Banner> banners = new LinkedList<AdData.Banner>();

  private BannerAds() {
  }

  /**
   * @return The next stored banner, or null while there is none
   */
  static AdData.Banner nextAd(Context ctx) {
    synchronized (banners) {
      // On an empty list poll returns null rather than throwing, so callers must handle a null
      // banner.
      AdData.Banner banner = banners.poll();
      // This also runs when the list was already empty. Every call made while nothing is stored
      // asks for banners again, not just the call that took the last one.
      if (banners.isEmpty()) {
        AdServer.fetchBanners();
      }
      return banner;
    }
  }

  static void track(AdData.Banner banner, Utils.TrackingEvent event) {
    AdServer.track(banner.id, event);
  }

  /**
   * Hands back a banner that a view stopped showing, so that it is shown next, for the rest of
   * its display time.
   */
  static void release(AdData.Banner banner) {
    synchronized (banners) {
      // addFirst puts it ahead of any banners added since, so it is the next one polled.
      banners.addFirst(banner);
    }
  }

  static void add(AdData.Banner banner) {
    synchronized (banners) {
      banners.add(banner);
    }
  }

  static void clear() {
    synchronized (banners) {
      banners.clear();
    }
  }
}
