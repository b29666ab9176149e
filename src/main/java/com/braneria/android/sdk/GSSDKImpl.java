package com.braneria.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's core: it owns the main WebView (id 0) that runs the SDK's page script, the browser
 * WebViews that the script opens, and the bridge between the script and native code.
 * <p/>
 * Boot sequence: {@link #start(Context)} makes the singleton and starts the AdView with
 * INTENT_EXTRA_BOOT_INIT; that AdView calls {@link #startInitialization()} and closes. The main
 * WebView then loads the SDK's page and is ready once that page has finished loading.
 */
public final class GSSDKImpl {

    private static final Logger log = new Logger(GSSDKImpl.class, Log.ERROR);

    /**
     * Address of the SDK's page; the JVM system property "braneria.sdk.url" overrides it.
     */
    static final String SDK_PAGE_URL = System.getProperty("braneria.sdk.url",
            "http://localhost:8080/braneria/sdk.html");

    /**
     * Name under which the page script reaches the bridge.
     */
    static final String BRIDGE_NAME = "GSSDK";

    /**
     * Set only inside the synchronized start; getInstance reads it without the lock.
     */
    private static GSSDKImpl instance;

    private final Context context;
    private final BridgeLib bridge;

    /**
     * The main WebView under id 0 and the browser WebViews under the ids the script gave them.
     */
    private final SparseArray<WebView> webViews = new SparseArray<WebView>();

    /**
     * Volatile because the page client sets it while BannerView and others read it without a lock.
     */
    private volatile boolean webViewReady;

    private GSSDKImpl(final Context context) {
        this.context = context;
        this.bridge = new BridgeLib(context);
    }

    /**
     * Starts the SDK: makes the singleton and boots it through the AdView. Later calls do nothing.
     *
     * @param aContext Any context of the application.
     */
    public static synchronized void start(final Context aContext) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an Activity.
            instance = new GSSDKImpl(aContext.getApplicationContext());
            Intent aIntent = new Intent();
            aIntent.putExtra(AdView.INTENT_EXTRA_BOOT_INIT, true);
            instance.startAdView(aIntent);
        }
    }

    /**
     * @return The SDK, or null before {@link #start(Context)}.
     */
    public static GSSDKImpl getInstance() {
        return instance;
    }

    /**
     * Starts, or brings back with a new intent, the AdView.
     */
    void startAdView(final Intent aIntent) {
        aIntent.setClass(this.context, AdView.class);
        // NEW_TASK is required to start an activity from an application context; SINGLE_TOP hands
        // the intent to an AdView already on top instead of making another.
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.context.startActivity(aIntent);
    }

    /**
     * Makes the main WebView and loads the SDK's page into it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    void startInitialization() {
        log.info("startInitialization()");
        // Cleared first, so a repeated initialization reports not ready until the new page
        // finishes.
        this.webViewReady = false;
        WebView aWebView = new WebView(this.context);
        aWebView.getSettings().setJavaScriptEnabled(true);
        // The page script reaches the bridge under the name GSSDK.
        aWebView.addJavascriptInterface(this.bridge, BRIDGE_NAME);
        aWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView aView, final String url) {
                // Any finished page of this WebView sets it; only a new startInitialization sets
                // it back to false.
                webViewReady = true;
            }
        });
        synchronized (this.webViews) {
            // Kept under id 0 before the load starts, replacing any earlier main WebView.
            this.webViews.put(0, aWebView);
        }
        aWebView.loadUrl(SDK_PAGE_URL);
    }

    /**
     * @param id      0 for the main WebView, else the id the script gave a browser WebView.
     * @param browser True to only look a WebView up: an unknown id then gives null. False makes a
     *                new WebView under an unknown id.
     * @return The WebView kept under the id.
     */
    public WebView getWebView(final int id, final boolean browser) {
        synchronized (this.webViews) {
            WebView aWebView = this.webViews.get(id);
            // Lookup and creation share one lock, so two callers with the same new id get the same
            // WebView.
            if (aWebView == null && !browser) {
                aWebView = new WebView(this.context);
                this.webViews.put(id, aWebView);
            }
            return aWebView;
        }
    }

    public BridgeLib getBridge() {
        return this.bridge;
    }

    /**
     * @return Whether the main WebView has finished loading the SDK's page.
     */
    public boolean isWebViewReady() {
        return this.webViewReady;
    }
}
