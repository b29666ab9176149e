/*
 * Starts the elmelia and braneria SDKs, then stacks one banner view from each of three ad
 * libraries vertically as the content view. The SmartAdServer banner is set up only after the
 * layout is in place. A main-thread loop refreshes the braneria banner until the Activity is
 * destroyed.
 */
package com.renronia.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.braneria.android.sdk.BannerView;
import com.braneria.android.sdk.GSSDKImpl;
import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOView;
import com.smartadserver.library.SmartAdServerAd;
import com.smartadserver.library.SmartAdServerAdBannerView;

/**
 * An app's Activity that uses the library: it starts the SDKs and shows one banner of each.
 */
public class ExampleActivity extends Activity {
	static final String API_KEY = "demo-key";

	BannerView braneriaBanner;
	VDOView elmeliaBanner;
	SmartAdServerAdBannerView smartBanner;

	private final Handler handler = new Handler();

	/* The braneria banner asks for an ad every two seconds; it keeps one for 30 s. */
	private final Runnable refreshBanner = new Runnable() {
		public void run() {
			braneriaBanner.refresh();
			handler.postDelayed(this, 2000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VDO.initialize(API_KEY, this);
		// Only the first call in the process does anything: it starts the AdView that loads the
		// SDK's page, so a recreated Activity does not boot the SDK again.
		GSSDKImpl.start(this);

		braneriaBanner = new BannerView(this);
		elmeliaBanner = new VDOView(this);
		smartBanner = new SmartAdServerAdBannerView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(braneriaBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(elmeliaBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(smartBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		new SmartAdServerAd().init(smartBanner, this, "1", "2", "103", "M", null, null);
		// Runs the first refresh after onCreate returns, and each run then posts itself again.
		handler.post(refreshBanner);
	}

	@Override
	protected void onDestroy() {
		// Ends the self-posting loop, which would otherwise keep refreshing the banner of this
		// destroyed Activity.
		handler.removeCallbacks(refreshBanner);
		super.onDestroy();
	}
}
