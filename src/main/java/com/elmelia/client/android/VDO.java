package com.elmelia.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class exposes the public APIs to be used by the applications using ELMELIA. It also hosts the static definitions of the
 * constants and Ad Types
 * 
 * Applications shall provide the API Key first and foremost. This needs to be done before any ads are displayed
 * 
 */
public final class VDO {
  /**
   * Only guards repeat calls within this process; other code checks for a stored API key in the
   * preferences instead.
   */
  protected static boolean isInitialized = false;
  /** SDK version **/
  public static final String SDK_VERSION = "1.4.3";
  public static final String SDK_VERSION_DATE = "28-09-2010";

  /**
   * Initializes the SDK and store the API key in the preferences. This needs to be called before any API's provided in the SDK
   * are used.
   * 
   * @param apiKey API key of the application
   * @param ctx The application's context from which this function is called
   */
  public static void initialize(String apiKey, Context ctx) {
    // A second call in the same process keeps the first API key; a different key passed later is
    // ignored.
    if (isInitialized) {
      return;
    }
    Utils.Logger.debug("VDO", "Setting apikey into the preferences");
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("vdo_api_key", apiKey);
    editor.commit();
    // The pid is recorded after the key is committed, so a process restart resets the stored start
    // time on the first initialize.
    setProcessPid(ctx.getApplicationContext());
    isInitialized = true;
  }

  /** API Key intent extra **/
  public static final String INTENT_EXTRA_KEY_API_KEY = "vik_apiKey";

  /** Ad Id Intent extra **/
  public static final String INTENT_EXTRA_KEY_AD_ID = "vik_adId";

  /** URL Intent extra **/
  public static final String INTENT_EXTRA_KEY_URL = "vik_url";

  /** Ad Type Intent extra **/
  public static final String INTENT_EXTRA_KEY_AD_TYPE = "vik_adType";

  /** Animation styles **/
  public static final int ANIMATION_NONE = 0;
  public static final int ANIMATION_ROTATE = 1;

  /**
   * This represents the Static Definitions for the various types of Ads supported.
   * 
   */

  public static final int AD_TYPE_PRE_APP_VIDEO = 44289;
  public static final int AD_TYPE_IN_APP_VIDEO = 44290;
  public static final int AD_TYPE_PRE_INTER = 44291;
  public static final int AD_TYPE_IN_INTER = 44292;
  public static final int AD_TYPE_TALK2ME = 44293;
  public static final int AD_TYPE_BANNER = 44294;

  /**
   * Using this the App developers can set any listener to be notified about the events of the ads. Currently supported listeners
   * include Callbacks on when an ad is shown and when there are no ads available
   */
  public static interface AdEventListener {
    /**
     * Called with the AD_TYPE_ constant of the ad that was displayed.
     */
    public void adShown(int adType);

    /**
     * The banner view passes 1 on its first-ad path and the current refresh rate afterwards.
     */
    public void noAdsAvailable(int adType, int errorCode);

  }

  /**
   * The developers can set the listener using this so that they can be notified early about various events
   * 
   * @param listener Implementation of the AdEventListener Interface
   */
  public static void setListener(AdEventListener listener) {
    // A single listener is kept; setting a new one replaces the previous one, and null disables
    // callbacks.
    VDO.listener = listener;

  }

  protected static void adShown(int adType) {
    if (VDO.listener != null) {
      VDO.listener.adShown(adType);
    }
  }

  protected static void noAdsAvailable(int adType, int errorCode) {
    if (VDO.listener != null) {
      VDO.listener.noAdsAvailable(adType, errorCode);
    }
  }

  private static AdEventListener listener = null;

  protected static boolean isInitialized(Context ctx) {
    // True whenever any API key has been stored, even by an earlier process, so this can hold
    // while the static flag is still false.
    return VDO.getApiKey(ctx) != null;
  }

  protected static String getApiKey(Context ctx) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    // Returns null when initialize has never committed a key on this device.
    String ret = settings.getString("vdo_api_key", null);
    Utils.Logger.debug("VDO", "getting the api key, present = " + (ret != null));
    return ret;
  }

  protected static void setProcessPid(Context ctx) {
    Utils.Logger.debug("VDO", "Setting process pid into prefernces");
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    int pid = settings.getInt(VDO.PROCESS_PID, -1);
    try {
      // A pid that differs from the stored one marks a new process, so the start time is reset;
      // the same pid keeps the original start time.
      if ((pid == -1) || (pid != android.os.Process.myPid())) {
        SharedPreferences.Editor editor = settings.edit();
        // Set the process id
        editor.putInt(VDO.PROCESS_PID, android.os.Process.myPid());
        // Set the start time of the process
        editor.putLong(VDO.PROCESS_START_TIME, System.currentTimeMillis());
        editor.commit();
      }
    } catch (Exception e) {

    }

  }

  protected static long getStartTimeSec(Context ctx) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    // When no start time was ever stored, -1 / 1000 yields 0 rather than a negative value.
    // Milliseconds to whole seconds, for example 1285660800123 becomes 1285660800.
    return settings.getLong(VDO.PROCESS_START_TIME, -1) / 1000;
  }

  /**
   * Session start hook; currently does nothing
   * 
   * @param context The application context
   * @param appToken Application Token
   */
  public static void beginSession(Context context, String appToken) {
  }

  /**
   * Session end hook; currently does nothing
   * 
   * @param context The application context
   * @param appToken Application Token
   */
  public static void endSession(Context context, String appToken) {
  }

  /** Private Constants **/
  private static final String PROCESS_PID = "vdo_pid";
  private static final String PROCESS_START_TIME = "vdo_st";
}
