package com.smartadserver.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renronia.adview.Wait;
import com.renronia.stubs.StandInAdServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartAdServerTest {
	private static StandInAdServer mServer;
	private Application mApp;
	private Activity mActivity;
	private int mRequestsBefore;
	private final List<String> mBannerEvents = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		mServer = StandInAdServer.shared();
	}

	@Before
	public void resetApi() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Taken before any SDK call of this test, so the offset excludes only earlier tests'
		// traffic.
		mRequestsBefore = mServer.requests().size();
		// Nulls SmartAdServerAPI's static mInstance, the same reset the count-click test does
		// before calling getInstance again.
		Field instance = SmartAdServerAPI.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The requests the stand-in got in this test. */
	private List<String> requests() {
		List<String> all = mServer.requests();
		return all.subList(mRequestsBefore, all.size());
	}

	/**
	 * Builds a poll condition for Wait.until that matches by prefix, so a trailing space in the
	 * prefix tells "/countclick/103 " from "/countclick/103-landscape ".
	 */
	private Callable<Boolean> requested(String start) {
		return () -> requests().stream().anyMatch(request -> request.startsWith(start));
	}

	private SmartAdServerAdBannerView bannerView() {
		SmartAdServerAdBannerView view = new SmartAdServerAdBannerView(mActivity);
		view.setBannerDelegate(new SmartAdServerAdBannerView.SmartAdServerAdBannerViewDelegate() {
			public void onExpand(SmartAdServerAdBannerView bannerView) {
				mBannerEvents.add("expand");
			}

			public void onUnexpand(SmartAdServerAdBannerView bannerView) {
				mBannerEvents.add("unexpand");
			}
		});
		// Each new banner replaces the activity's whole content, so a test's second view takes the
		// place of the first.
		mActivity.setContentView(view);
		return view;
	}

	private static int imageWidth(SmartAdServerAdView view) {
		// Casts straight to BitmapDrawable, so it only works once an image is set.
		return ((BitmapDrawable) view.mImageView.getDrawable()).getBitmap().getWidth();
	}

	/** Shows an expandable ad and waits for both its images, each of which sets the expand state. */
	private void showExpandable(SmartAdServerAdView view, String formatId) throws Exception {
		show(view, formatId, null);
		// Waits for two delegate events, one per image of the ad.
		Wait.until(() -> mBannerEvents.size() == 2);
	}

	/** Shows the ad of the format and waits for its image, or for the view to hide. */
	private SmartAdServerAd show(SmartAdServerAdView view, String formatId, SmartAdServerAd defaultAd) throws Exception {
		SmartAdServerAd ad = new SmartAdServerAd();
		ad.init(view, mActivity, "1", "2", formatId, "M", null, defaultAd);
		// Either condition ends the wait, so a format with no ad returns once the view hides.
		Wait.until(() -> view.mImageView.getDrawable() != null || view.getVisibility() == View.GONE);
		return ad;
	}

	private static void tap(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp, a tap of zero length; idling then runs what the touch
		// posted to the main looper.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsTheAdAndShowsTheImageForTheOrientation() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		SmartAdServerAd ad = show(view, "100", null);

		// The ad POST is this test's first request.
		String post = requests().get(0);
		assertTrue(post, post.startsWith("POST /call2/pubmj/1/2/100/M/"));
		// The body is URL-encoded JSON: %22version%22%3A%221.0%22 decodes to "version":"1.0".
		assertTrue(post, post.contains("jsonMessage=") && post.contains("%22version%22%3A%221.0%22") && post.contains("%22language%22"));
		assertEquals(320, imageWidth(view));
		assertEquals("https://advertiser.example/portrait", ad.getPortraitClickUrl());
		// The landscape image is fetched as well, though only the portrait one is shown.
		Wait.until(requested("GET /smartadserver/landscape.png"));
	}

	@Test
	public void aLoadedAdIsReplayedWithoutARequestAndRefreshDownloadsAgain() throws Exception {
		SmartAdServerAd ad = show(bannerView(), "103", null);
		SmartAdServerAdBannerView second = bannerView();
		int posts = requests().size();

		ad.init(second, mActivity, "1", "2", "103", "M", null, null);
		Wait.until(() -> second.mImageView.getDrawable() != null);
		// An unchanged count shows the second init reused the loaded ad.
		assertEquals(posts, requests().size());

		ad.refresh(second, mActivity, "1", "2", "103", "M", null, null);
		// refresh clears the image at once, before its new download finishes.
		assertNull(second.mImageView.getDrawable());
		Wait.until(() -> second.mImageView.getDrawable() != null);
		// The request at index posts is the first one after the refresh.
		assertTrue(requests().get(posts).startsWith("POST /call2/pubmj/1/2/103/"));
	}

	@Test
	public void withNoAdTheViewShowsTheDefaultAdOrHides() throws Exception {
		SmartAdServerAd defaultAd = new SmartAdServerAd();
		defaultAd.setPortraitImage(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
		SmartAdServerAdBannerView view = bannerView();
		show(view, "101", defaultAd);
		assertEquals(View.VISIBLE, view.getVisibility());
		// 100 is the default ad bitmap's width, so the default image is the one shown.
		assertEquals(100, imageWidth(view));

		SmartAdServerAdBannerView other = bannerView();
		show(other, "999", null);
		assertEquals(View.GONE, other.getVisibility());
	}

	@Test
	public void theExpandButtonShowsTheAdTextAndTogglesTheAd() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		showExpandable(view, "100");
		mBannerEvents.clear();

		TextView button = view.findViewById(10003);
		assertEquals("Touch to see the offer", button.getText().toString());
		assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
		assertEquals(0xFF1E5AC8, ((ColorDrawable) button.getBackground()).getColor());
		assertEquals(View.GONE, view.mImageView.getVisibility());

		button.performClick();
		assertEquals(View.VISIBLE, view.mImageView.getVisibility());
		button.performClick();
		assertEquals(View.GONE, view.mImageView.getVisibility());
		assertEquals("[expand, unexpand]", mBannerEvents.toString());
	}

	@Test
	public void anAdMarkedExpandedOpensExpandedAndCollapsesAfterItsDuration() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		showExpandable(view, "104");
		assertEquals(View.VISIBLE, view.mImageView.getVisibility());
		// Both image loads report expand, because this ad is marked as already expanded.
		assertEquals("[expand, expand]", mBannerEvents.toString());

		// Waits in real time for the automatic collapse, which Wait's 10 s limit bounds.
		Wait.until(() -> view.mImageView.getVisibility() == View.GONE);
		assertEquals("[expand, expand, unexpand]", mBannerEvents.toString());
	}

	@Test
	public void aClickOpensTheUrlForTheOrientationAndCountsIt() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		show(view, "103", null);
		// (10, 10) is outside the skip rectangle, which the skip test hits at (300, 10).
		tap(view, 10, 10);
		assertEquals("https://advertiser.example/portrait", shadowOf(mApp).getNextStartedActivity().getDataString());
		Wait.until(requested("GET /countclick/103 "));

		// After this rotation, the next view shows the landscape image and its click URL.
		shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		SmartAdServerAdBannerView landscape = bannerView();
		show(landscape, "103", null);
		assertEquals(480, imageWidth(landscape));
		tap(landscape, 10, 10);
		assertEquals("https://advertiser.example/landscape", shadowOf(mApp).getNextStartedActivity().getDataString());
		Wait.until(requested("GET /countclick/103-landscape "));
	}

	@Test
	public void aTapInTheSkipRectangleClosesTheAd() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		show(view, "103", null);
		tap(view, 300, 10);
		assertEquals(View.GONE, view.getVisibility());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void aFailedCountClickIsKeptAndSentAtTheNextStartUntilItGoesThrough() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		show(view, "105", null);
		tap(view, 10, 10);
		String failing = mServer.url() + "/no-such-count-click/105";
		File pending = new File(mApp.getFilesDir(), "pendingrequests.txt");
		// The failed URL is kept as one newline-ended line in the app's files folder.
		Wait.until(() -> pending.exists() && Files.readString(pending.toPath()).equals(failing + "\n"));

		// Appends a count-click URL that succeeds, so the file holds two pending lines.
		try (FileWriter writer = new FileWriter(pending, true)) {
			writer.write(mServer.url() + "/countclick/105\n");
		}
		Field instance = SmartAdServerAPI.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// A fresh API instance sends the pending lines again.
		SmartAdServerAPI.getInstance(mActivity);
		Wait.until(requested("GET /countclick/105 "));
		// The failing URL is requested twice, once at the click and once at this restart.
		Wait.until(() -> requests().stream().filter(r -> r.startsWith("GET /no-such-count-click/105 ")).count() == 2);
		// Only the URL that failed again stays pending.
		Wait.until(() -> Files.readString(pending.toPath()).equals(failing + "\n"));
	}

	@Test
	public void html5VideoAndAudioAdsShowTheirScriptInAWebViewOfTheirHeight() throws Exception {
		SmartAdServerAdBannerView view = bannerView();
		new SmartAdServerAd().init(view, mActivity, "1", "2", "102", "M", null, null);
		// A second child means the web view was added after the image view.
		Wait.until(() -> view.getChildCount() > 1);

		WebView webView = (WebView) view.getChildAt(1);
		assertEquals(100, webView.getLayoutParams().height);
		assertEquals("<div style='background:#1E5AC8;color:#FFFFFF'>HTML5 ad</div>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		// No image is downloaded for this HTML5 format.
		assertFalse(requests().stream().anyMatch(r -> r.contains(".png")));
	}
}
