/*
 * Starts the SDK as an app does and drives the bridge object that the page script calls. Each test
 * then starts the AdView activity from the intent that the bridge issued, and checks its views and
 * keys and the javascript: URLs it loads back into the main WebView. resetSdk clears the static
 * singleton, AdView's orientation lock and its action buttons, so nothing carries over from one
 * test to the next. Banner tests place a BannerView in a plain Activity, call its WebViewClient's
 * page, error and resource callbacks by hand, and record the listener's calls as strings. The
 * bridge is used only after boot has finished the SDK page, because the tests show the SDK
 * becoming ready only on that onPageFinished.
 */
package com.braneria.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric simulates activities, WebViews and the main looper in the JVM. The delay tests move
 * the looper's clock by hand with idleFor, so the times they check are exact.
 */
@RunWith(RobolectricTestRunner.class)
public class BraneriaSdkTest {

    /**
     * The application that starts the SDK; its shadow keeps, in order, the activities that the SDK
     * asked to start.
     */
    private Application app;

    /**
     * Runs before each test. Nulling the singleton makes GSSDKImpl.start build a fresh instance.
     * Without clearActionButtons, the Visit and Close buttons from an earlier test would still be
     * in the panel, and a later test would not find its Skip button.
     */
    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(GSSDKImpl.class, "instance", null);
        setStatic(AdView.class, "orientationLocked", false);
        AdView.clearActionButtons();
    }

    /**
     * A null receiver in field.set works only for a static field. A wrong name throws
     * NoSuchFieldException, which fails the test in setup rather than letting it run on stale
     * state.
     */
    private static void setStatic(Class<?> aClass, String name, Object value) throws Exception {
        Field field = aClass.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the SDK as an app does and plays the boot AdView and the page load. */
    private BridgeLib boot() {
        // Starting the SDK queues the boot AdView intent. Creating that activity and then
        // finishing the SDK page's load is the order an app goes through, and it leaves the bridge
        // ready for calls.
        GSSDKImpl.start(app);
        // Only create() runs, because the boot activity finishes itself in onCreate, as the first
        // test asserts.
        Robolectric.buildActivity(AdView.class, shadowOf(app).getNextStartedActivity()).create();
        WebView main = mainWebView();
        shadowOf(main).getWebViewClient().onPageFinished(main, GSSDKImpl.SDK_PAGE_URL);
        return GSSDKImpl.getInstance().getBridge();
    }

    /**
     * Id 0 returns the WebView that boot gave the bridge and the SDK page to, as the first test
     * asserts.
     */
    private static WebView mainWebView() {
        return GSSDKImpl.getInstance().getWebView(0, true);
    }

    /**
     * The SDK reaches the page's script by loading javascript: URLs into the main WebView, so the
     * last loaded URL is the last script it ran, for example "javascript:onVisit()" after a click
     * on Visit.
     */
    private static String lastScript() {
        return shadowOf(mainWebView()).getLastLoadedUrl();
    }

    /** Starts the AdView for the intent that the bridge last started. */
    private ActivityController<AdView> startAdView() {
        // Each call takes the next intent not yet read, so a test that starts two AdViews needs
        // the bridge to have issued two intents.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdView.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its delayed
        // menu and key handling are live.
        return Robolectric.buildActivity(AdView.class, intent).setup();
    }

    /**
     * Walks the view tree depth first and collects every Button in tree order.
     */
    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<Button>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Matches the whole label exactly. A null result lets a test assert that a button is absent.
     */
    private static Button button(Activity activity, String text) {
        for (Button button : buttons(activity.getWindow().getDecorView())) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        return null;
    }

    /**
     * An event at (10, 10) with no meta state. onTouch is checked only for its action here.
     */
    private static MotionEvent event(int action) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
    }

    @Test
    public void bootMakesTheMainWebViewAndReadiesItWhenTheSdkPageFinishes() {
        GSSDKImpl.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.hasExtra(AdView.INTENT_EXTRA_BOOT_INIT));
        // The boot intent carries INTENT_EXTRA_BOOT_INIT, and its activity finishes during
        // onCreate.
        assertTrue(Robolectric.buildActivity(AdView.class, intent).create().get().isFinishing());

        WebView main = mainWebView();
        assertTrue(main.getSettings().getJavaScriptEnabled());
        // The bridge must be registered under BRIDGE_NAME so that the page script reaches the same
        // object that getBridge returns.
        assertSame(GSSDKImpl.getInstance().getBridge(), shadowOf(main).getJavascriptInterface(GSSDKImpl.BRIDGE_NAME));
        assertEquals(GSSDKImpl.SDK_PAGE_URL, shadowOf(main).getLastLoadedUrl());
        // The WebView counts as ready only once the SDK page has finished, so a bridge call made
        // earlier would reach a page that is not ready.
        assertFalse(GSSDKImpl.getInstance().isWebViewReady());
        shadowOf(main).getWebViewClient().onPageFinished(main, GSSDKImpl.SDK_PAGE_URL);
        assertTrue(GSSDKImpl.getInstance().isWebViewReady());
    }

    @Test
    public void adViewStartedBeforeTheSdkClosesAtOnce() {
        // resetSdk has nulled the instance, so this AdView has no SDK to show, and the test
        // expects it to finish in onCreate.
        Intent intent = new Intent(app, AdView.class).putExtra(AdView.INTENT_EXTRA_DISPLAY_AD, true);
        assertTrue(Robolectric.buildActivity(AdView.class, intent).create().get().isFinishing());
    }

    @Test
    public void fullScreenAdShowsTheMainWebViewAndItsActionsAfterTheMenuDelay() {
        BridgeLib bridge = boot();
        // The delay is passed as a string, as the page script would pass it.
        bridge.setProperty("menuDelayTime", "2000");
        bridge.addActionButton("Visit", "onVisit()");
        bridge.addActionButton("Close", "onClose()");
        bridge.displayAd(true);
        AdView adView = startAdView().get();

        assertSame(adView.getWindow().getDecorView(), mainWebView().getRootView());
        // At 1900 ms, 100 ms short of the 2000 ms delay, the menu must still be hidden. The next
        // 100 ms reach the delay and show it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.INVISIBLE, adView.menuPanel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, adView.menuPanel.getVisibility());

        // The custom actions sit together on one panel, which stays hidden until Menu is clicked.
        // Once actions have been added, no Skip button is made.
        Button visit = button(adView, "Visit");
        View panel = (View) visit.getParent();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        button(adView, "Menu").performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertSame(panel, button(adView, "Close").getParent());
        assertNull(button(adView, "Skip"));

        // A click on an action loads "javascript:" followed by the script given to
        // addActionButton.
        visit.performClick();
        assertEquals("javascript:onVisit()", lastScript());
    }

    @Test
    public void menuDpadCenterAndTouchToggleThePanelWhileBackOnlyOpensIt() {
        // With no custom actions, the panel holds the standard Skip button.
        boot().displayAd(true);
        AdView adView = startAdView().get();
        View panel = (View) button(adView, "Skip").getParent();

        // MENU opens the panel, BACK leaves it open, DPAD_CENTER closes it and a touch-up reopens
        // it. Each of these keys is consumed, but VOLUME_UP is not.
        assertTrue(adView.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(adView.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(adView.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(adView.onTouch(mainWebView(), event(MotionEvent.ACTION_UP)));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(adView.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));

        button(adView, "Skip").performClick();
        assertEquals("javascript:onSkip()", lastScript());
    }

    @Test
    public void withoutStandardActionsKeysAreTakenButThePanelStaysHidden() {
        // With displayAd(false), the keys are still consumed, but a touch is not and the panel
        // stays hidden.
        boot().displayAd(false);
        AdView adView = startAdView().get();
        View panel = (View) button(adView, "Skip").getParent();

        assertTrue(adView.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        assertFalse(adView.onTouch(mainWebView(), event(MotionEvent.ACTION_UP)));
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // Turning standard actions on in the same activity makes MENU show the panel, so the flag
        // is read when the key comes, not at start.
        GSSDKImpl.getInstance().getBridge().setStdActions(true);
        adView.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void theMenuButtonWaitsFiveSecondsWhenNoDelayIsSet() {
        // No menuDelayTime is set here, so the menu must stay hidden at 4900 ms and appear at 5000
        // ms.
        boot().displayAd(true);
        AdView adView = startAdView().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.INVISIBLE, adView.menuPanel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, adView.menuPanel.getVisibility());
    }

    @Test
    public void anOrientationSetThroughTheBridgeIsAppliedAndAnInvalidOneRefused() {
        BridgeLib bridge = boot();
        // Configuration.ORIENTATION_LANDSCAPE must map to
        // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
        bridge.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        bridge.displayAd(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, startAdView().get().getRequestedOrientation());

        try {
            // An undefined orientation must throw IllegalArgumentException, and the next AdView
            // must keep the landscape that was set before.
            bridge.setOrientation(Configuration.ORIENTATION_UNDEFINED);
            throw new AssertionError("accepted an undefined orientation");
        } catch (IllegalArgumentException expected) {
        }
        bridge.displayAd(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, startAdView().get().getRequestedOrientation());
    }

    @Test
    public void spinnerShowsItsMessageUntilTheNextIntent() {
        BridgeLib bridge = boot();
        // Asking for a spinner starts an AdView that shows a ProgressDialog with this message.
        bridge.showSpinner("Loading the offer");
        ActivityController<AdView> controller = startAdView();

        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals("Loading the offer", shadowOf(spinner).getMessage().toString());

        bridge.displayAd(true);
        // The next intent from displayAd goes to the same activity through onNewIntent, which must
        // dismiss the spinner.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertFalse(spinner.isShowing());
    }

    @Test
    public void inAdBrowserShowsProgressEnablesBackWithHistoryAndTellsTheScriptWhenDone() {
        BridgeLib bridge = boot();
        // Id 7 names the browser WebView, which the test fetches again with getWebView(7, true).
        bridge.openBrowser(7, "https://advertiser.example/offer");
        // Runs the work queued on the main looper before the AdView is started.
        shadowOf(Looper.getMainLooper()).idle();
        AdView adView = startAdView().get();

        WebView browser = GSSDKImpl.getInstance().getWebView(7, true);
        assertEquals("https://advertiser.example/offer", shadowOf(browser).getLastLoadedUrl());
        assertSame(adView.getWindow().getDecorView(), browser.getRootView());
        // Takes the toolbar as the first child of the browser's parent and the progress bar as the
        // toolbar's third child, so a change to the toolbar's layout order breaks this test.
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) browser.getParent()).getChildAt(0);
        ProgressBar progress = (ProgressBar) toolbar.getChildAt(2);
        Button back = button(adView, "Back");
        // Back starts disabled while the browser has no history.
        assertFalse(back.isEnabled());

        // Two history entries let the browser go back. The page callbacks that follow must show
        // the progress bar, hide it again and enable Back.
        shadowOf(browser).pushEntryToHistory("https://advertiser.example/offer");
        shadowOf(browser).pushEntryToHistory("https://advertiser.example/details");
        shadowOf(browser).getWebViewClient().onPageStarted(browser, "https://advertiser.example/details", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://advertiser.example/details");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(back.isEnabled());
        back.performClick();
        // Back must call goBack on the browser exactly once.
        assertEquals(1, shadowOf(browser).getGoBackInvocations());

        // Done finishes the AdView and tells the script by running onBrowserDone().
        button(adView, "Done").performClick();
        assertTrue(adView.isFinishing());
        assertEquals("javascript:onBrowserDone()", lastScript());
    }

    @Test
    public void theBackKeyLeavesTheInAdBrowser() {
        boot().openBrowser(7, "https://advertiser.example/offer");
        shadowOf(Looper.getMainLooper()).idle();
        AdView adView = startAdView().get();
        // A full BACK press, down then up, sent through dispatchKeyEvent must finish the browser.
        adView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        adView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(adView.isFinishing());
    }

    @Test
    public void aBrowserWithAnUnknownIdIsDoneAtOnce() {
        boot();
        // No WebView was made for id 42. The test expects the AdView to answer with
        // onBrowserDone() at once and not to make a WebView for that id.
        Intent intent = new Intent(app, AdView.class).putExtra(AdView.INTENT_EXTRA_BROWSER_WEB_VIEW_ID, 42);
        Robolectric.buildActivity(AdView.class, intent).setup();
        assertNull(GSSDKImpl.getInstance().getWebView(42, true));
        assertEquals("javascript:onBrowserDone()", lastScript());
    }

    /** Records what the banner tells its listener. */
    private static final class Listener implements BannerListener {
        /**
         * Names of the listener's calls in order, compared as the list's toString, for example
         * "[failed, received]".
         */
        final List<String> calls = new ArrayList<String>();

        public void onReceivedAd(BannerView bannerView) {
            calls.add("received");
        }

        public void onFailedToReceiveAd(BannerView bannerView) {
            calls.add("failed");
        }
    }

    private BannerView banner(Listener listener) {
        // The banner's context is an Activity taken through setup; the banner is never added to
        // that activity's window.
        BannerView bannerView = new BannerView(Robolectric.buildActivity(Activity.class).setup().get());
        bannerView.addListener(listener);
        return bannerView;
    }

    private static WebView bannerWebView(BannerView bannerView) {
        // Assumes that the banner's WebView is its first child.
        return (WebView) bannerView.getChildAt(0);
    }

    @Test
    public void bannerLoadsItsTagShowsAndTracksTheImpressionOnceAWhile() {
        BridgeLib bridge = boot();
        // Sets the tag URL that refresh loads into the banner.
        bridge.setProperty("bannerAdTag", "https://ads.example/banner-tag");
        Listener listener = new Listener();
        BannerView bannerView = banner(listener);

        bannerView.refresh();
        WebView webView = bannerWebView(bannerView);
        assertEquals("https://ads.example/banner-tag", shadowOf(webView).getLastLoadedUrl());
        // A finished load must show the banner, run the impression script in the main WebView and
        // report "received" once.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ads.example/banner-tag");
        assertEquals(View.VISIBLE, bannerView.getVisibility());
        assertEquals("javascript:try{Analytics.track(Analytics.Events.IMPRESSION);}catch(e){}", lastScript());
        assertEquals("[received]", listener.calls.toString());

        bridge.setProperty("bannerAdTag", "https://ads.example/other-tag");
        // A second refresh must not load the new tag or call the listener again.
        bannerView.refresh();
        assertEquals("https://ads.example/banner-tag", shadowOf(webView).getLastLoadedUrl());
        assertEquals("[received]", listener.calls.toString());

        // A link followed in the banner must open outside the app as an ACTION_VIEW intent for
        // that URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://advertiser.example/landing");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://advertiser.example/landing", opened.getDataString());

        // a link that no installed app opens leaves the banner as it is
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // activity resolves the intent, and the banner must still report the URL as handled.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "no-app-scheme://offer"));
    }

    @Test
    public void bannerFailsOnALoadErrorOrABlankGifAndThenLoadsAfresh() {
        boot().setProperty("bannerAdTag", "https://ads.example/banner-tag");
        Listener listener = new Listener();
        BannerView bannerView = banner(listener);
        bannerView.refresh();
        WebView webView = bannerWebView(bannerView);

        // A load error (code -2) makes the next page finish a failure and leaves the banner
        // invisible.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "https://ads.example/banner-tag");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ads.example/banner-tag");
        assertEquals(View.INVISIBLE, bannerView.getVisibility());
        // Loading blank.gif also marks the next page finish as failed. The finish after that
        // succeeds, giving "[failed, failed, received]", so each failure mark lasts for one
        // finish.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://ads.example/img/blank.gif");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ads.example/banner-tag");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ads.example/banner-tag");
        assertEquals("[failed, failed, received]", listener.calls.toString());
        assertEquals(View.VISIBLE, bannerView.getVisibility());
    }

    @Test
    public void bannerFailsWithoutATagOrBeforeTheSdkIsReady() {
        Listener listener = new Listener();
        BannerView beforeStart = banner(listener);
        // With no SDK started, refresh fails and the banner stays invisible.
        beforeStart.refresh();
        assertEquals(View.INVISIBLE, beforeStart.getVisibility());

        GSSDKImpl.start(app);
        Robolectric.buildActivity(AdView.class, shadowOf(app).getNextStartedActivity()).create();
        GSSDKImpl.getInstance().getBridge().setProperty("bannerAdTag", "https://ads.example/banner-tag");
        // The SDK has started, but its page has not finished, so this refresh fails too.
        banner(listener).refresh();
        WebView main = mainWebView();
        shadowOf(main).getWebViewClient().onPageFinished(main, GSSDKImpl.SDK_PAGE_URL);
        // Once the SDK is ready but the tag is null, refresh must load nothing and fail, which
        // gives three failures in all.
        GSSDKImpl.getInstance().getBridge().setProperty("bannerAdTag", null);
        BannerView withoutTag = banner(listener);
        withoutTag.refresh();
        assertNull(shadowOf(bannerWebView(withoutTag)).getLastLoadedUrl());
        assertEquals("[failed, failed, failed]", listener.calls.toString());
    }
}
