package com.elmelia.client.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays a video ad full screen: fetches the ad for its type from the ad server, reports it shown
 * (or that none is available), tracks the view and a click, and finishes the Activity when the
 * video ends.
 */
final class VideoAdHelper extends AdActivityHelper {
  /**
   * Bound to the Looper of the thread that builds this helper, so play() runs there; build it on
   * the UI thread.
   */
  private final AdType adType;
  private final String demoType;
  private final Handler handler = new Handler();
  private VideoView videoView;

  VideoAdHelper(Activity activity, AdType adType, String demoType) {
    super(activity);
    this.adType = adType;
    this.demoType = demoType;
  }

  @Override
  void onCreate() {
    // Window features must be requested before any content is set; play() sets the content later,
    // after the ad arrives.
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The ad server is called off the UI thread; the ad is played back on it
    new Thread() {
      @Override
      public void run() {
        final AdData.Video ad = AdServer.getVideoAd(adType, demoType);
        handler.post(new Runnable() {
          public void run() {
            play(ad);
          }
        });
      }
    }.start();
  }

  private void play(final AdData.Video ad) {
    // The fetch can finish after the user has left, so a finishing Activity gets nothing played or
    // reported.
    if (activity.isFinishing()) {
      return;
    }
    // A null ad means none is available: this is reported with a count of 1 and the Activity
    // closes.
    if (ad == null) {
      VDO.noAdsAvailable(adType.vdoType, 1);
      activity.finish();
      return;
    }
    videoView = new VideoView(activity);
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        activity.finish();
      }
    });
    videoView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP counts, so one tap tracks one click. Every touch is consumed, even
        // without a click URL.
        if ((event.getAction() == MotionEvent.ACTION_UP) && (ad.clickUrl != null)) {
          AdServer.track(ad.id, Utils.TrackingEvent.tcl);
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl)));
          }
          catch (ActivityNotFoundException e) {
            Utils.Logger.error(this, "No app opens the click URL " + ad.clickUrl);
          }
        }
        return true;
      }
    });
    activity.setContentView(videoView);
    videoView.setVideoURI(Uri.parse(ad.videoUrl));
    videoView.start();
    // The ad is reported shown and its view tracked only once playback has started.
    VDO.adShown(adType.vdoType);
    AdServer.track(ad.id, Utils.TrackingEvent.tvi);
  }

  @Override
  void onDestroy() {
    // Null when the ad never arrived or none was available.
    if (videoView != null) {
      videoView.stopPlayback();
    }
  }
}
