package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

/**
 * Plays an ad in the Activity that hands its life cycle on to it. A step does nothing unless the
 * kind of ad needs it.
 */
abstract class AdActivityHelper {
  protected final Activity activity;

  AdActivityHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * The one step every kind of ad must implement.
   */
  abstract void onCreate();

  void onStart() {
  }

  void onStop() {
  }

  /**
   * @return Whether the key was used; keys are not used by default, so they do not leave the ad
   */
  boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  void onDestroy() {
  }

  /**
   * Null means this helper makes no dialog for the id.
   */
  Dialog onCreateDialog(int id) {
    return null;
  }
}
