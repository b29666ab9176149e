/*
 * Adds an expand and collapse button to a banner ad view. When the ad data arrives and the ad is
 * expandable, a bar holding a text button and a spinner is built above or below the image view.
 * The image view's visibility is the expanded state: expand shows it and starts the ad's timer,
 * unexpand hides it, and both notify an optional banner delegate. Image downloads, timer ticks and
 * button clicks decide which one runs, and a tick or a user collapse sets the ad's ticked flag so
 * that later image callbacks keep the ad collapsed.
 */
package com.smartadserver.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A specific implementation of SmartAdServerAdView for nicer display of banner ads.
 */
public class SmartAdServerAdBannerView extends SmartAdServerAdView {
	
	/**
	 * Optional listener told after each expand or unexpand; it is set through setBannerDelegate.
	 */
	public interface SmartAdServerAdBannerViewDelegate {
		public abstract void onExpand(SmartAdServerAdBannerView bannerView);
		public abstract void onUnexpand(SmartAdServerAdBannerView bannerView);
	}

	/**
	 * Fixed IDs let onClick recognize the button and let the RelativeLayout BELOW rule refer to
	 * the bar.
	 */
	private static final int EXPAND_LAYOUT_ID = 10002;
	private static final int EXPAND_TEXT_ID = 10003;
	
	private FocusableTextView mExpandTextView;
	private ProgressBar mProgressBar;
	private SmartAdServerAdBannerViewDelegate mBannerDelegate;
	
	public SmartAdServerAdBannerView(Context context) {
		this(context, null);
	}
	
	public SmartAdServerAdBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAdView#onAdDownloadComplete(com.smartadserver.library.SmartAdServerAd)
	 */
	@Override
	public void onAdDownloadComplete(SmartAdServerAd ad) {
		super.onAdDownloadComplete(ad);
		
		// A hidden view gets no button or spinner, so mExpandTextView and mProgressBar stay null
		// for this ad.
		if (getVisibility() == VISIBLE) {
			// layout elements setup for expandable ad
			if (ad.isExpandable()) {
				RelativeLayout expandRelativeLayout = new RelativeLayout(getContext());
				expandRelativeLayout.setId(EXPAND_LAYOUT_ID);
				
				mExpandTextView = new FocusableTextView(getContext());
				mExpandTextView.setId(EXPAND_TEXT_ID);
				mExpandTextView.setText(ad.getText());
				mExpandTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mExpandTextView.setBackgroundColor(ad.getBackgroundColor());
				mExpandTextView.setTextColor(ad.getTextColor());
				mExpandTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				mExpandTextView.setOnClickListener(this);
				// The button text is taken from the ad, and so are its colors: the background
				// defaults to transparent.
				expandRelativeLayout.addView(mExpandTextView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				// The spinner shows until the image for the current orientation arrives.
				mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
				mProgressBar.setIndeterminate(true);
				
				if (mProgressDrawable != null) {
					mProgressBar.setProgressDrawable(mProgressDrawable);
				}
				
				RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				progressBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				expandRelativeLayout.addView(mProgressBar, progressBarLayoutParams);
				
				// place the above view depending on the ad properties of the ad
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// From top, the bar is placed below the image, so the image sits above it;
				// otherwise the bar is added first and the image is re-laid out below the bar's
				// ID, which is why the ID is set before this point.
				if (ad.isExpandableFromTop()) {
					layoutParams.addRule(RelativeLayout.BELOW, mImageView.getId());
					addView(expandRelativeLayout, layoutParams);
					
				} else {
					addView(expandRelativeLayout);
					layoutParams.addRule(RelativeLayout.BELOW, expandRelativeLayout.getId());
					mImageView.setLayoutParams(layoutParams);
				}

			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAdView#onAdImageDownloadComplete(android.graphics.Bitmap, boolean)
	 */
	@Override
	public void onAdImageDownloadComplete(Bitmap image, boolean portrait) {
		super.onAdImageDownloadComplete(image, portrait);
		
		if (mAd != null) {
			// expand view logic
			if (mAd.isExpandable() && mAd.isExpanded() && !mAd.hasTicked()) {
				// This runs for every image arrival, portrait or landscape, so an ad marked
				// expanded stays open until its timer ticks or the user collapses it; once ticked,
				// the else branch keeps it collapsed.
				expand();
			} else if ((mAd.isExpandable() && !mAd.isExpanded()) || mAd.hasTicked()) {
				unexpand();
			}
			
			// hide progressbar if applicable; there is none when the ad arrived while the view was hidden
			if (mAd.isExpandable() && mProgressBar != null && portrait && (mRotation == Surface.ROTATION_0 || mRotation == Surface.ROTATION_180)) {
				// Only the image matching the current rotation hides it: a portrait image for
				// rotation 0 or 180, a landscape image for 90 or 270.
				mProgressBar.setVisibility(GONE);
			}
			else if (mAd.isExpandable() && mProgressBar != null && !portrait && (mRotation == Surface.ROTATION_90 || mRotation == Surface.ROTATION_270)) {
				mProgressBar.setVisibility(GONE);
			}

		}		
		
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAdView#onAdTimerTicked()
	 */
	@Override
	public void onAdTimerTicked() {
		// A tick is ignored when the ad is already collapsed, so onUnexpand is not reported twice.
		if (mAd.isExpandable() && mImageView.getVisibility() == VISIBLE) {
			unexpand();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.smartadserver.library.SmartAdServerAdView#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Clicks on the expand button toggle on the image's visibility; any other view goes to the
		// superclass click handling.
		if (v.getId() == EXPAND_TEXT_ID) {
			if (mImageView.getVisibility() == VISIBLE) {
				if (mAd.getTimer() != null) {
					// Setting the ticked flag makes a timer task that has not yet checked it skip
					// its tick, and makes later image callbacks unexpand.
					synchronized (mAd.getTimer()) {
						mAd.getTimer().cancel();
						mAd.setTicked();
					}
				}
				
				unexpand();
			} else {
				expand();
			}
		}
		else {
			super.onClick(v);
		}
	}
	
	public void setBannerDelegate(SmartAdServerAdBannerViewDelegate delegate) {
		mBannerDelegate = delegate;
	}

	private void expand() {
		mImageView.setVisibility(VISIBLE);
		// setTimer restarts the countdown only when the ad's duration is nonzero; for example, a
		// duration of 2.5 schedules the tick 2500 ms later.
		mAd.setTimer();
		
		if (mBannerDelegate != null) {
			mBannerDelegate.onExpand(this);
		}	
	}
	
	private void unexpand() {
		mImageView.setVisibility(GONE);
		
		if (mBannerDelegate != null) {
			mBannerDelegate.onUnexpand(this);
		}
	}

	/**
	 * Text button that draws a 3-pixel outline while it has focus or has just been pressed by key.
	 */
	private class FocusableTextView extends TextView {

		private final Paint mPaint = new Paint();
		private boolean mPressed;

		public FocusableTextView(Context context) {
			super(context);
			setFocusable(true);
			setClickable(true);
			mPaint.setStrokeWidth(3);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// mPressed is cleared after one draw, so the pressed color shows for a single frame
			// and the next redraw falls back to the focused color or to no outline.
			if (isFocused() || mPressed) {
				// custom stroke color
				int c;
				// An Integer.MAX_VALUE in mPressedColor or mFocusedColor selects the built-in
				// color instead.
				if (mPressed) {
					// if pressed
					if (mPressedColor != Integer.MAX_VALUE) {
						// custom pressed color
						c = mPressedColor;
					} else {
						c = Color.rgb(255, 243, 123);
					}
				} else {
					// if focused
					if (mFocusedColor != Integer.MAX_VALUE) {
						// custom focused color
						c = mFocusedColor;
					} else {
						c = Color.rgb(255, 102, 0);
					}
				}
				mPaint.setColor(c);
				mPressed = false;
				
				// draw strokes
				canvas.drawLine(0, 0, getWidth()-1, 0, mPaint);
				// The four lines trace the top, right, bottom and left edges, with the right and
				// bottom ones drawn one pixel in so they stay inside the view.
				canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1, mPaint);
				canvas.drawLine(getWidth(), getHeight()-1, 0, getHeight()-1, mPaint);
				canvas.drawLine(0, getHeight()-1, 0, 0, mPaint);
			}
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// reacting to the center and enter keys
			if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || keyCode == KeyEvent.KEYCODE_ENTER) {
				// DPAD_CENTER counts only on ACTION_DOWN, while ENTER counts on any action; in
				// both cases the key still goes on to TextView's own handling.
				mPressed = true;
				invalidate();
			}
			return super.onKeyDown(keyCode, event);
		}

	}

}
