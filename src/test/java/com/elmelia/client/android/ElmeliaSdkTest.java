/*
 * Tests the SDK's banner view, its video activity and the image cache against a shared ad server
 * object whose request log outlives each test. A test counts only the requests from the index
 * recorded before it ran. resetSdk clears the initialized flag, the API key and the stored
 * banners, and installs a listener that records "shown <type>" or "none <type> <code>". The video
 * helper fetches its ad on its own thread, and other ad server calls may also finish off the main
 * thread, so checks poll with Wait.until and don't rely on idling the looper. Activities started
 * here are destroyed after each test so that their timers stop.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renronia.adview.Wait;
import com.renronia.stubs.StandInAdServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Robolectric gives the activities, views and main looper; the tests drive the looper's clock with
 * idleFor.
 */
@RunWith(RobolectricTestRunner.class)
public class ElmeliaSdkTest {
  /**
   * One server for the whole class; its request log keeps growing across the tests.
   */
  private static StandInAdServer server;
  private final List<String> events = new ArrayList<String>();
  /**
   * Every controller started here is destroyed in destroyActivities, so no view keeps polling into
   * the next test.
   */
  private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
  private Application app;
  /**
   * Where this test's requests begin in the shared log.
   */
  private int requestsBefore;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StandInAdServer.shared();
  }

  @Before
  public void resetSdk() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Recorded before anything in this test can send a request.
    requestsBefore = server.requests().size();
    // Clearing the flag lets this test's initialize take its own key, since a second initialize
    // keeps the first key.
    VDO.isInitialized = false;
    // The static key is cleared by reflection, because AdServer offers no setter for it.
    Field key = AdServer.class.getDeclaredField("apiKey");
    key.setAccessible(true);
    key.set(null, null);
    BannerAds.clear();
    VDO.setListener(new VDO.AdEventListener() {
      public void adShown(int adType) {
        events.add("shown " + adType);
      }

      public void noAdsAvailable(int adType, int errorCode) {
        events.add("none " + adType + " " + errorCode);
      }
    });
  }

  @After
  public void destroyActivities() {
    // Pauses, stops and destroys each activity in lifecycle order.
    for (ActivityController<?> controller : started) {
      controller.pause().stop().destroy();
    }
  }

  /** Whether the stand-in got the call in this test. */
  private Callable<Boolean> requested(String path) {
    // Matches the request line "GET /elmelia<path> ", ending at the space, so
    // "/track/demo-key/b1/tvi" does not also match a longer path. skip(requestsBefore) ignores
    // requests from earlier tests.
    return () -> server.requests().stream().skip(requestsBefore).anyMatch(request -> request.startsWith("GET /elmelia" + path + " "));
  }

  private VDOView bannerView() {
    // Only create() runs here; the remaining lifecycle steps follow once the view is in the
    // content view.
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    started.add(controller);
    VDOView view = new VDOView(controller.get(), true, VDO.ANIMATION_ROTATE);
    controller.get().setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    controller.start().resume().visible();
    // the window manager tells the app that its window shows and has the focus
    controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    // Lets the work posted for the window's visibility run before focus is given.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The view's polling follows window focus, which is why the no-ads tests turn focus off to
    // make their polls themselves.
    controller.windowFocusChanged(true);
    return view;
  }

  @Test
  public void initializeKeepsTheFirstKeyAndAViewWithoutAKeyStaysHidden() {
    // A view made before initialize must stay INVISIBLE.
    VDOView before = new VDOView(Robolectric.buildActivity(Activity.class).setup().get());
    assertEquals(View.INVISIBLE, before.getVisibility());

    VDO.initialize("demo-key", app);
    // The second key is ignored, and a start time in seconds above zero is stored.
    VDO.initialize("other-key", app);
    assertEquals("demo-key", VDO.getApiKey(app));
    assertTrue(VDO.getStartTimeSec(app) > 0);
  }

  /** Lets the flip animation's frames run. */
  private static void flip() {
    // Runs 800 ms of animation frames, and tests call it twice for 1600 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
  }

  @Test
  public void bannerViewShowsTheStoredBannersInTurnAndOpensAClick() throws Exception {
    VDO.initialize("demo-key", app);
    VDOView view = bannerView();

    // The first stored banner's view event comes with one "shown" event for the banner type.
    Wait.until(requested("/track/demo-key/b1/tvi"));
    assertEquals("[shown " + VDO.AD_TYPE_BANNER + "]", events.toString());
    flip();
    flip();
    ImageView first = (ImageView) view.getChildAt(0);
    assertEquals(View.VISIBLE, first.getVisibility());
    // The image shown is the stored banner's bitmap, 320 px wide.
    assertEquals(320, first.getDrawable().getIntrinsicWidth());

    Wait.until(requested("/track/demo-key/b2/tvi"));
    flip();
    flip();
    // the flip turned the first banner away and removed it
    assertEquals(1, view.getChildCount());
    assertTrue(view.getChildAt(0) != first);
    assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());

    // A touch-up must open the banner that is now showing, b2, and track its click.
    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    Intent click = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, click.getAction());
    assertEquals("https://advertiser.example/b2", click.getDataString());
    Wait.until(requested("/track/demo-key/b2/tcl"));
  }

  @Test
  public void bannerViewTellsOfNoAdsOnceTheFirstAdPollsRunOut() {
    VDO.initialize("key-without-ads", app);
    VDOView view = bannerView();
    // the test makes the polls itself instead of the one-second timer
    view.onWindowFocusChanged(false);
    // The 120 polls, calls 0 to 119, must all pass without an event. The 121st, after the looper
    // idles, must report error code 1.
    for (int i = 0; i < 120; i++) {
      view.requestAd();
    }
    assertEquals("[]", events.toString());
    view.requestAd();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[none " + VDO.AD_TYPE_BANNER + " 1]", events.toString());
  }

  private static AdData.Banner banner(String id, String imageFile) {
    AdData.Banner banner = new AdData.Banner();
    banner.id = id;
    banner.imageFile = imageFile;
    banner.clickUrl = "https://advertiser.example/" + id;
    banner.displayTime = 5000;
    return banner;
  }

  @Test
  public void aBannerWhoseImageCannotBeReadCountsAsAMissAndTheNextOneShows() throws Exception {
    VDO.initialize("key-without-ads", app);
    VDOView view = bannerView();
    view.onWindowFocusChanged(false);
    // Mode 0 writes a private app file, copied from the banner image under the working directory.
    try (OutputStream out = app.openFileOutput("stored-banner", 0)) {
      out.write(Files.readAllBytes(Paths.get("stubs/ads/elmelia/banner1.png")));
    }
    // The first stored banner names a file that does not exist.
    BannerAds.add(banner("unreadable", "no-such-file"));
    BannerAds.add(banner("readable", "stored-banner"));

    // The first request must pass over the unreadable banner without an event; the second must
    // show the readable one and track its view.
    view.requestAd();
    view.requestAd();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[shown " + VDO.AD_TYPE_BANNER + "]", events.toString());
    Wait.until(requested("/track/key-without-ads/readable/tvi"));
  }

  @Test
  public void aFocusedBannerOpensOnTheCenterKeyAndDetachingReleasesIt() throws Exception {
    VDO.initialize("demo-key", app);
    VDOView view = bannerView();
    Wait.until(requested("/track/demo-key/b1/tvi"));

    assertTrue(view.requestFocusFromTouch());
    // A focused banner must open its click URL on the center key's key-up.
    view.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    assertEquals("https://advertiser.example/b1", shadowOf(app).getNextStartedActivity().getDataString());

    ((ViewGroup) view.getParent()).removeView(view);
    // the flip's animation holds the view until the next frame has been drawn
    flip();
    // Reads the private refresh timer by reflection to check that detaching the view cleared it.
    Field timer = VDOView.class.getDeclaredField("refreshTimer");
    timer.setAccessible(true);
    assertEquals(null, timer.get(view));
    // After the view is detached, the stored banners must still give b1 next.
    assertEquals("b1", BannerAds.nextAd(app).id);
  }

  private ActivityController<VDOActivity> video(int adType) {
    // The ad type goes in the intent extra that VDOActivity reads.
    Intent intent = new Intent(app, VDOActivity.class).putExtra(VDO.INTENT_EXTRA_KEY_AD_TYPE, adType);
    ActivityController<VDOActivity> controller = Robolectric.buildActivity(VDOActivity.class, intent).setup();
    started.add(controller);
    return controller;
  }

  /** Waits for the video ad, or for the Activity to finish without one. */
  private static VideoView videoOf(VDOActivity activity) throws Exception {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Returns once the ad has been placed in the content view or the activity has finished; child
    // 0 is the VideoView.
    Wait.until(() -> activity.isFinishing() || content.getChildCount() > 0);
    return activity.isFinishing() ? null : (VideoView) content.getChildAt(0);
  }

  @Test
  public void videoActivityPlaysTheAdFullScreenAndFinishesWhenItEnds() throws Exception {
    VDO.initialize("demo-key", app);
    VDOActivity activity = video(VDO.AD_TYPE_PRE_APP_VIDEO).get();
    VideoView videoView = videoOf(activity);

    // The video URI must point at v1, playback must be in the START state, and "shown" must
    // follow, then a view track.
    assertTrue(shadowOf(videoView).getVideoURIString().endsWith("/elmelia/v1.mp4"));
    assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    assertEquals("[shown " + VDO.AD_TYPE_PRE_APP_VIDEO + "]", events.toString());
    Wait.until(requested("/track/demo-key/v1/tvi"));

    // A touch-up on the video must open its click URL and track the click.
    videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    assertEquals("https://advertiser.example/v1", shadowOf(app).getNextStartedActivity().getDataString());
    Wait.until(requested("/track/demo-key/v1/tcl"));

    assertFalse(activity.isFinishing());
    // The completion listener ignores its MediaPlayer argument, so null is enough to finish the
    // activity.
    shadowOf(videoView).getOnCompletionListener().onCompletion(null);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void videoActivityWithoutAnAdTellsTheListenerAndFinishes() throws Exception {
    VDO.initialize("key-without-ads", app);
    // With no ad, the activity must finish without a video and tell the listener with error code
    // 1.
    assertEquals(null, videoOf(video(VDO.AD_TYPE_IN_APP_VIDEO).get()));
    assertEquals("[none " + VDO.AD_TYPE_IN_APP_VIDEO + " 1]", events.toString());
  }

  @Test
  public void onlyOneVideoPlaysAtATimeAndOtherTypesOrNoKeyFinish() throws Exception {
    // Before initialize, a video activity must finish at once.
    assertTrue(video(VDO.AD_TYPE_PRE_APP_VIDEO).get().isFinishing());

    VDO.initialize("demo-key", app);
    ActivityController<VDOActivity> playing = video(VDO.AD_TYPE_IN_APP_VIDEO);
    // While an in-app video plays, a second video activity must finish.
    assertTrue(video(VDO.AD_TYPE_PRE_APP_VIDEO).get().isFinishing());
    playing.pause().stop().destroy();
    // Removed from the list so that destroyActivities does not destroy this activity a second
    // time.
    started.remove(playing);

    // PRE_INTER and TALK2ME must finish, while a new in-app video must play.
    assertTrue(video(VDO.AD_TYPE_PRE_INTER).get().isFinishing());
    assertTrue(video(VDO.AD_TYPE_TALK2ME).get().isFinishing());
    assertTrue(videoOf(video(VDO.AD_TYPE_IN_APP_VIDEO).get()) != null);
  }

  @Test
  public void theImageCacheKeepsOnlyTheMostRecentlyUsedEntries() {
    // Capacity 2: after a and b are put, reading a makes it recent, so putting c evicts b, leaving
    // a as "A", b as null and c as "C".
    LimitedCache<String, String> cache = new LimitedCache<String, String>(2);
    cache.put("a", "A");
    cache.put("b", "B");
    cache.get("a");
    cache.put("c", "C");
    assertEquals("A", cache.get("a"));
    assertEquals(null, cache.get("b"));
    assertEquals("C", cache.get("c"));
  }
}
