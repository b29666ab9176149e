package com.braneria.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The actual view used to present ads to users.  This Activity is tasked with responding to the
 * BACK button, and properly updating the contents of the main WebView.
 * <p/>
 * Possible INTENT EXTRA values:
 * <ul>
 * <li>INTENT_EXTRA_DISPLAY_AD : The main WebView is displayed, optionally with action buttons
 * and intercepted touch events.</li>
 * <li>INTENT_EXTRA_SPINNER_MSG : A blocking spinner dialog will be displayed with the provided
 * value.</li>
 * <li>INTENT_EXTRA_BOOT_INIT : The GSSDKImpl will take necessary action to begin its initialization
 * sequence.</li>
 * <li>INTENT_EXTRA_STD_ACTIONS : Whether or not the AdView displays and handles actions.</li>
 * <li>INTENT_EXTRA_BROWSER_WEB_VIEW_ID : Causes the Activity to display a simple browser that contains
 * content from the WebView with the provided ID. The AdView handles going BACK in page history, and
 * exiting the view while appropriately responding to rotation.</li>
 * </ul>
 */
public class AdView extends Activity implements View.OnKeyListener, View.OnTouchListener {

    /**
     * logging interface
     */
    public static final Logger log = new Logger(AdView.class, Log.ERROR);

    /**
     * Intent extra for display a blocking progress spinner.  If a valid value for
     * this extra is attached to the intent, a blocking progress spinner will be displayed
     * until the next intent arrives.
     */
    public static final String INTENT_EXTRA_SPINNER_MSG = "spinnerMsg";

    /**
     * Intent extra for triggering the initialization sequence of the GSSDKImpl.  If this
     * value is attached to the triggering intent, initialization is started and this
     * view is closed.
     */
    public static final String INTENT_EXTRA_BOOT_INIT = "bootInit";

    /**
     * Intent extra for enabling or disabling the standard actions provided with the
     * AdView.  Defaults to enabled.
     */
    public static final String INTENT_EXTRA_STD_ACTIONS = "stdActions";

    /**
     * Intent extra for configuring a full screen browser.  The specified value should
     * be the ID of a WebView obtained through GSSDKImpl.getInstance().getWebView().
     */
    public static final String INTENT_EXTRA_BROWSER_WEB_VIEW_ID = "browserWebViewId";

    /**
     * DEFAULT Web View id used with {@link AdView#INTENT_EXTRA_BROWSER_WEB_VIEW_ID}
     */
    public static final int DEFAULT_BROWSER_WEB_VIEW_ID = 999;

    /**
     * Intent extra for displaying the ad in the main WebView
     */
    public static final String INTENT_EXTRA_DISPLAY_AD = "displayAd";

    /**
     * Singleton instance of the AdView.  Treat this as a "peer" for the GSSDKImpl, even
     * though the instance is managed by Android.
     */
    private static AdView instance;

    /**
     * Whether an orientation was set through setOrientation, and the orientation in use.
     */
    private static boolean orientationLocked = false;
    /**
     * Only meaningful once orientationLocked is true; until then updateScreenOrientation
     * overwrites it from the current configuration on every call.
     */
    private static int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Insertion order is the order buttons appear in the panel, top to bottom. Labels are keys, so
     * adding an existing label replaces its handler but keeps its place. Access is guarded by
     * synchronizing on the map itself.
     */
    private static LinkedHashMap<String, String> actionButtons = new LinkedHashMap<String, String>();

    /**
     * AdView's spinner dialog currently being displayed.
     */
    private ProgressDialog spinner;

    /**
     * If the standard action buttons are enabled.
     */
    private boolean stdActions;

    /**
     * If we are currently displaying a browser view.
     */
    private boolean browserMode;

    /**
     * ButtonPanel layout
     */
    private LinearLayout buttonPanel;
    /**
     * Holds the small "Menu" button, kept hidden until the delayed runnable scheduled in
     * setupAdView runs.
     */
    LinearLayout menuPanel;

    /**
     * Browser view layout.  This is a resource held by the GSSDKImpl.
     */
    private WebView browserWebView;
    /**
     * Cleared on closeView so the finished view does not keep the caller's Activity reachable.
     */
    private Activity parentActivity;

    /**
     * Returns the most recently created AdView, which may already be finishing; null before the
     * first onCreate.
     */
    static AdView getInstance() {
        return instance;
    }

    /**
     * Sets the orientation to use this AdView, effectively locking it.
     *
     * @param orientation Either ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT.
     */
    static void setOrientation(final int orientation) {
        log.debug("setOrientation(%d)", orientation);
        // Any value other than portrait or landscape, such as an undefined or square orientation,
        // is rejected and leaves the current lock state unchanged.
        if ((orientation != Configuration.ORIENTATION_PORTRAIT &&
                orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            throw new IllegalArgumentException("Invalid orientation value: " + orientation);
        } else {
            AdView.orientation = orientation;
            orientationLocked = true;
        }
    }

    /**
     * Replaces any previous instance, sets up a full screen window and handles the
     * launching intent.  The view is closed if the SDK is not initialized.
     *
     * @param savedInstanceState The state stored by Android about this Activity's last run.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        log.info("onCreate(%s)", this);
        super.onCreate(savedInstanceState);

        // Only one AdView is kept live: the older one is finished before this one takes its place
        // in the static field.
        if (instance != null) {
            instance.closeView();
        }
        instance = this;

        // set up a full screen view
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before any content is set, which is why this runs
        // before the intent is handled.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without the SDK singleton none of the intent branches can run, so the view closes at
        // once instead of showing an empty window.
        if (GSSDKImpl.getInstance() == null) {
            log.warn("AdView resumed without GSSDK initialized.");
            closeView();
            return;
        }

        // Routes the launching intent through the same handler later intents use, so both paths
        // behave alike.
        this.onNewIntent(getIntent());
    }

    /**
     * Handles the intent extras described above.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        log.info("onNewIntent()");

        // apply the orientation before building the view
        updateScreenOrientation(false);

        // Any spinner shown by an earlier intent is removed first; each intent carries only one
        // extra that is acted on, checked in the order below.
        this.dismissSpinner();
        if (intent == null) {
            this.closeView();
        } else if (intent.hasExtra(INTENT_EXTRA_BOOT_INIT)) {
            GSSDKImpl.getInstance().startInitialization();
            this.closeView();
        } else if (intent.hasExtra(INTENT_EXTRA_BROWSER_WEB_VIEW_ID)) {
            // If the WebView with the given ID cannot be found, the script side is told the
            // browser is done so it does not wait on a view that never opened.
            if (!setupBrowserView(
                    intent.getIntExtra(INTENT_EXTRA_BROWSER_WEB_VIEW_ID,
                            DEFAULT_BROWSER_WEB_VIEW_ID))) {
                BridgeLib.clientExecJavascript("onBrowserDone()");
            }
        } else if (intent.hasExtra(INTENT_EXTRA_SPINNER_MSG)) {
            // The spinner is indeterminate and stays until the next intent arrives, which
            // dismisses it above.
            this.spinner = ProgressDialog.show(this, "", intent.getStringExtra(INTENT_EXTRA_SPINNER_MSG), true);
        } else if (intent.hasExtra(INTENT_EXTRA_DISPLAY_AD)) {

            //setup the AdView
            this.setupAdView(intent.getBooleanExtra(INTENT_EXTRA_STD_ACTIONS, true));


        } else {
            // The view stays open unchanged on an unrecognized intent.
            log.severe("Unexpected intent: %s", intent);
        }
    }

    /**
     * If we've launched the browser, we handle rotation differently
     *
     * @param configuration The new Configuration object.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        log.debug("onConfigurationChanged()");
        super.onConfigurationChanged(configuration);
        // Only the browser follows rotation and hardware keyboard state; the ad view keeps the
        // orientation set when it was built.
        if (this.browserMode) {
            updateScreenOrientation(configuration.hardKeyboardHidden ==
                    Configuration.HARDKEYBOARDHIDDEN_NO);
        }
    }

    /**
     * Close the AdView.  We create a result, and finish out the Activity for GC.
     */
    final void closeView() {
        log.debug("closeView()");

        // A spinner from an earlier intent would otherwise outlive the finished Activity.
        this.dismissSpinner();

        // Stopping the load before dropping the reference keeps the shared browser WebView from
        // continuing work after this view closes.
        if (browserWebView != null) {
            browserWebView.stopLoading();
            browserWebView = null;
        }
        // Callers see RESULT_FIRST_USER in every close path, including boot init and a missing
        // SDK.
        setResult(RESULT_FIRST_USER);
        this.finish();

        parentActivity = null;
    }

    // uses landscape when a hardware keyboard is in use or the orientation is landscape
    private void updateScreenOrientation(boolean useHardwareKeyboard) {
        log.debug("updateScreenOrientation(%b)", useHardwareKeyboard);

        // if no orientation was set, follow the current configuration
        if ( !orientationLocked ) {
            // Reads the application configuration, so an unlocked view follows the device's
            // current orientation.
            orientation = getApplicationContext().getResources().getConfiguration().orientation;
        }

        // With a hardware keyboard open, landscape is forced even when portrait is locked.
        if (useHardwareKeyboard || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Forwards key-down events to onKeyDown.
     *
     * @param aView    The view the key was dispatched to.
     * @param aKeyCode The key code.
     * @param aEvent   The key event.
     * @return Whether the event was handled.
     */
    public boolean onKey(final View aView, final int aKeyCode, final KeyEvent aEvent) {

        int keyAction = aEvent.getAction();
        log.debug("onKey(%d, %d)", aKeyCode, keyAction);

        // Key-up and repeat-less actions are not consumed, so other listeners still see them.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            return onKeyDown(aKeyCode, aEvent);
        }

        return false;
    }

    /**
     * Outside the browser, MENU, BACK and DPAD_CENTER are consumed and toggle the action panel.
     *
     * @param keyCode The key code.
     * @param aEvent The key event.
     * @return Whether the event was handled.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent aEvent) {

        log.debug("onKeyDown(%d)", keyCode);

        // These three keys are always consumed outside the browser, even when standard actions are
        // off, so BACK never leaves an ad. In browser mode they get the Activity's own handling, so
        // BACK leaves the browser.
        if (!this.browserMode && (keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            // BACK may only open the panel, never close it; MENU and DPAD_CENTER toggle both ways.
            if ((this.stdActions) &&
                    ((keyCode != KeyEvent.KEYCODE_BACK) ||
                    (!this.isButtonPanelVisible()))) {
                this.toggleActionPanel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, aEvent);
    }

    public boolean onTouch(View view, MotionEvent event) {

        log.debug("onTouch()");

        // With standard actions on, every touch is consumed so the ad content itself does not
        // receive it; the panel toggles only on release.
        if (this.stdActions) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleActionPanel();
            }
            return true;
        }
        return false;
    }

    /**
     * Reap the spinner if it exists.
     */
    final void dismissSpinner() {
        if (this.spinner != null) {
            this.spinner.dismiss();
            this.spinner = null;
        }
    }

    /**
     * Sets whether or not the standard buttons are enabled.
     *
     * @param stdActions Whether or not the standard actions should be enabled.
     */
    public void setStdActions(final boolean stdActions) {
        log.info("setStdActions(%b)", stdActions);
        this.stdActions = stdActions;
    }

    static void clearActionButtons() {
        log.info("clearActionButtons()");
        synchronized (actionButtons) {
            actionButtons.clear();
        }
    }

    static void addActionButton(String aLabel, String aHandler) {
        log.info("addActionButton(%s, %s)", aLabel, aHandler);
        synchronized (actionButtons) {
            actionButtons.put(aLabel, aHandler);
        }
    }

    /**
     * Whether the action button panel is currently visible.
     */
    private synchronized boolean isButtonPanelVisible() {
        // False before the panel has been built, so BACK can open it once it exists.
        return ((this.buttonPanel != null) &&
                (this.buttonPanel.getVisibility() == View.VISIBLE));
    }

    final synchronized void toggleActionPanel() {
        log.info("toggleActionPanel()");
        if (this.buttonPanel != null) {
            // Showing slides the panel up from one full own height below; hiding slides it down,
            // each over 100 ms.
            if (this.buttonPanel.getVisibility() == View.INVISIBLE) {
                this.buttonPanel.setVisibility(View.VISIBLE);
                TranslateAnimation aAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        1.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f
                );
                aAnimation.setDuration(100);
                this.buttonPanel.startAnimation(aAnimation);
            } else {
                TranslateAnimation aAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        1.0f
                );
                aAnimation.setDuration(100);
                this.buttonPanel.startAnimation(aAnimation);
                // Set after starting the animation, so the slide-out is started before the panel
                // is marked invisible.
                this.buttonPanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Build the hidden action button panel, adding a "Skip" action if none is registered.
     *
     * @param theContainer The layout to add the panel to.
     */
    private void setupButtonPanel(FrameLayout theContainer) {

        log.debug("setupButtonPanel()");

        this.buttonPanel = new LinearLayout(this);
        this.buttonPanel.setBackgroundColor(Color.GRAY);
        this.buttonPanel.setOrientation(LinearLayout.VERTICAL);
        this.buttonPanel.setEnabled(true);
        this.buttonPanel.setClickable(true);
        // Starts hidden; toggleActionPanel reveals it.
        this.buttonPanel.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        aLayoutParams.gravity = Gravity.BOTTOM;
        this.buttonPanel.setLayoutParams(aLayoutParams);
        theContainer.addView(this.buttonPanel);

        synchronized (actionButtons) {
            // Guarantees at least one way out of the ad; the default button stays registered for
            // later panels until cleared.
            if (actionButtons.size() == 0) {
                addActionButton("Skip", "onSkip()");
            }

            int aIndex = 0;
            int aTopMargin = 0;
            int aBottomMargin = 0;

            for (Map.Entry<String, String> aActionEntry : actionButtons.entrySet()) {

                String aTitle = aActionEntry.getKey();
                String aHandler = aActionEntry.getValue();

                // calculate margin
                aIndex++;
                aTopMargin = 8;
                aBottomMargin = 0;

                // Example with three buttons: top margins 16, 8, 8 and bottom margins 0, 0, 16, so
                // only the outer edges get extra space. A single button gets 16 on both sides.
                if (aIndex == 1) {
                    aTopMargin = 16;
                }

                if (aIndex == actionButtons.size()) {
                    aBottomMargin = 16;
                }

                // add an action button
                addPanelButton(this,
                        this.buttonPanel,
                        aTitle,
                        aTopMargin, aBottomMargin,
                        new ActionButtonListener(this, aTitle, aHandler)
                );
            }
        }
    }

    /**
     * Create a new button with specific configuration and add it to the container.
     *
     * @param aContext         The context for the new button
     * @param theContainer     The layout to add the button to
     * @param aLabel           The text to display on the button
     * @param aTopMargin       Top margin of new button
     * @param aBottomMargin    Bottom margin of new button
     * @param aOnClickListener Click Listener associate to this button
     */
    private void addPanelButton(
            final AdView aContext,
            final LinearLayout theContainer,
            final String aLabel,
            final int aTopMargin, final int aBottomMargin,
            final View.OnClickListener aOnClickListener) {

        Button aButton = new Button(aContext);

        LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        aLayoutParams.leftMargin = 8;
        aLayoutParams.rightMargin = 8;
        aLayoutParams.topMargin = aTopMargin;
        aLayoutParams.bottomMargin = aBottomMargin;
        aLayoutParams.gravity = Gravity.CENTER;

        aButton.setLayoutParams(aLayoutParams);
        aButton.setText(aLabel);
        aButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
        aButton.setGravity(Gravity.CENTER);
        aButton.setClickable(true);
        aButton.setOnClickListener(aOnClickListener);

        theContainer.addView(aButton);
    }

    private synchronized boolean setupBrowserView(final int webViewId) {

        log.debug("setupBrowserView(%d)", webViewId);

        WebView aWebView;
        // Passing true to getWebView is tied to the browser ID case; a null result makes the
        // caller report the browser done.
        if ((aWebView = GSSDKImpl.getInstance().getWebView(webViewId, true)) != null) {
            // A WebView can have only one parent, so it is detached from wherever it was shown
            // before.
            if (aWebView.getParent() != null) {
                ((ViewGroup) aWebView.getParent()).removeAllViews();
            }

            aWebView.clearHistory();
            aWebView.clearFocus();

            WebSettings settings = aWebView.getSettings();
            settings.setBuiltInZoomControls(true);

            //update state vars
            this.browserMode = true;
            this.browserWebView = aWebView;

            // create a layout as main view
            LinearLayout aRootLayout = new LinearLayout(this);
            aRootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT
            ));
            aRootLayout.setOrientation(LinearLayout.VERTICAL);
            aRootLayout.setEnabled(true);
            aRootLayout.setClickable(true);

            // create toolbar layout
            LinearLayout aToolbarLayout = new LinearLayout(this);
            aToolbarLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            aToolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
            aToolbarLayout.setBackgroundColor(Color.GRAY);
            aToolbarLayout.setEnabled(true);
            aToolbarLayout.setClickable(true);

            // create Done Button
            Button aDoneButton = createButton("Done");
            aDoneButton.setEnabled(true);
            aDoneButton.setOnClickListener(new DoneButtonListener(this, aWebView));

            // create Back Button
            Button aBackButton = createButton("Back");
            // Starts disabled; the browser client is given the button and is expected to enable it
            // once there is history to go back to.
            aBackButton.setEnabled(false);
            aBackButton.setOnClickListener(new BackButtonListener(this, aWebView));

            // progress bar layout property
            LinearLayout.LayoutParams aProgressBarLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            aProgressBarLayoutParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            // create Progress Bar
            ProgressBar aProgressBar = new ProgressBar(this);
            aProgressBar.setIndeterminate(true);
            aProgressBar.setLayoutParams(aProgressBarLayoutParam);


            // set web client
            WebViewClient aWebClient = new BrowserViewClient(
                    this,
                    aProgressBar,
                    aBackButton,
                    aWebView);
            aWebView.setWebViewClient(aWebClient);

            // check progress
            if (aWebView.getProgress() == 100) {
                aWebClient.onPageFinished(aWebView, aWebView.getUrl());
            }

            // add children layout
            aToolbarLayout.addView(aDoneButton);
            aToolbarLayout.addView(aBackButton);
            aToolbarLayout.addView(aProgressBar);

            LinearLayout.LayoutParams aWebViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Weight 1 lets the WebView take all height the toolbar leaves over.
            aWebViewLayoutParams.weight = 1;
            aWebViewLayoutParams.gravity = Gravity.CENTER;

            aWebView.setLayoutParams(aWebViewLayoutParams);
            aWebView.setVerticalScrollBarEnabled(true);
            aWebView.setHorizontalScrollBarEnabled(true);

            aRootLayout.addView(aToolbarLayout);
            aRootLayout.addView(aWebView);

            this.setContentView(aRootLayout);
            return true;
        } else {
            log.error("unable to load WebView %s in browser view", webViewId);
            return false;
        }
    }

    /**
     * Create Button with given text
     *
     * @param aText The caption for button
     * @return The new button instance
     */
    private Button createButton(final String aText) {

        int aLeftMargin = 4;
        int aTopMargin = 2;

        Button aButton = new Button(this);

        LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        aLayoutParams.leftMargin = aLeftMargin;
        aLayoutParams.topMargin = aTopMargin;
        aLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Fixed height is in raw pixels, not density-independent units.
        aLayoutParams.height = 45;

        aButton.setLayoutParams(aLayoutParams);
        aButton.setText(aText);
        aButton.setGravity(Gravity.CENTER);
        aButton.setClickable(true);

        return aButton;
    }

    private void setupAdView(boolean isStandardActionEnabled) {
        log.debug("setupAdView(%b)", isStandardActionEnabled);

        //update state vars
        this.stdActions = isStandardActionEnabled;
        this.browserMode = false;

        //create main layout
        FrameLayout aRootLayout = new FrameLayout(this);
        LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT
        );
        aLayoutParams.weight = 1;
        aRootLayout.setLayoutParams(aLayoutParams);

        LinearLayout aMainLayout = new LinearLayout(this);
        aMainLayout.setLayoutParams(aLayoutParams);
        aMainLayout.setOrientation(LinearLayout.VERTICAL);
        aMainLayout.setEnabled(true);
        aMainLayout.setClickable(true);

        aRootLayout.addView(aMainLayout);

        //get the main WebView for this AdView
        WebView aWebView = GSSDKImpl.getInstance().getWebView(0, false);

        ViewGroup aViewGroup;

        // Clears every child of the old parent, not just this WebView, before reattaching it here.
        if (aWebView.getParent() != null) {
            aViewGroup = (ViewGroup) aWebView.getParent();
            aViewGroup.removeAllViews();
        }

        // The LinearLayout params are reused for the WebView; it is added to a LinearLayout, so
        // their type matches its parent.
        aWebView.setLayoutParams(aLayoutParams);
        aWebView.setVerticalScrollBarEnabled(false);
        aWebView.setHorizontalScrollBarEnabled(false);

        aMainLayout.addView(aWebView);

        aWebView.setOnKeyListener(this);
        aWebView.setOnTouchListener(this);

        // add menu panel
        menuPanel = new LinearLayout(this);
        menuPanel.setBackgroundColor(Color.TRANSPARENT);
        menuPanel.setOrientation(LinearLayout.VERTICAL);
        menuPanel.setEnabled(true);
        menuPanel.setClickable(true);
        menuPanel.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams aDialogLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        aDialogLayoutParams.gravity = Gravity.BOTTOM;
        aDialogLayoutParams.setMargins(0, 0, 0, 0);

        menuPanel.setLayoutParams(aDialogLayoutParams);

        aRootLayout.addView(menuPanel);

        // add button to menu
        Button aMenuButton = new Button(this);
        aMenuButton.setText("Menu");
        aMenuButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
        aMenuButton.setGravity(Gravity.CENTER);
        aMenuButton.setClickable(true);
        aMenuButton.setPadding(18, 0, 18, 0);

        aMenuButton.setOnClickListener(new MenuButtonListener(this));
        menuPanel.addView(aMenuButton);

        // schedule the menu panel runnable
        MenuDelayRunnable aMenuDelayRunnable = new MenuDelayRunnable(this);
        // Example: with no "menuDelayTime" property set, the Menu button appears 5000 ms, five
        // seconds, after the ad is shown.
        long aElapsedTime = GSSDKImpl.getInstance().getBridge().getLongPropertyWithDefault(
                "menuDelayTime", 5000L
        );

        menuPanel.postDelayed(aMenuDelayRunnable, aElapsedTime);

        //create layout for action buttons
        this.setupButtonPanel(aRootLayout);
        // The panel was added to a FrameLayout, so its params are FrameLayout params by then and
        // the cast holds.
        FrameLayout.LayoutParams aButtonPanelLayoutParams = (FrameLayout.LayoutParams)
                this.buttonPanel.getLayoutParams();

        aButtonPanelLayoutParams.gravity = Gravity.BOTTOM;

        this.setContentView(aRootLayout);
    }

    final void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    final Activity getParentActivity() {
        return parentActivity;
    }
}
