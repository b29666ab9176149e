package com.elmelia.client.android;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's client of its ad server. It fetches the banner ads for the API key and stores each
 * banner's image as a file, fetches a video ad for an ad type, and reports tracking events.
 * <p>
 * The calls, under SERVER_URL; any status but 200 means no ad:
 * <ul>
 * <li>GET /{apiKey}/banners.json: {"refreshRate": ms, "banners": [{"id", "image" (URL), "clickUrl",
 * "displayTime" (ms)}]}</li>
 * <li>GET /{apiKey}/video-{preapp|inapp}.json[?demo={demoType}]: {"id", "video" (URL), "clickUrl"}</li>
 * <li>GET /track/{apiKey}/{adId}/{tvi|tcl}</li>
 * </ul>
 */
final class AdServer {
  /** The ad server's address; the JVM system property elmelia.server.url overrides it **/
  static final String SERVER_URL = System.getProperty("elmelia.server.url", "http://localhost:8080/elmelia");

  private static Context context;
  private static String apiKey;
  /**
   * True while a banner fetch thread runs; read and written only under the AdServer class lock.
   */
  private static boolean fetching = false;

  private AdServer() {
  }

  /**
   * Sets the API key; a new key drops the banners of the old one and fetches its own.
   */
  static synchronized void init(Context ctx, String key) {
    context = ctx.getApplicationContext();
    // The key must not be null. The same key again changes nothing and starts no fetch.
    if (!key.equals(apiKey)) {
      apiKey = key;
      BannerAds.clear();
      fetchBanners();
    }
  }

  /**
   * Fetches the banners in the background, unless a fetch is running, and adds them to BannerAds.
   */
  static synchronized void fetchBanners() {
    // A call made during a fetch is dropped, not queued; before init there is no key, so nothing
    // is fetched.
    if (fetching || (apiKey == null)) {
      return;
    }
    fetching = true;
    // Copied under the lock, so the thread uses this call's key and context even if init changes
    // them meanwhile.
    final String key = apiKey;
    final Context ctx = context;
    new Thread() {
      @Override
      public void run() {
        try {
          JSONObject json = get(SERVER_URL + "/" + Uri.encode(key) + "/banners.json");
          if (json != null) {
            // refreshRate falls back to Utils.DEFAULT_REFRESH_RATE when it is absent or not a
            // number.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt(Utils.REFRESH_RATE, json.optInt("refreshRate", Utils.DEFAULT_REFRESH_RATE)).commit();
            // A missing "banners" array throws and ends the fetch, but the refresh rate has
            // already been saved.
            JSONArray list = json.getJSONArray("banners");
            for (int i = 0; i < list.length(); i++) {
              JSONObject item = list.getJSONObject(i);
              AdData.Banner banner = new AdData.Banner();
              banner.id = item.getString("id");
              banner.clickUrl = item.getString("clickUrl");
              banner.displayTime = item.getLong("displayTime");
              // The id is URI-encoded so it forms one file name, e.g. id "a/b" gives
              // "vdo_banner_a%2Fb".
              banner.imageFile = "vdo_banner_" + Uri.encode(banner.id);
              // The image is stored before the banner is added, so no banner is added without its
              // file; a failed image ends the loop, and banners added before it stay.
              store(item.getString("image"), ctx, banner.imageFile);
              BannerAds.add(banner);
            }
          }
        }
        catch (Exception e) {
          Utils.Logger.error("AdServer", "Fetching the banners failed: " + e);
        }
        finally {
          // Cleared under the same lock as the check, even after a failure, so a later call can
          // fetch again.
          synchronized (AdServer.class) {
            fetching = false;
          }
        }
      }
    }.start();
  }

  /**
   * Asks the ad server for a video ad; blocks, so it is called off the UI thread.
   *
   * @return The ad, or null when there is none
   */
  static AdData.Video getVideoAd(AdType type, String demoType) {
    try {
      // The demo query is added only when demoType is not null.
      JSONObject json = get(SERVER_URL + "/" + Uri.encode(apiKey) + "/video-" + type + ".json"
          + ((demoType == null) ? "" : "?demo=" + Uri.encode(demoType)));
      if (json == null) {
        return null;
      }
      AdData.Video ad = new AdData.Video();
      ad.id = json.getString("id");
      ad.videoUrl = json.getString("video");
      // clickUrl is optional; a missing id or video throws and the call returns null.
      ad.clickUrl = json.optString("clickUrl", null);
      return ad;
    }
    catch (Exception e) {
      Utils.Logger.error("AdServer", "Fetching the video ad failed: " + e);
      return null;
    }
  }

  /**
   * Reports an event for an ad in the background.
   */
  static void track(String adId, Utils.TrackingEvent event) {
    // The URL is built on the caller's thread with the key that is current at this call.
    final String url = SERVER_URL + "/track/" + Uri.encode(apiKey) + "/" + Uri.encode(adId) + "/" + event;
    new Thread() {
      @Override
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          // Reading the response code sends the request; the body is never read.
          Utils.Logger.debug("AdServer", url + ": " + connection.getResponseCode());
          connection.disconnect();
        }
        catch (IOException e) {
          Utils.Logger.error("AdServer", "Tracking failed: " + e);
        }
      }
    }.start();
  }

  /**
   * @return The JSON answer, or null when the status is not 200
   */
  private static JSONObject get(String url) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Any status but 200 means no ad, not an error.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      copy(connection.getInputStream(), body);
      // The body is decoded as UTF-8 whatever charset the server declares.
      return new JSONObject(body.toString("UTF-8"));
    }
    finally {
      connection.disconnect();
    }
  }

  private static void store(String url, Context ctx, String fileName) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // A non-200 image throws, so no file is stored for that banner.
        throw new IOException(url + ": " + connection.getResponseCode());
      }
      // MODE_PRIVATE replaces any earlier file of the same name.
      OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
      try {
        copy(connection.getInputStream(), out);
      }
      finally {
        out.close();
      }
    }
    finally {
      connection.disconnect();
    }
  }

  /**
   * Closes the input only; the caller closes the output.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
    finally {
      in.close();
    }
  }
}
