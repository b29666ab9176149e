package com.renronia.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.braneria.android.sdk.AdView;
import com.braneria.android.sdk.GSSDKImpl;
import com.renronia.stubs.StandInAdServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example in Robolectric, playing only the host's part: the stand-in ad server, the
 * Activities the SDKs start, the window manager, and the page events that Robolectric's WebView
 * does not fire. Prints what each banner then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	/**
	 * Makes no assertions: it waits up to 15 s for all three banners and prints whatever they show
	 * by then.
	 */
	@Test
	public void run() throws Exception {
		StandInAdServer server = StandInAdServer.shared();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity app = controller.get();
		// the window manager shows the window and gives it the focus
		app.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Runs the main looper for 100 ms so work queued by the visibility change is done before
		// the window gets focus.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		controller.windowFocusChanged(true);

		// Android starts the AdView that boots the braneria SDK
		Robolectric.buildActivity(AdView.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// the SDK's page script sets the banner's ad tag, and its page finishes loading
		String adTag = server.url() + "/braneria/banner.html";
		// Set before the main page's finish event is fired below, so the value is already in place
		// when that event is handled.
		GSSDKImpl.getInstance().getBridge().setProperty("bannerAdTag", adTag);
		WebView main = GSSDKImpl.getInstance().getWebView(0, true);
		shadowOf(main).getWebViewClient().onPageFinished(main, main.getUrl());

		// Assumes the banner's first child is its WebView; the cast fails otherwise.
		WebView bannerPage = (WebView) app.braneriaBanner.getChildAt(0);
		// Wall-clock limit: each pass sleeps 100 ms and idles the main looper 100 ms until the
		// braneria banner is visible and the other two show a drawable.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && !(app.braneriaBanner.getVisibility() == View.VISIBLE
				&& shown(app.elmeliaBanner) != null && shown(app.smartBanner) != null)) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the banner's page loads as a browser engine would load it
			if (adTag.equals(shadowOf(bannerPage).getLastLoadedUrl()) && app.braneriaBanner.getVisibility() != View.VISIBLE) {
				// Fired only after the tag URL was loaded and while the banner is still hidden, so
				// the finish event follows a real load and stops once the banner shows.
				shadowOf(bannerPage).getWebViewClient().onPageFinished(bannerPage, adTag);
			}
		}

		print("braneria BannerView", app.braneriaBanner, "page " + shadowOf(bannerPage).getLastLoadedUrl());
		print("elmelia VDOView", app.elmeliaBanner, image(shown(app.elmeliaBanner)));
		print("smartadserver SmartAdServerAdBannerView", app.smartBanner, image(shown(app.smartBanner)));
		// Going through pause, stop and destroy runs onDestroy, which removes the repeating
		// refresh.
		controller.pause().stop().destroy();
	}

	/** The image a banner view shows in its first child, or null. */
	private static Drawable shown(ViewGroup view) {
		// Assumes the first child is an ImageView; no children, or an ImageView with no drawable,
		// gives null.
		return view.getChildCount() > 0 ? ((ImageView) view.getChildAt(0)).getDrawable() : null;
	}

	private static String image(Drawable drawable) {
		return drawable == null ? "no image" : "image " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
	}

	private static void print(String name, ViewGroup view, String shows) {
		System.out.println("example: " + name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "not visible")
				+ ", " + view.getWidth() + "x" + view.getHeight() + ", " + shows);
	}
}
