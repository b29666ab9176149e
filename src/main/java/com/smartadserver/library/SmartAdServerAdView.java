package com.smartadserver.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.smartadserver.library.SmartAdServerAd.SmartAdServerAdDelegate;

/**
 * The view that shows a {@link SmartAdServerAd}: the image for the current orientation of a banner
 * ad, or the creative script of an HTML5, video or audio ad in a WebView of the ad's height.
 * A click opens the click URL for the orientation and sends its count-click request; on an ad
 * with skip, a tap inside the skip rectangle closes the ad instead. When the download fails, the
 * view shows the default ad, or hides when there is none.
 * <br>
 * An app shows an ad with <code>new SmartAdServerAd().init(view, activity, ...)</code>.
 */
public class SmartAdServerAdView extends RelativeLayout implements SmartAdServerAdDelegate, View.OnClickListener {
	
	public enum SmartAdServerAdViewTransition {
		NONE
	}
	
	/**
	 * The banner subclass places its expand button relative to this id.
	 */
	private static final int IMAGE_ID = 10001;
	
	/* The ad shown, null until one is downloaded. */
	protected SmartAdServerAd mAd;
	/* Shows the image of a banner ad. */
	protected ImageView mImageView;
	/* The display rotation: Surface.ROTATION_0 or ROTATION_180 is portrait, ROTATION_90 or ROTATION_270 landscape. */
	protected int mRotation;
	/* The drawable of the expand button's progress bar; null keeps the default. */
	protected Drawable mProgressDrawable;
	/* The stroke colors of the pressed and focused expand button; Integer.MAX_VALUE means unset. */
	protected int mPressedColor = Integer.MAX_VALUE;
	protected int mFocusedColor = Integer.MAX_VALUE;
	
	/* Where the last touch went down on the image, for the skip rectangle. */
	private float mTouchX;
	private float mTouchY;
	
	public SmartAdServerAdView(Context context) {
		this(context, null);
	}
	
	public SmartAdServerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The rotation is read only when the view is created. onAdImageDownloadComplete and
		// onClick use it to pick the portrait or landscape image, URLs and skip rectangle.
		mRotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		mImageView = new ImageView(context);
		mImageView.setId(IMAGE_ID);
		mImageView.setAdjustViewBounds(true);
		mImageView.setOnClickListener(this);
		// reset also adds the image view as the first child, so the constructor leaves the view
		// ready.
		reset();
	}
	
	/**
	 * Clear the view of its ad, ready to show another.
	 */
	public void reset() {
		mAd = null;
		// Removing all children drops a WebView or expand button left from a previous ad before
		// the image view is added back.
		removeAllViews();
		mImageView.setImageDrawable(null);
		mImageView.setVisibility(VISIBLE);
		addView(mImageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setVisibility(VISIBLE);
	}
	
	private boolean isPortrait() {
		return mRotation == Surface.ROTATION_0 || mRotation == Surface.ROTATION_180;
	}
	
	@Override
	public void onAdDownloadComplete(SmartAdServerAd ad) {
		mAd = ad;
		setVisibility(VISIBLE);
		int type = ad.getCreativeType();
		if (type == SmartAdServerAd.SmartAdServerAdType.HTML5.getValue()
		 || type == SmartAdServerAd.SmartAdServerAdType.VIDEO.getValue()
		 || type == SmartAdServerAd.SmartAdServerAdType.AUDIO.getValue()) {
			WebView webView = new WebView(getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL(null, ad.getCreativeScript(), "text/html", "UTF-8", null);
			// The creative height is taken as pixels; the values -1 and -2 would be read as
			// FILL_PARENT and WRAP_CONTENT.
			addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, ad.getCreativeHeight()));
		}
	}
	
	@Override
	public void onAdDownloadFailed(SmartAdServerAd defaultAd) {
		if (defaultAd == null) {
			setVisibility(GONE);
			return;
		}
		// A default ad has no download running for this view, so its images are replayed here
		// directly.
		onAdDownloadComplete(defaultAd);
		if (defaultAd.getPortraitImage() != null) {
			onAdImageDownloadComplete(defaultAd.getPortraitImage(), true);
		}
		if (defaultAd.getLandscapeImage() != null) {
			onAdImageDownloadComplete(defaultAd.getLandscapeImage(), false);
		}
	}
	
	@Override
	public void onAdImageDownloadComplete(Bitmap image, boolean portrait) {
		// An image for the other orientation is ignored here but stays in the ad.
		if (portrait == isPortrait()) {
			mImageView.setImageBitmap(image);
		}
	}
	
	@Override
	public void onAdImageDownloadFailed(boolean portrait) {
		// Only a failure of the image for the current orientation hides the view.
		if (portrait == isPortrait()) {
			setVisibility(GONE);
		}
	}
	
	/* Only an expandable banner acts on the end of its expanded time. */
	@Override
	public void onAdTimerTicked() {
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The touch is stored relative to the image, which is how onClick tests it against the
			// skip rectangle. For example, a touch at (120, 40) on an image placed at left 0 and
			// top 30 is stored as (120, 10).
			mTouchX = ev.getX() - mImageView.getLeft();
			mTouchY = ev.getY() - mImageView.getTop();
		}
		// Returning false never takes the touch, so the image still receives it and its click
		// reaches onClick.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if (mAd == null) {
			return;
		}
		boolean portrait = isPortrait();
		Rect skipRect = portrait ? mAd.getSkipPortraitRect() : mAd.getSkipLandscapeRect();
		if (mAd.hasSkip() && skipRect != null && skipRect.contains((int)mTouchX, (int)mTouchY)) {
			setVisibility(GONE);
			return;
		}
		String url = portrait ? mAd.getPortraitClickUrl() : mAd.getLandscapeClickUrl();
		if (url != null && url.length() > 0) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Log.e("SmartAdServerAdView", "No app opens the click URL " + url);
			}
			// The count-click request is sent even when no app opened the URL, and only when a
			// click URL exists.
			SmartAdServerAPI.getInstance().sendCountClickRequest(portrait ? mAd.getPortraitCountClickUrl() : mAd.getLandscapeCountClickUrl());
		}
	}
}
