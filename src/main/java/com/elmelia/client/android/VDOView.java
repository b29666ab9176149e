/*
 * Shows banner ads taken from BannerAds on a java.util.Timer. Each ad's stored image is decoded
 * through a static cache and added to the layout on the UI thread through a Handler, optionally
 * with a two-stage flip of the whole view. Until the first ad loads, the timer polls once a
 * second. It is then rebuilt to wait for that ad's display time and repeat at
 * Utils.getRefreshRate. Losing window visibility, window focus or attachment stops the timer, and
 * regaining them restarts it with a delay that fits the current state. Taps and centre/enter keys
 * open the current ad's click URL. Both the timer thread and the UI thread write these fields.
 */
package com.elmelia.client.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VDOView extends RelativeLayout {
  private Context appContext;
  private Timer refreshTimer;
  private Bitmap adBitmap;
  private ImageView currentImageView;
  /**
   * True from enableAds until an ad loads; it selects one-second polling and the per-request miss
   * count.
   */
  private boolean firstAdPending;
  private boolean adsEnabled = false;
  /**
   * Set when an ad is added or the timer is rebuilt; stopAds subtracts it to find the time on
   * screen.
   */
  private long adShownTime;
  private long adClosedTime;
  /**
   * Rough seconds without an ad; a noAdsAvailable callback fires once it passes 120.
   */
  private int missedRequests = 0;
  private int screenWidth;
  private boolean shouldRefresh = true;
  private int animationStyle = VDO.ANIMATION_NONE;
  private AdData.Banner currentAd = null;
  private Handler handler = new Handler();
  /**
   * Static, so every VDOView shares it; loadBitmap creates it on first use.
   */
  private static LimitedCache<String, Bitmap> bitmapCache;

  public VDOView(Context context) {
    this(context, null);
  }

  public VDOView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The chained constructor has already enabled ads and started one-second polling, so these
   * values take effect only for later timers and animations.
   */
  public VDOView(Context context, boolean refresh, int animationStyle) {
    this(context, null, 0);
    this.shouldRefresh = refresh;
    this.animationStyle = animationStyle;
  }

  public VDOView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // The view stays hidden while no API key is stored; enableAds below then also returns false,
    // so no timer starts.
    if (!VDO.isInitialized(getContext().getApplicationContext())) {
      setVisibility(View.INVISIBLE);
    }

    this.appContext = context;
    this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    if (attrs != null) {
      // Attributes come from the app's own namespace. When attributes are present, the defaults
      // are refresh on and rotate animation; a view built in code keeps the field default of no
      // animation.
      String ns = "http://schemas.android.com/apk/res/" + appContext.getPackageName();
      shouldRefresh = attrs.getAttributeBooleanValue(ns, "shouldRefresh", true);
      animationStyle = attrs.getAttributeUnsignedIntValue(ns, "animationStyle", VDO.ANIMATION_ROTATE);

    }

    Utils.Logger.debug(this, "VDOView contructor");

    this.enableAds();
  }

  /**
   * Returns true only on the call that actually enables ads; once adsEnabled is set, every later
   * call returns false.
   */
  private boolean enableAds() {
    synchronized (this) {
      if (!VDO.isInitialized(appContext.getApplicationContext())) {
        return false;

      }
      if (!adsEnabled) {
        Utils.Logger.debug(this, "ENABLING ADS");
        Utils.init(appContext.getApplicationContext());
        AdServer.init(appContext, VDO.getApiKey(appContext.getApplicationContext()));
        // Calls the superclass directly so that the overridden setVisibility does not call
        // enableAds again.
        super.setVisibility(VISIBLE);
        firstAdPending = true;
        this.setFocusable(true);
        this.setClickable(true);
        // Waits one second, then polls every second until the first ad arrives.
        startRefreshTimer(1000, 1000);
        adsEnabled = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Called from the timer thread.
   */
  final void requestAd() {
    Utils.Logger.debug(this, "Visibility in request Ad = " + getVisibility());

    if (getVisibility() != VISIBLE) {
      Utils.Logger.error(this, "Banner Ad View is not visible so aborting the ad request");

      return;
    }

    // The timer is cancelled from inside its own task; the window focus and visibility callbacks
    // start a new one later.
    if ((getWindowVisibility() != VISIBLE) || (!hasWindowFocus())) {
      Utils.Logger.error(this, "Window is not visible so aborting");
      if (refreshTimer != null) {
        refreshTimer.cancel();
        refreshTimer = null;
      }
      return;
    }
    synchronized (this) {
      // A null result counts as a missed request below.
      currentAd = BannerAds.nextAd(appContext);
      // An ad whose stored image can't be read or decoded is dropped and counts as a miss.
      if ((currentAd != null) && ((adBitmap = loadBitmap(currentAd.imageFile)) == null)) {
        currentAd = null;
      }

      if (currentAd != null) {
        Utils.Logger.debug(this, "lastAd = " + currentAd.toString());
        Utils.Logger.debug(this, "IMAGE INFO: Width = " + adBitmap.getWidth() + "\t Height = " + adBitmap.getHeight());
        final ImageView imageView = new ImageView(appContext);
        // Kept for the posted runnable: the timer thread may change both fields before it runs.
        final AdData.Banner shownAd = currentAd;
        final Bitmap shownBitmap = adBitmap;
        handler.post(new Runnable() {
          public void run() {
            try {

              // The width is the smaller of the measured width and the screen width, and the
              // height is width × 48 / 320; for example, 480 px wide gives 72 px high, the same
              // ratio as onMeasure.
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                  Math.min(VDOView.this.getMeasuredWidth(), screenWidth), Math
                      .min(VDOView.this.getMeasuredWidth(), screenWidth)
                      * 48 / 320);
              imageView.setLayoutParams(params);
              imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
              imageView.setImageBitmap(shownBitmap);
              imageView.setId(1);
              adShownTime = System.currentTimeMillis();
              addView(imageView);
              // There should be just one view visible
              if (animationStyle == VDO.ANIMATION_ROTATE) {
                // The new image stays hidden while the whole view turns from 0 to -90 degrees
                // about its centre. When that ends, FlipRunnable shows the image and turns the
                // view back from 90 to 0.
                imageView.setVisibility(View.GONE);
                final float centerX = VDOView.this.getWidth() / 2.0f;
                final float centerY = VDOView.this.getHeight() / 2.0f;
                final float depth = -0.4f * VDOView.this.getWidth();
                final FlipAnimation rotation = new FlipAnimation(0, -90, centerX, centerY, depth, true);
                rotation.setDuration(700);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new AccelerateInterpolator());
                rotation.setAnimationListener(new Animation.AnimationListener() {

                  public void onAnimationStart(Animation animation) {
                  }

                  public void onAnimationRepeat(Animation animation) {
                  }

                  public void onAnimationEnd(Animation animation) {
                    // Turn the new banner in once the old one has turned away
                    post(new FlipRunnable(imageView));
                  }
                });
                startAnimation(rotation);
              }
              else {
                // Without rotation, the old image is removed at once, so only one image child
                // remains.
                if (currentImageView != null) {
                  removeView(currentImageView);
                }
                currentImageView = imageView;
              }


              // Tracks the captured ad rather than currentAd, which the timer thread may have
              // replaced by now.
              BannerAds.track(shownAd, Utils.TrackingEvent.tvi);
              VDO.adShown(VDO.AD_TYPE_BANNER);
            }
            catch (Exception e) {
              Utils.Logger.error(this, "Showing the banner ad failed: " + e);

            }

          }
        });

        // The one-second poller is replaced by a timer that waits for this ad's display time and
        // then repeats at the refresh rate. With refreshing disabled, startRefreshTimer returns
        // early now that firstAdPending is false, so this first ad stays on screen.
        if (firstAdPending) {
          firstAdPending = false;
          if (refreshTimer != null) {
            refreshTimer.cancel();
          }
          refreshTimer = null;

          Utils.Logger.debug(this, "THis was the first AD:");

          startRefreshTimer(currentAd.displayTime, Utils.getRefreshRate());

        }
        missedRequests = 0;
      }
      else {
        if (firstAdPending) {
          // While polling once a second, each miss adds one, so the callback with error code 1
          // fires on the 121st consecutive miss, roughly two minutes.
          missedRequests++;
          if (missedRequests > 120) {
            VDO.noAdsAvailable(VDO.AD_TYPE_BANNER, 1);
            missedRequests = 0;
          }
        }
        else {
          // Add the current refresh rate, in seconds like the first-ad count, to the total but not
          // change it till we receive a AD
          missedRequests += Utils.getRefreshRate() / 1000;
          // For example, with a 30000 ms refresh rate each miss adds 30: four misses make 120, and
          // the fifth makes 150, which triggers the callback with the refresh rate as its code.
          if (missedRequests > 120) {
            VDO.noAdsAvailable(VDO.AD_TYPE_BANNER, Utils.getRefreshRate());
            missedRequests = 0;
          }

        }
      }

    }
  }

  /**
   * Returns without a timer when the view is hidden, no key is stored, or refreshing is off after
   * the first ad. It does nothing while a timer exists, so callers must cancel the old timer
   * before a new schedule can apply.
   */
  private void startRefreshTimer(long initialRefresh, final long refreshRate) {

    Utils.Logger.debug(this, "Visibility in request timer = " + getVisibility());

    if (getVisibility() != VISIBLE) {
      Utils.Logger.debug(this, "View is not visible so ignoring the ad request timer setup");
      return;
    }

    if (!VDO.isInitialized(appContext.getApplicationContext())) {
      Utils.Logger.error(this, "VDO is not initialized so aborting the timer setup");
      return;
    }

    if (!this.shouldRefresh && (!firstAdPending)) {
      Utils.Logger.error(this, "Refreshing is disabled");
      return;
    }

    Utils.Logger.debug(this, "Invalidating the view");

    synchronized (this) {
      Utils.Logger.debug(this, "Setting up Timer:" + initialRefresh + "\t" + refreshRate);

      if (refreshTimer == null) {
        // The ad shown counts its display time again from here.
        adShownTime = System.currentTimeMillis();
        refreshTimer = new Timer();

        refreshTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            Utils.Logger.debug(this, "Requesting new AD");

            requestAd();

          }
        }, initialRefresh > 0 ? initialRefresh : 0, refreshRate);
      }
    }

  }

  /**
   * When turned on, the first delay is one second while waiting for the first ad, otherwise the
   * current ad's remaining display time or one refresh interval. When turned off, the timer is
   * cancelled only after the first ad, so initial polling continues.
   */
  public void rotateBanners(boolean refresh) {
    this.shouldRefresh = refresh;
    if (shouldRefresh) {
      if (firstAdPending) {
        startRefreshTimer(1000, Utils.getRefreshRate());
      }
      else if (currentAd != null) {
        startRefreshTimer(currentAd.displayTime, Utils.getRefreshRate());
      }
      else {
        startRefreshTimer(Utils.getRefreshRate(), Utils.getRefreshRate());
      }
    }
    else {
      if (!firstAdPending && (refreshTimer != null)) {
        refreshTimer.cancel();
        refreshTimer = null;
      }
    }
  }

  public void setAnimationStyle(int animationStyle) {
    this.animationStyle = animationStyle;
  }

  /**
   * Second half of the flip, posted when the first half ends; it shows the new image and turns the
   * view back to flat.
   */
  final class FlipRunnable implements Runnable {
    public FlipRunnable(ImageView imageView) {
      this.currentView = imageView;
    }

    private ImageView currentView;

    public void run() {

      // The image shown before this flip is hidden now and removed when the animation ends, at
      // which point the new image becomes currentImageView.
      previousView = currentImageView;
      if (previousView != null) {
        previousView.setVisibility(View.GONE);
      }
      currentView.setVisibility(View.VISIBLE);

      final float centerX = VDOView.this.getWidth() / 2.0f;
      final float centerY = VDOView.this.getHeight() / 2.0f;
      final float depth = -0.4f * VDOView.this.getWidth();
      final FlipAnimation rotation = new FlipAnimation(90, 0, centerX, centerY, depth, false);
      rotation.setDuration(700);
      rotation.setFillAfter(true);
      rotation.setInterpolator(new DecelerateInterpolator());
      rotation.setAnimationListener(new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
          if (previousView != null) {
            removeView(previousView);
          }
          currentImageView = currentView;

        }
      });
      startAnimation(rotation);
    }

    private ImageView previousView;
  }

  @Override
  public void setVisibility(int visibility) {
    // Making the view visible enables ads first, which starts polling once a key is stored.
    if (visibility == VISIBLE) {
      this.enableAds();
    }
    Utils.Logger.debug(this, "SUPER SETTING VISIBILITY =" + visibility);

    super.setVisibility(visibility);

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int desiredWidth = getMeasuredWidth();
    // For example, a measured width of 800 on a 480 px screen gives 480 × 72.
    setMeasuredDimension(Math.min(desiredWidth, this.screenWidth), (Math.min(desiredWidth, this.screenWidth) * 48) / 320);
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    Utils.Logger.debug(this, "onFocusChanged");

    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (hasFocus()) {
      // Counts as a click only while the view has focus.
      if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
        Utils.Logger.debug(this, "Key " + keyCode + " has been clicked... so bye bye kansas!!!");
        this.onAdClicked();
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every finished touch counts as a click, with no check on movement.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      this.onAdClicked();
    }
    return super.onTouchEvent(event);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    super.onSizeChanged(w, h, oldw, oldh);
    // Below 160 × 24 the view is hidden. A view that is GONE, even one the app hid, becomes
    // visible again once it is resized to at least that size.
    if ((w < 160) || (h < 24)) {
      if (getVisibility() == VISIBLE) {
        setVisibility(View.GONE);
      }
      return;
    }
    if (getVisibility() == View.GONE) {
      setVisibility(View.VISIBLE);
    }

  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    // GONE stops the timer but keeps the current ad, so it can resume later. INVISIBLE leaves the
    // timer running until requestAd finds the window hidden and cancels it.
    if (visibility == View.GONE) {
      stopAds(false);
    }
    else if (visibility == View.VISIBLE) {
      // Restarts only when no timer exists. The delay is one-second polling before the first ad,
      // otherwise the ad's remaining display time, or one refresh interval when no ad is held.
      if (refreshTimer == null) {
        if (!adsEnabled) {
          this.enableAds();
        }
        else if (!firstAdPending) {
          if (currentAd != null) {
            startRefreshTimer(currentAd.displayTime, Utils.getRefreshRate());
          }
          else {
            startRefreshTimer(Utils.getRefreshRate(), Utils.getRefreshRate());
          }

        }
        else {
          startRefreshTimer(1000, 1000);

        }
      }
    }
    super.onWindowVisibilityChanged(visibility);
  }

  @Override
  public int getVisibility() {
    return super.getVisibility();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {

    Utils.Logger.debug(this, "Windows Focus has been changed to " + hasWindowFocus);

    // Unlike onWindowVisibilityChanged, gaining focus after the first ad with no current ad starts
    // no timer.
    if (hasWindowFocus) {
      if (!adsEnabled) {
        this.enableAds();
      }
      else if (refreshTimer == null) {
        if (firstAdPending) {
          startRefreshTimer(1000, 1000);
        }
        else if (currentAd != null) {
          startRefreshTimer(currentAd.displayTime, Utils.getRefreshRate());
        }
      }
    }
    else {
      stopAds(false);

    }
    super.onWindowFocusChanged(hasWindowFocus);
  }

  /**
   * Records the click before opening the URL, using the constructor's context.
   */
  private void onAdClicked() {
    if (currentAd != null) {
      BannerAds.track(currentAd, Utils.TrackingEvent.tcl);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.clickUrl));
      try {
        appContext.startActivity(intent);
      }
      catch (ActivityNotFoundException e) {
        Utils.Logger.error(this, "No app opens the click URL " + currentAd.clickUrl);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {

    Utils.Logger.debug(this, "onDetachedFromWindows");

    // Passing true releases the current ad to BannerAds, so a later re-attach waits one refresh
    // interval before asking for a new ad.
    stopAds(true);
    super.onDetachedFromWindow();
  }

  /**
   * Stops the refresh timer and deducts the time the current ad was shown from its display time.
   * 
   * @param destroy whether the current ad is released as well
   */
  private void stopAds(boolean destroy) {
    // Only a running timer has time left to deduct; a second stop in the same pause deducts nothing.
    boolean running = (refreshTimer != null);
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
    if (currentAd != null) {
      adClosedTime = System.currentTimeMillis();
      // The time on screen since the ad was shown or the timer restarted is deducted so that a
      // restart waits only for the rest of the ad's display time; the result can go below zero.
      if (running) {
        // For example, an ad with 10000 ms display time that was shown for 4000 ms keeps 6000, so
        // the restarted timer first fires after 6000 ms.
        currentAd.displayTime -= (adClosedTime - adShownTime);
      }
      if (destroy) {
        BannerAds.release(currentAd);
        currentAd = null;

      }
    }
  }

  /**
   * Reads the bitmap from the given image file. Caches the bitmap to improve the performance further in the current instance of
   * the App
   * 
   * @param imageFile Name of the stored image
   * @return The bitmap that is read from the file
   */
  private Bitmap loadBitmap(String imageFile) {
    // Created with a limit of 10 entries.
    if (bitmapCache == null) {
      bitmapCache = new LimitedCache<String, Bitmap>(10);
    }
    Bitmap b = bitmapCache.get(imageFile);
    // With a null file name the disk read is skipped, and the cache result is returned as it is.
    if (b == null && (imageFile != null)) {
      Utils.Logger.debug(this, "Unable to find the Image in the cache so reading it from the disk");

      FileInputStream is = null;
      try {
        is = Utils.openFile(appContext, imageFile);
        b = BitmapFactory.decodeStream(is);
        // decodeStream returns null for data it cannot decode; requestAd treats that null as a
        // failed ad.
        bitmapCache.put(imageFile, b);
      }
      catch (final Throwable e) {
        Utils.Logger.error(this, "Problem getting image:  " + imageFile);
        e.printStackTrace();
      }
      finally {
        try {
          if (is != null) {
            is.close();
          }
        }
        catch (IOException e) {
        }
      }
    }
    return b;
  }

}
