package com.elmelia.client.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Settings, stored files and logging shared by the SDK's classes.
 */
final class Utils {
  /** Preference key of the banner refresh rate that the ad server sends, in ms **/
  static final String REFRESH_RATE = "vdo_refresh_rate";
  static final int DEFAULT_REFRESH_RATE = 30000;

  private static Context context;

  /** The events reported to the ad server: an ad viewed, an ad clicked **/
  enum TrackingEvent {
    tvi, tcl
  }

  private Utils() {
  }

  static void init(Context ctx) {
    // Keeps the application context rather than the caller's. getRefreshRate needs this to have
    // run first.
    context = ctx.getApplicationContext();
  }

  /**
   * @return The period of the banner refresh timer, in ms
   */
  static int getRefreshRate() {
    // Falls back to 30000 ms until the ad server's rate has been stored.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(REFRESH_RATE, DEFAULT_REFRESH_RATE);
  }

  /**
   * Opens an image that the ad server client stored.
   */
  static FileInputStream openFile(Context ctx, String name) throws FileNotFoundException {
    return ctx.openFileInput(name);
  }

  static final class Logger {
    private Logger() {
    }

    static void debug(Object source, String message) {
      Log.d(tag(source), message);
    }

    static void error(Object source, String message) {
      Log.e(tag(source), message);
    }

    private static String tag(Object source) {
      // A String source is used as the tag itself, and any other object is tagged with its class
      // name. A null source throws.
      return (source instanceof String) ? (String) source : source.getClass().getName();
    }
  }
}
