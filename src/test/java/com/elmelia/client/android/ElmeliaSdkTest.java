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

import com.renronia.stubs.StandInAdServer;

import java.lang.reflect.Field;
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

@RunWith(RobolectricTestRunner.class)
public class ElmeliaSdkTest {
  private static StandInAdServer server;
  private final List<String> events = new ArrayList<String>();
  private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StandInAdServer.shared();
  }

  @Before
  public void resetSdk() throws Exception {
    app = RuntimeEnvironment.getApplication();
    VDO.isInitialized = false;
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
    for (ActivityController<?> controller : started) {
      controller.pause().stop().destroy();
    }
  }

  /** Lets real time pass, running the main looper, until the condition holds. */
  private static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static Callable<Boolean> requested(final String path) {
    return new Callable<Boolean>() {
      public Boolean call() {
        for (String request : server.requests()) {
          if (request.startsWith("GET /elmelia" + path + " ")) {
            return true;
          }
        }
        return false;
      }
    };
  }

  private VDOView bannerView() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    started.add(controller);
    VDOView view = new VDOView(controller.get(), true, VDO.ANIMATION_ROTATE);
    controller.get().setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    controller.start().resume().visible();
    // the window manager tells the app that its window shows and has the focus
    controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    controller.windowFocusChanged(true);
    return view;
  }

  private static Callable<Boolean> showing(final VDOView view, final int banners) {
    return new Callable<Boolean>() {
      public Boolean call() {
        int shown = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
          shown += (view.getChildAt(i).getVisibility() == View.VISIBLE) ? 1 : 0;
        }
        return view.getChildCount() == banners && shown == 1;
      }
    };
  }

  @Test
  public void initializeKeepsTheFirstKeyAndAViewWithoutAKeyStaysHidden() {
    VDOView before = new VDOView(Robolectric.buildActivity(Activity.class).setup().get());
    assertEquals(View.INVISIBLE, before.getVisibility());

    VDO.initialize("demo-key", app);
    VDO.initialize("other-key", app);
    assertEquals("demo-key", VDO.getApiKey(app));
    assertTrue(VDO.getStartTimeSec(app) > 0);
  }

  /** Lets the flip animation's frames run. */
  private static void flip() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
  }

  @Test
  public void bannerViewShowsTheStoredBannersInTurnAndOpensAClick() throws Exception {
    VDO.initialize("demo-key", app);
    VDOView view = bannerView();

    await(requested("/track/demo-key/b1/tvi"));
    assertEquals("[shown " + VDO.AD_TYPE_BANNER + "]", events.toString());
    flip();
    flip();
    ImageView first = (ImageView) view.getChildAt(0);
    assertEquals(View.VISIBLE, first.getVisibility());
    assertEquals(320, first.getDrawable().getIntrinsicWidth());

    await(requested("/track/demo-key/b2/tvi"));
    flip();
    flip();
    // the flip turned the first banner away and removed it
    assertEquals(1, view.getChildCount());
    assertTrue(view.getChildAt(0) != first);
    assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());

    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    Intent click = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, click.getAction());
    assertEquals("https://advertiser.example/b2", click.getDataString());
    await(requested("/track/demo-key/b2/tcl"));
  }
}
