/*
 * Shows one full-screen ad at a time, chosen by the ad-type extra of the launching intent, and
 * hands lifecycle, key and dialog callbacks to an AdActivityHelper. onCreate checks for a stored
 * API key, initializes Utils and AdServer with that key, and then takes a static lock. An activity
 * that finds the lock already held finishes at once. Only the two video types create a helper;
 * every other path finishes the activity. Later callbacks finish the activity when no helper
 * exists, and otherwise pass start, stop, key-down and dialog creation to the helper.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class VDOActivity extends Activity {
  /**
   * Non-null only when onCreate matched a video ad type; cleared again in onDestroy.
   */
  protected AdActivityHelper helper = null;
  /**
   * Shared by all instances so that only one ad activity runs at a time; it is released in onCreate
   * when no helper is made, else in onDestroy.
   */
  private static AtomicBoolean activityLock = new AtomicBoolean(false);

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.Logger.debug(this, "Activity onCreate()");

    // Passes whenever an API key is stored in the default preferences, even if VDO.initialize has
    // not run in this process.
    if (!VDO.isInitialized(getApplicationContext())) {
      Utils.Logger.error(this, "VDO needs to be initialized prior to creating this activity");
      this.finish();

      return;
    }
    Integer adType = (Integer) getIntent().getExtras().get(VDO.INTENT_EXTRA_KEY_AD_TYPE);
    String demo_type = (String) getIntent().getExtras().get("demo_type");
    String api_key = VDO.getApiKey(getApplicationContext());
    Utils.init(getApplicationContext());
    AdServer.init(getApplicationContext(), api_key);
    // getAndSet returns the previous value, so true means another ad activity holds the lock. This
    // activity then finishes without clearing the lock, so the owner's lock stays in place, and
    // with no helper its onDestroy will not release it.
    if (activityLock.getAndSet(true)) {
      Utils.Logger.debug(this, "Sorry!!! LOCK IS NOT AVAILABLE");
      this.finish();
      return;
    }
    switch (adType) {
      case VDO.AD_TYPE_PRE_APP_VIDEO:
        // demo_type comes straight from the extras and is passed on even when that extra is
        // absent.
        helper = new VideoAdHelper(this, AdType.preapp, demo_type);
        break;
      case VDO.AD_TYPE_IN_APP_VIDEO:
        helper = new VideoAdHelper(this, AdType.inapp, demo_type);
        break;
      case VDO.AD_TYPE_PRE_INTER:
      case VDO.AD_TYPE_IN_INTER:
      // These types take the lock but create no helper, so the check below releases it: onDestroy
      // only frees it when a helper exists.
      case VDO.AD_TYPE_TALK2ME:
        this.finish();
        break;
      default:
        Utils.Logger.error(this, "Unrecognized onCreate intent");
    }
    // Also covers unrecognized types from the default branch, so the lock is freed on every path
    // that leaves helper null.
    if (helper == null) {
      activityLock.set(false);
      this.finish();
      return;
    }
    helper.onCreate();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Utils.Logger.debug(this, "Activity onStart()");

    if (helper == null) {
      this.finish();
      return;
    }
    helper.onStart();

  }

  @Override
  protected void onPause() {
    super.onPause();

    if (helper == null) {
      this.finish();
      return;
    }

    Utils.Logger.debug(this, "Activity onPause()");

  }

  @Override
  protected void onStop() {
    super.onStop();

    Utils.Logger.debug(this, "Activity onStop()");
    if (helper == null) {
      this.finish();
      return;
    }
    helper.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();

    Utils.Logger.debug(this, "Activity onResume()");

    if (helper == null) {
      this.finish();
      return;
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (helper == null) {
      this.finish();
      return false;
    }
    // The helper's answer decides whether the key event counts as consumed.
    return helper.onKeyDown(keyCode, event);
  }

  @Override
  public void onUserLeaveHint() {

    if (helper == null) {
      this.finish();
      return;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Utils.Logger.debug(this, "ACTIVITY is being detroyed");

    // An activity that set a helper releases the lock here, so it must reach onDestroy.
    if (helper != null) {
      // The helper is torn down before the lock is released, so a new ad activity cannot start
      // while the old helper is still active.
      helper.onDestroy();
      helper = null;
      activityLock.set(false);
    }

  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (helper == null) {
      this.finish();
      return null;
    }
    return helper.onCreateDialog(id);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    Utils.Logger.debug(this, "FINISING ACTIVITY requestCOde = " + requestCode + "\tresultCOde = " + resultCode);

    if (helper == null) {
      this.finish();
      return;
    }
  }
}
