package com.braneria.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The bridge between the SDK's page script and native code, added to the main WebView as its
 * JavaScript interface. The script reaches the property store and the AdView only through it.
 */
public final class BridgeLib {

    private static final Logger log = new Logger(BridgeLib.class, Log.ERROR);

    private final Context context;

    /**
     * Script calls arrive on a background thread; WebView work is handed to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    BridgeLib(final Context context) {
        this.context = context;
    }

    /**
     * Runs a script in the main WebView; does nothing before the SDK has made it.
     *
     * @param aScript The script, e.g. "onBrowserDone()".
     */
    static void clientExecJavascript(final String aScript) {
        log.debug("clientExecJavascript(%s)", aScript);
        GSSDKImpl aSdk = GSSDKImpl.getInstance();
        // Passing true only looks id 0 up, so no WebView is made here; the result is null before
        // startInitialization.
        WebView aWebView = (aSdk == null) ? null : aSdk.getWebView(0, true);
        if (aWebView != null) {
            // The script runs as a javascript: URL in the main WebView.
            aWebView.loadUrl("javascript:" + aScript);
        }
    }

    /**
     * Reads a property as a long.
     *
     * @return The stored value, or aDefault when it is not set or not a number.
     */
    long getLongPropertyWithDefault(final String aName, final long aDefault) {
        try {
            // The default goes in as a string, so an unset property parses back to it, e.g. 5000
            // gives "5000" gives 5000; a stored non-number falls back through the catch.
            return Long.parseLong(Util.getProperty(this.context, aName, Long.toString(aDefault)));
        } catch (NumberFormatException e) {
            return aDefault;
        }
    }

    @JavascriptInterface
    public void setProperty(final String aName, final String aValue) {
        log.debug("setProperty(%s, %s)", aName, aValue);
        // commit writes synchronously, so a read made after this call returns sees the new value.
        // Any name can be written, including "bannerAdTag".
        Util.getProperties(this.context).edit().putString(aName, aValue).commit();
    }

    @JavascriptInterface
    public void addActionButton(final String aLabel, final String aHandler) {
        AdView.addActionButton(aLabel, aHandler);
    }

    @JavascriptInterface
    public void clearActionButtons() {
        AdView.clearActionButtons();
    }

    /**
     * @param aOrientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; any other
     *                     value is refused with an IllegalArgumentException.
     */
    @JavascriptInterface
    public void setOrientation(final int aOrientation) {
        AdView.setOrientation(aOrientation);
    }

    @JavascriptInterface
    public void setStdActions(final boolean stdActions) {
        AdView aAdView = AdView.getInstance();
        // Does nothing while AdView.getInstance gives null.
        if (aAdView != null) {
            aAdView.setStdActions(stdActions);
        }
    }

    /**
     * Shows the main WebView full screen in the AdView.
     */
    @JavascriptInterface
    public void displayAd(final boolean stdActions) {
        Intent aIntent = new Intent();
        aIntent.putExtra(AdView.INTENT_EXTRA_DISPLAY_AD, true);
        aIntent.putExtra(AdView.INTENT_EXTRA_STD_ACTIONS, stdActions);
        // startAdView uses FLAG_ACTIVITY_SINGLE_TOP, so an AdView already on top gets these extras
        // as a new intent.
        GSSDKImpl.getInstance().startAdView(aIntent);
    }

    /**
     * Shows a blocking spinner with the message until the AdView's next intent.
     */
    @JavascriptInterface
    public void showSpinner(final String aMessage) {
        Intent aIntent = new Intent();
        aIntent.putExtra(AdView.INTENT_EXTRA_SPINNER_MSG, aMessage);
        GSSDKImpl.getInstance().startAdView(aIntent);
    }

    /**
     * Loads the URL into the browser WebView kept under the id and shows it in the AdView.
     */
    @JavascriptInterface
    public void openBrowser(final int aWebViewId, final String aUrl) {
        // The WebView work and the AdView start run later on the main thread; this call returns at
        // once.
        this.handler.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                // False makes a browser WebView for an id not yet kept; the same id later reuses
                // that WebView and its history.
                WebView aWebView = GSSDKImpl.getInstance().getWebView(aWebViewId, false);
                aWebView.getSettings().setJavaScriptEnabled(true);
                aWebView.loadUrl(aUrl);
                Intent aIntent = new Intent();
                aIntent.putExtra(AdView.INTENT_EXTRA_BROWSER_WEB_VIEW_ID, aWebViewId);
                GSSDKImpl.getInstance().startAdView(aIntent);
            }
        });
    }
}
