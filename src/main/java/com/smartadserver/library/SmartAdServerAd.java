package com.smartadserver.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An ad returned by the Smart AdServer ad server.
 * <br>
 * Depending on the type of creative returned, the description of the ad 
 * varies from one instance to another.<br><br>
 * Integrating the Smart AdServer SDK with your application is 
 * as simple as possible and consists in using {@link SmartAdServerAdView} for displaying 
 * ads on the UI. Once the banner is displayed, this is automatic.
 */
public class SmartAdServerAd implements SmartAdServerAPI.SmartAdServerAPIDelegate {
	
	public enum SmartAdServerAdType {
		BANNER(0),
		VIDEO(1),
		AUDIO(2),
		HTML5(3);
		
		private int mValue;
		
		SmartAdServerAdType(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
	}
	
	public static final String KEY_AD						= "ad";
	public static final String KEY_NO_AD					= "noAdAvailable";
	public static final String KEY_NO_AD_MESSAGE			= "message";
	public static final String KEY_CREATIVE_TYPE			= "creativetype";
	public static final String KEY_CREATIVE_PORTRAIT_URL	= "creativeurl";
	public static final String KEY_CREATIVE_LANDSCAPE_URL	= "creativelandscapeurl";
	public static final String KEY_CREATIVE_HEIGHT			= "creativeheight";
	public static final String KEY_CREATIVE_SCRIPT			= "creativescript";
	public static final String KEY_PORTRAIT_CLICK_URL		= "clickurl";
	public static final String KEY_PORTRAIT_COUNT_CLICK_URL= "countclickurl";	
	public static final String KEY_LANDSCAPE_CLICK_URL		= "clickurl_l";
	public static final String KEY_LANDSCAPE_COUNT_CLICK_URL= "countclickurl_l";
	public static final String KEY_DURATION				= "duration";
	public static final String KEY_TEXT					= "text";
	public static final String KEY_TEXT_COLOR				= "textcolor";
	public static final String KEY_BACKGROUND_COLOR		= "bgcolor";
	public static final String KEY_EXPAND					= "expand";
	public static final String KEY_FROM_TOP				= "fromtop";
	public static final String KEY_EXPANDED				= "expanded";
	public static final String KEY_SKIP					= "skip";
	public static final String KEY_SKIP_PORTRAIT			= "skiprect";
	public static final String KEY_SKIP_LANDSCAPE			= "skiprectlandscape";
	public static final String KEY_SKIP_RECT_X				= "x";
	public static final String KEY_SKIP_RECT_Y				= "y";
	public static final String KEY_SKIP_RECT_WIDTH			= "width";
	public static final String KEY_SKIP_RECT_HEIGHT		= "height";
	public static final String KEY_TRANSITION_TYPE			= "transitiontype";

	/* The type of this ad creative */
	private int 		mCreativeType;
	/* The creativePortrait associated with the type of asset returned. */
	private String 		mCreativePortraitUrl;
	/* The creativeLandscape associated with the type of asset returned.  */
	private String 		mCreativeLandscapeUrl;
	/* The expected height of the asset to be rendered in a custom player.  */
	private int 		mCreativeHeight;
	/* The creativeScript associated with the type of asset returned (HTML5 ads only).  */
	private String 		mCreativeScript;
	/* The portrait image of a banner ad creative. */
	private Bitmap 		mPortraitImage;
	/* The landscape image of a banner ad creative. */
	private Bitmap 		mLandscapeImage;
	/* The click URL associated with the portrait mode of a banner ad creative or a video ad. */
	private String 		mPortraitClickUrl;
	/* Collection of URLs to be request when a click occurs for banner ads or start clicktracking for videos. */
	private String 		mPortraitCountClickUrl;
	/* The click URL associated with the landscape mode of a banner ad creative. */
	private String 		mLandscapeClickUrl;
	/* Collection of URLs to be request when a click occurs for banner ads only in landscape mode. */
	private String 		mLandscapeCountClickUrl;
	/* How long, in seconds, the expanded state is displayed before the ad unexpands (0 disables the timer). */
	private float 		mDuration;
	/* The text to apply to an expanding button. Informs user that that content will be swiped in. */
	private String 		mText;
	/* The text color of the expanding button. */
	private int 		mTextColor;
	/* The background color of the expanding button. */
	private int 		mBackgroundColor = Color.TRANSPARENT;
	/* Defines if the ad can be expanded. */
	private boolean 	mExpand;
	/* Defines the expand direction (top/bottom). */
	private boolean 	mFromTop;
	/* Defines if the ad is set to be displayed expanded at first. */
	private boolean 	mExpanded;
	/* Defines if a skip button is enabled to allow the user to remove the ad. */
	private boolean 	mSkip;
	/* The rect to define the skip button position when displaying the banner ad in portrait mode. */
	private Rect 		mSkipPortraitRect;
	/* The rect to define the skip button position when displaying the banner ad in landscape mode. */
	private Rect 		mSkipLandscapeRect;
	/* The transition type to go from expanded state to unexpanded state. */
	private int 		mTransitionType;
	
	private SmartAdServerAPI mAPI;
	private Handler mHandler = new Handler();
	private ArrayList<WeakReference<SmartAdServerAdDelegate> > mDelegates;
	private boolean		mInitialized;
	private boolean		mLoading;
	private volatile boolean mTicked;
	private Timer 		mTimer;
	
	/**
	 * Set the Smart AdServer site ID, required by the SDK to 
	 * return a valid ad response from our ads servers.
	 * @param siteId siteId specifies the site for which the ad should be processed. 
	 * This is an internal number used by Smart for campaign identification purpose. 
	 * It should match the siteID you were provided when you signed up to the Smart AdServer service. 
	 */
	public static void setSiteId(String siteId) {
		SmartAdServerAPI.setSiteId(siteId);
	}
	
	/**
	 * Set the geoloc to use when fetching an ad from the server. 
	 * @param location The Location of the page targeted.
	 */
	public static void setLocation(Location location) {
		SmartAdServerAPI.setLocation(location);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Initialize an ad instance. 
	 * Use this method only if you intend to make the ad available to your view on your own.
	 * Otherwise, you should addView the ad on you app view. 
	 * The ad returned is automatically set by and only accessible through the SmartAdServer ad instance attached. 
	 * Use a ad instance delegate to know when the ad is ready to be consumed. 
	 * @param delegate The ad instance delegate.
	 * @param activity The parent Activity of the ad.
	 * @param siteID The siteID specifies the site for which the ad should be processed. 
	 * 				 This should match the siteID you were provided when you signed up to the Smart AdServer service.
	 * @param pageID The pageID specifies the section/page for which the ad should be processed. 
	 * 				 This should match the pageID you were provided when you signed up to the Smart AdServer service.
	 * @param formatID The formatID specifies the ad format for which the ad should be processed. 
	 * 				 This should match the format name or ID you were provided when you signed up to the Smart AdServer service.
	 * @param target A set of key-value pairs to use for targeted advertising. 
	 * 				 Must be formatted as key1=value1;key2=value2;... . 
	 * 				 See Smart AdServer documentation for more information.
	 * @param defaultAd The default ad to use when this ad request does not return a valid current ad.
	 */
	public void init(SmartAdServerAdDelegate delegate, Activity activity, String siteID, String pageID, String formatID, String mastertag, String target, SmartAdServerAd defaultAd) {
		// Three states decide what a call does: never loaded starts a download, already loaded
		// replays the stored results to the new delegate, and still loading only swaps the
		// delegate so the pending callbacks reach it instead.
		if (!mInitialized && !mLoading) {
			mLoading = true;
			// A fresh list is made here because mDelegates is still null before the first init,
			// and the notify methods below would fail on it.
			mDelegates = new ArrayList<WeakReference<SmartAdServerAdDelegate> >();
			mDelegates.add(new WeakReference<SmartAdServerAdDelegate>(delegate));
			mAPI = SmartAdServerAPI.getInstance(activity);
			mAPI.downloadAd(this, siteID, pageID, formatID, mastertag, target, defaultAd);
			
		} else if (mInitialized && !mLoading) {
			// Only one delegate is kept at a time; a second init replaces the earlier listener
			// rather than adding to it.
			mDelegates.clear();
			mDelegates.add(new WeakReference<SmartAdServerAdDelegate>(delegate));
			// Replays the completion callbacks without a new network request, so a view attached
			// to an ad that is already loaded still receives the data and any images downloaded so
			// far.
			notifyAdDownloadComplete();
			if (mPortraitImage != null) {
				// The true argument marks the portrait image; each image is replayed only if it
				// has actually arrived.
				notifyAdImageDownloadComplete(mPortraitImage, true);
			}
			if (mLandscapeImage != null) {
				notifyAdImageDownloadComplete(mLandscapeImage, false);
			}
			
		} else {
			// already initializing current loading ad by replacing current delegate by the new one
			mDelegates.clear();
			mDelegates.add(new WeakReference<SmartAdServerAdDelegate>(delegate));
		}
	}
	
	/**
	 * Reset ad components and assets.
	 */
	public void reset() {
		// The fields are returned to their declared defaults, so a reset ad looks the same as one
		// that was never initialized before init is called again.
		mCreativeType			= 0;
		mCreativePortraitUrl	= null;
		mCreativeLandscapeUrl	= null;
		mCreativeHeight			= 0;
		mCreativeScript			= null;
	    mPortraitImage			= null;
	    mLandscapeImage			= null;
	    mPortraitClickUrl		= null;
	    mPortraitCountClickUrl	= null;
	    mLandscapeClickUrl		= null;
	    mLandscapeCountClickUrl	= null;
	    mDuration				= 0;
	    mText					= null;
	    mTextColor				= 0;
	    mBackgroundColor		= Color.TRANSPARENT;
	    mExpand					= false;
	    mFromTop				= false;
	    mExpanded				= false;
	    mSkip					= false;
	    mSkipPortraitRect		= null;
	    mSkipLandscapeRect		= null;
	    mTransitionType			= 0;
	    
	    if (mDelegates != null) {
	    	mDelegates.clear();
	    }
	    // Clearing both flags sends the next init down the fresh-download branch.
	    mInitialized	= false;
	    mLoading		= false;
	    mTicked			= false;
	    // Cancelling the timer stops a pending tick from collapsing a view after the ad has been
	    // reset.
	    if (mTimer != null) {
	    	mTimer.cancel();
	    }
	    mTimer = null;
	    
	    System.gc();
	}
	

	/**
	 * Reset the given view and this ad, then initialize the ad again.
	 */
	public void refresh(SmartAdServerAdDelegate delegate, Activity activity, String siteID, String pageID, String formatID, String masterTag, String target, SmartAdServerAd defaultAd) {
		((SmartAdServerAdView)delegate).reset();
		// The order matters: the view and the ad are cleared first, because init on an ad that is
		// still initialized would only replay the old data.
		reset();
		init(delegate, activity, siteID, pageID, formatID, masterTag, target, defaultAd);
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAPI.SmartAdServerAPIDelegate#onAdDownloadComplete()
	 */
	@Override
	public void onAdDownloadComplete() {
		// The flags are set before notifying so that an init made from inside a callback sees a
		// loaded ad.
		mInitialized 	= true;
		mLoading 		= false;
		notifyAdDownloadComplete();
		// Only banners have images to download; a failure of either image is reported on its own
		// through onAdImageDownloadFailed.
		if (mCreativeType == SmartAdServerAdType.BANNER.getValue()) {
			// automatically download images as soon as the ad data is downloaded
			mAPI.downloadAdImage(this, mCreativePortraitUrl, true);
			mAPI.downloadAdImage(this, mCreativeLandscapeUrl, false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAPI.SmartAdServerAPIDelegate#onAdDownloadFailed(com.smartadserver.library.SmartAdServerAd)
	 */
	@Override
	public void onAdDownloadFailed(SmartAdServerAd defaultAd) {
		// The ad is left uninitialized, so a later init starts a new download.
		mInitialized 	= false;
		mLoading 		= false;
		notifyAdDownloadFailed(defaultAd);
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAPI.SmartAdServerAPIDelegate#onAdImageDownloadComplete(android.graphics.Bitmap, boolean)
	 */
	@Override
	public void onAdImageDownloadComplete(Bitmap image, boolean portrait) {
		if (portrait) {
			mPortraitImage = image;
			notifyAdImageDownloadComplete(mPortraitImage, true);
		} else {
			mLandscapeImage = image;
			notifyAdImageDownloadComplete(mLandscapeImage, false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAPI.SmartAdServerAPIDelegate#onAdImageDownloadFailed(boolean)
	 */
	@Override
	public void onAdImageDownloadFailed(boolean portrait) {
		notifyAdImageDownloadFailed(portrait);
	}
	
//	SDK delegate system
	
	private void notifyAdDownloadComplete() {
		// The list is walked from the end so that entries whose delegate has been garbage
		// collected can be removed during the loop without skipping the next index.
		ArrayList<WeakReference<SmartAdServerAdDelegate> > delegates = mDelegates;
		WeakReference<SmartAdServerAdDelegate> ref;
		SmartAdServerAdDelegate delegate;
		int count = delegates.size();
		for (int i=count-1; i>=0; i--) {
			ref = delegates.get(i);
			delegate = ref.get();
			if (delegate != null) {
				// Callbacks are posted to mHandler, which is bound to the thread that created this
				// ad, so the delegates run on that thread even when the notification comes from a
				// download or timer thread.
				mHandler.post(new AdDownloadCompleteRunnable(delegate));
			} else {
				delegates.remove(i);
			}
		}
	}
	
	private class AdDownloadCompleteRunnable implements Runnable {
		
		private SmartAdServerAdDelegate mDelegate;

		public AdDownloadCompleteRunnable(SmartAdServerAdDelegate delegate) {
			mDelegate = delegate;
		}

		@Override
		public void run() {
			// The running method receives the ad itself, so the delegate can read its properties
			// from the callback.
			mDelegate.onAdDownloadComplete(SmartAdServerAd.this);
		}
	}
	
	private void notifyAdDownloadFailed(SmartAdServerAd defaultAd) {
		ArrayList<WeakReference<SmartAdServerAdDelegate> > delegates = mDelegates;
		WeakReference<SmartAdServerAdDelegate> ref;
		SmartAdServerAdDelegate delegate;
		int count = delegates.size();
		for (int i=count-1; i>=0; i--) {
			ref = delegates.get(i);
			delegate = ref.get();
			if (delegate != null) {
				mHandler.post(new AdDownloadFailedRunnable(delegate, defaultAd));
			} else {
				delegates.remove(i);
			}
		}
	}
	
	private class AdDownloadFailedRunnable implements Runnable {
		
		private SmartAdServerAdDelegate mDelegate;
		private SmartAdServerAd 		mDefaultAd;

		public AdDownloadFailedRunnable(SmartAdServerAdDelegate delegate, SmartAdServerAd defaultAd) {
			mDelegate 	= delegate;
			mDefaultAd 	= defaultAd;
		}

		@Override
		public void run() {
			// The delegate receives the fallback ad and not this one; it may be null if none was
			// given to init.
			mDelegate.onAdDownloadFailed(mDefaultAd);
		}
	}
	
	private void notifyAdImageDownloadComplete(final Bitmap image, final boolean portrait) {
		ArrayList<WeakReference<SmartAdServerAdDelegate> > delegates = mDelegates;
		WeakReference<SmartAdServerAdDelegate> ref;
		SmartAdServerAdDelegate delegate;
		int count = delegates.size();
		for (int i=count-1; i>=0; i--) {
			ref = delegates.get(i);
			delegate = ref.get();
			if (delegate != null) {
				mHandler.post(new AdImageDownloadCompleteRunnable(delegate, image, portrait));
			} else {
				delegates.remove(i);
			}
		}
	}
	
	private class AdImageDownloadCompleteRunnable implements Runnable {
		
		private Bitmap 					mBitmap;
		private boolean 				mPortrait;
		private SmartAdServerAdDelegate mDelegate;

		public AdImageDownloadCompleteRunnable(SmartAdServerAdDelegate delegate, Bitmap bitmap, boolean portrait) {
			mBitmap 	= bitmap;
			mPortrait	= portrait;
			mDelegate 	= delegate;
		}

		@Override
		public void run() {
			mDelegate.onAdImageDownloadComplete(mBitmap, mPortrait);
		}
	}
	
	private void notifyAdImageDownloadFailed(final boolean portrait) {
		ArrayList<WeakReference<SmartAdServerAdDelegate> > delegates = mDelegates;
		WeakReference<SmartAdServerAdDelegate> ref;
		SmartAdServerAdDelegate delegate;
		int count = delegates.size();
		for (int i=count-1; i>=0; i--) {
			ref = delegates.get(i);
			delegate = ref.get();
			if (delegate != null) {
				mHandler.post(new AdImageDownloadFailedRunnable(delegate, portrait));
			} else {
				delegates.remove(i);
			}
		}
	}
	
	private class AdImageDownloadFailedRunnable implements Runnable {
		
		private boolean 				mPortrait;
		private SmartAdServerAdDelegate mDelegate;

		public AdImageDownloadFailedRunnable(SmartAdServerAdDelegate delegate, boolean portrait) {
			mPortrait 	= portrait;
			mDelegate 	= delegate;
		}

		@Override
		public void run() {
			mDelegate.onAdImageDownloadFailed(mPortrait);
		}
	}
	
	/**
	 * This is posted by the Timer thread to the ad's thread, and posts to the handler in turn like
	 * the other notify methods.
	 */
	private void notifyAdTimerTicked() {
		ArrayList<WeakReference<SmartAdServerAdDelegate> > delegates = mDelegates;
		WeakReference<SmartAdServerAdDelegate> ref;
		SmartAdServerAdDelegate delegate;
		int count = delegates.size();
		for (int i=count-1; i>=0; i--) {
			ref = delegates.get(i);
			delegate = ref.get();
			if (delegate != null) {
				mHandler.post(new AdTimerTickedRunnable(delegate));
			} else {
				delegates.remove(i);
			}
		}
	}
	
	private class AdTimerTickedRunnable implements Runnable {
		
		private SmartAdServerAdDelegate mDelegate;

		public AdTimerTickedRunnable(SmartAdServerAdDelegate delegate) {
			mDelegate = delegate;
		}

		@Override
		public void run() {
			mDelegate.onAdTimerTicked();
		}
	}

//	Getters/Setters
	
	public int getCreativeType() {
		return mCreativeType;
	}

	public void setCreativeType(int creativeType) {
		mCreativeType = creativeType;
	}

	public String getCreativePortraitUrl() {
		return mCreativePortraitUrl;
	}

	public void setCreativePortraitUrl(String creativePortraitUrl) {
		mCreativePortraitUrl = creativePortraitUrl;
	}

	public String getCreativeLandscapeUrl() {
		return mCreativeLandscapeUrl;
	}

	public void setCreativeLandscapeUrl(String creativeLandscapeUrl) {
		mCreativeLandscapeUrl = creativeLandscapeUrl;
	}

	public int getCreativeHeight() {
		return mCreativeHeight;
	}

	public void setCreativeHeight(int creativeHeight) {
		mCreativeHeight = creativeHeight;
	}

	public String getCreativeScript() {
		return mCreativeScript;
	}

	public void setCreativeScript(String creativeScript) {
		mCreativeScript = creativeScript;
	}

	public Bitmap getPortraitImage() {
		return mPortraitImage;
	}

	public void setPortraitImage(Bitmap portraitImage) {
		mPortraitImage = portraitImage;
	}

	public Bitmap getLandscapeImage() {
		return mLandscapeImage;
	}

	public void setLandscapeImage(Bitmap landscapeImage) {
		mLandscapeImage = landscapeImage;
	}

	public String getPortraitClickUrl() {
		return mPortraitClickUrl;
	}

	public void setPortraitClickUrl(String portraitClickUrl) {
		mPortraitClickUrl = portraitClickUrl;
	}

	public String getPortraitCountClickUrl() {
		return mPortraitCountClickUrl;
	}

	public void setPortraitCountClickUrl(String portraitCountClickUrl) {
		mPortraitCountClickUrl = portraitCountClickUrl;
	}

	public String getLandscapeClickUrl() {
		return mLandscapeClickUrl;
	}

	public void setLandscapeClickUrl(String landscapeClickUrl) {
		mLandscapeClickUrl = landscapeClickUrl;
	}

	public String getLandscapeCountClickUrl() {
		return mLandscapeCountClickUrl;
	}

	public void setLandscapeCountClickUrl(String landscapeCountClickUrl) {
		mLandscapeCountClickUrl = landscapeCountClickUrl;
	}

	public float getDuration() {
		return mDuration;
	}

	public void setDuration(float duration) {
		mDuration = duration;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public boolean isExpandable() {
		return mExpand;
	}

	public void setExpandable(boolean isExpandable) {
		mExpand = isExpandable;
	}

	public boolean isExpandableFromTop() {
		return mFromTop;
	}

	public void setExpandableFromTop(boolean isExpandableFromTop) {
		mFromTop = isExpandableFromTop;
	}
	
	public boolean isExpanded() {
		return mExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		mExpanded = isExpanded;
	}

	public boolean hasSkip() {
		return mSkip;
	}

	public void setSkip(boolean hasSkip) {
		mSkip = hasSkip;
	}

	public Rect getSkipPortraitRect() {
		return mSkipPortraitRect;
	}

	public void setSkipPortraitRect(Rect skipPortraitRect) {
		mSkipPortraitRect = skipPortraitRect;
	}

	public Rect getSkipLandscapeRect() {
		return mSkipLandscapeRect;
	}

	public void setSkipLandscapeRect(Rect skipLandscapeRect) {
		mSkipLandscapeRect = skipLandscapeRect;
	}

	public int getTransitionType() {
		return mTransitionType;
	}

	public void setTransitionType(int transitionType) {
		mTransitionType = transitionType;
	}
	
	public boolean hasTicked() {
		return mTicked;
	}
	
	public void setTicked() {
		mTicked = true;
	}

	public Timer getTimer() {
		return mTimer;
	}
	
	public void setTimer() {
		// A duration of 0 means no timer, so the expanded state stays until the user closes it.
		if (mDuration != 0) {
			mTicked = false;
			// Each call makes a new Timer and cancels the one left running from a previous call, so
			// only the latest expand can collapse the ad.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer 	= new Timer();
			try {
				mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// The check lets a tap that has already called setTicked stop the
						// automatic collapse from firing afterwards.
						if (!mTicked) {
							mTicked = true;
							// the delegates are walked on the ad's thread, where init and reset change them
							mHandler.post(new Runnable() {
								public void run() {
									notifyAdTimerTicked();
								}
							});
						}
					}
				}, (long)(mDuration*1000.0F));
			} catch (IllegalStateException ex) {}
		}
	}

//	SDK additional classes
	
	public interface SmartAdServerAdDelegate {
		public abstract void onAdDownloadComplete(SmartAdServerAd ad);
		public abstract void onAdDownloadFailed(SmartAdServerAd ad);
		public abstract void onAdImageDownloadComplete(Bitmap image, boolean portrait);
		public abstract void onAdImageDownloadFailed(boolean portrait);
		public abstract void onAdTimerTicked();
	}

}
