/*
 * Fetches ads from an ad server over HTTP, fills SmartAdServerAd objects with the reply, downloads
 * their creative images and sends click-count requests, each on its own background thread. One
 * shared instance is built from the first Activity passed to getInstance. It captures the device
 * id, encoded user agent, connectivity manager and display metrics once and shares them with every
 * thread. Ad requests go through DownloadAdThread, which builds a path-style URL, posts a JSON
 * description of the device, parses the JSON reply into the ad and reports success or failure on
 * the worker thread. Click-count URLs are kept in a list that is rewritten to the private file
 * pendingrequests.txt, so URLs not yet answered with HTTP 200 are resent when the next instance is
 * built.
 */
package com.smartadserver.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAdServerAPI {

	// the JVM system property smartadserver.api.url overrides the ad server's address
	private static final String API_BASE_URL = System.getProperty("smartadserver.api.url", "http://mobile.smartadserver.com/call2/pubmj");
	
	/**
	 * Sent to the server as the version field in the JSON body of every ad request.
	 */
	private static final String VERSION = "1.0";
	/**
	 * When true, the worker threads log request URLs, JSON bodies and response codes under their
	 * own tags.
	 */
	private static final boolean DEBUG = true;
	
	private DisplayMetrics mDisplayMetrics;
	private ConnectivityManager mConnectivityManager;
	private Context mContext;
	private WebView mWebView;
	/**
	 * Created by the first getInstance(Activity) call and kept for the life of the process;
	 * activities passed in later are ignored.
	 */
	private static SmartAdServerAPI mInstance;
	private String mDeviceId;
	private String mUserAgent;
	/**
	 * Click-count URLs sent but not yet answered with HTTP 200, one entry per send, so a URL sent
	 * twice occupies two entries; guarded by this instance's monitor and written out one per line
	 * by storePendingCountClickRequests.
	 */
	private ArrayList<String> mPendingCountClickRequests;
	
	/**
	 * Used by DownloadAdThread only when the caller passes a null site id.
	 */
	private static String mSiteId;
	/**
	 * Read by each DownloadAdThread when it builds its request body; null leaves the coordinates
	 * out.
	 */
	private static Location mLocation;
	
	/**
	 * Callbacks for the outcome of an ad or image download; the worker threads here report to
	 * SmartAdServerAd through methods of the same names, and those calls run on the worker thread,
	 * not the UI thread.
	 */
	public static interface SmartAdServerAPIDelegate
	{
		public void onAdDownloadComplete();
		/**
		 * defaultAd is the ad the caller passed to downloadAd, handed back as it was passed.
		 */
		public void onAdDownloadFailed(SmartAdServerAd defaultAd);
		public void onAdImageDownloadComplete(Bitmap bitmap, boolean isPortrait);
		public void onAdImageDownloadFailed(boolean isPortrait);
	}
	
	private SmartAdServerAPI(Activity activity)
	{
		mContext = activity.getApplicationContext();
		// the application context, so that the singleton keeps no Activity
		mWebView = new WebView(mContext);
		String ua = mWebView.getSettings().getUserAgentString();
		ua = URLEncoder.encode(ua);
		// URLEncoder turns spaces into '+', which a URL path does not read as a space, so each '+'
		// becomes %20 before the agent goes into a path segment of the ad URL; a literal plus was
		// already encoded as %2B, so only spaces are affected.
		ua = ua.replace("+", "%20");
		mUserAgent = ua;
		// Appended to every ad URL as its own path segment, without encoding.
		mDeviceId = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mDisplayMetrics = new DisplayMetrics();
		WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Captured once here; DownloadAdThread later reads densityDpi from these metrics to scale
        // server sizes to pixels.
        display.getMetrics(mDisplayMetrics);
        mPendingCountClickRequests = new ArrayList<String>();
        
		// restores the unsent count click requests from the internal storage
		FileInputStream fis = null;
		InputStreamReader isr = null;
        try
        {
        	// Each line is one URL written by storePendingCountClickRequests; if the file does not
        	// exist, the exception is swallowed and the list stays empty.
        	fis = activity.openFileInput("pendingrequests.txt");
        	isr = new InputStreamReader(fis);
        	BufferedReader br = new BufferedReader(isr);
        	String line;
        	while ((line = br.readLine()) != null)
        	{
        		Log.i("SmartAdServer", "Adding a pending request");
        		mPendingCountClickRequests.add(line);
        	}
        }
        catch (Exception ex)
        {}
        finally
        {
        	try {
				fis.close();
				isr.close();
			} catch (Exception e) {}
        }

        // if there are unsent count click requests, try to send them
        if (!mPendingCountClickRequests.isEmpty())
        	sendPendingCountClickRequests();
	}
	
	/**
	 * Returns the one shared instance, creating it from this activity on the first call only.
	 */
	public static SmartAdServerAPI getInstance(Activity activity)
	{
		if (mInstance == null)
			mInstance = new SmartAdServerAPI(activity);
		return mInstance;
	}

	/**
	 * Returns null until getInstance(Activity) has been called once.
	 */
	public static SmartAdServerAPI getInstance()
	{
		return mInstance;
	}

	/**
	 * Fetches one creative image and reports the decoded bitmap, or failure, to the ad together
	 * with the orientation it was requested for.
	 */
	private class DownloadAdImageThread extends Thread
	{
		private SmartAdServerAd mAd;
		private String mUrl;
		private boolean mPortrait;
		
		public DownloadAdImageThread(SmartAdServerAd ad, String url, boolean portrait)
		{
			mAd = ad;
			mUrl = url;
			mPortrait = portrait;
		}
		
		public void run()
		{
			try { 
				if (DEBUG) Log.i("DownloadAdImageThread", mUrl);
				
				URL imageUrl = new URL(mUrl);
				URLConnection imageUrlConnection = imageUrl.openConnection();
				imageUrlConnection.connect();
				InputStream imageInputStream = imageUrlConnection.getInputStream();
				Bitmap bitmap = null;
				try
				{
					// decodeStream returns null when the bytes are not a decodable image, and an
					// out-of-memory error is turned into the same null, so both cases end in
					// onAdImageDownloadFailed.
					bitmap = BitmapFactory.decodeStream(imageInputStream);
				}
				catch (OutOfMemoryError o)
				{
					bitmap = null;
				}
				imageInputStream.close();
				
				if (bitmap != null)
				{
					mAd.onAdImageDownloadComplete(bitmap, mPortrait);
				}
				else
				{
					mAd.onAdImageDownloadFailed(mPortrait);
				}
			}
			catch (MalformedURLException e) {e.printStackTrace();mAd.onAdImageDownloadFailed(mPortrait);}
			catch (IOException e) {e.printStackTrace();mAd.onAdImageDownloadFailed(mPortrait);}
		}
	}
	
	/**
	 * Sends one click-count URL and, whatever the response code, rewrites the pending file from
	 * the current list.
	 */
	private class SendCountClickRequestThread extends Thread
	{
		private String mUrl;
				
		public SendCountClickRequestThread(String url)
		{
			mUrl = url;
		}
		
		public void run()
		{
			try { 
				if (DEBUG) Log.i("SendCountClickRequestThread", mUrl);
				
				URL url = new URL(mUrl);
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				
				// the list is shared with the other count click threads and the UI thread
				synchronized (SmartAdServerAPI.this) {
					// Only a 200 answer clears the URL; remove drops the first equal entry, so a
					// URL sent twice needs two successes. Any other code leaves it to be resent
					// when a new instance is built.
					if (responseCode == HttpStatus.SC_OK)
						mPendingCountClickRequests.remove(mUrl);
					// stored either way, so that a request that went through is not sent again
					storePendingCountClickRequests();
				}
				
				if (DEBUG) Log.i("SendCountClickRequestThread", Integer.toString(urlConnection.getResponseCode()));				
			}
			catch (IOException e)
			{
				// On a network failure the URL stays in the list, and the list is written out so
				// it survives the process.
				storePendingCountClickRequests();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Requests one ad for a site, page and format, fills mAd from the JSON reply and ends by
	 * calling onAdDownloadComplete or onAdDownloadFailed(mDefaultAd) on it.
	 */
	private class DownloadAdThread extends Thread
	{
		private String mSiteId;
		private String mPageId;
		private String mFormatId;
		private String mMaster;
		private String mTarget;
		private SmartAdServerAd mAd;
		private SmartAdServerAd mDefaultAd;
		
		public DownloadAdThread(SmartAdServerAd ad, String siteId, String pageId, String formatId, String master, String target, SmartAdServerAd defaultAd)
		{
			// A null site id falls back to the value last given to setSiteId, read when the thread
			// object is built, not when it runs.
			if (siteId == null)
				mSiteId = SmartAdServerAPI.mSiteId;
			else
				mSiteId = siteId;
			
			mPageId = pageId;
			mFormatId = formatId;
			mMaster = master;
			mTarget = target;
			mAd = ad;
			mDefaultAd = defaultAd;
		}
		
		public void run()
		{
			try {
				// Every parameter is a path segment in a fixed order; the current time in
				// milliseconds makes each URL distinct, and a null target becomes an empty
				// segment, giving two adjacent slashes.
				String url = API_BASE_URL + "/"
						  + mSiteId + "/"
						  + mPageId + "/"
						  + mFormatId + "/"
						  + mMaster + "/"
						  + System.currentTimeMillis() + "/"
						  + (mTarget == null ? "" : URLEncoder.encode(mTarget).replace("+", "%20")) + "/"
						  + mDeviceId + "/"
						  + mUserAgent + "/";
				if (DEBUG) Log.i("DownloadAdThread", url);
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				
				// The body is one form field, jsonMessage, holding e.g.
				// {"latitude":"48.8","longitude":"2.3","connexion":"wifi","language":"fr","version":"1.0"};
				// coordinates appear only when a location is set, and connexion only for Wi-Fi or
				// mobile networks.
				JSONObject jsonObject = new JSONObject();
        		if (mLocation != null)
        		{
        			jsonObject.put("latitude", Double.toString(mLocation.getLatitude()));
        			jsonObject.put("longitude", Double.toString(mLocation.getLongitude()));
        		}
        		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        		if (networkInfo != null)
        		{
        			int networkType = networkInfo.getType();
        			if (networkType == ConnectivityManager.TYPE_WIFI)
        				jsonObject.put("connexion", "wifi");
        			else if (networkType == ConnectivityManager.TYPE_MOBILE)
        				jsonObject.put("connexion", "cell");
        		}
        		jsonObject.put("language", Locale.getDefault().getLanguage());
        		jsonObject.put("version", VERSION);
        		
        		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        		postParams.add(new BasicNameValuePair("jsonMessage", jsonObject.toString()));
        		if (DEBUG) Log.i("DownloadAdThread", jsonObject.toString());
        		
        		httpPost.setEntity(new UrlEncodedFormEntity(postParams));
        		HttpResponse httpResponse =httpClient.execute(httpPost);
        		
        		// A null response ends the thread without calling either callback.
        		if (httpResponse == null) return;
        		
            	int statusCode = httpResponse.getStatusLine().getStatusCode();
            	if (statusCode != HttpStatus.SC_OK)
            	{
            		if (DEBUG) Log.i("DownloadAdThread", Integer.toString(statusCode));
            		mAd.onAdDownloadFailed(mDefaultAd);
            		return;
            	}
            	
            	String response = EntityUtils.toString(httpResponse.getEntity());
        		jsonObject = new JSONObject(response);
        		if (DEBUG) Log.i("DownloadAdThread", jsonObject.toString());

        		// A reply carrying the no-ad key counts as a failure even with a 200 status; its
        		// message is only logged.
        		if (jsonObject.has(SmartAdServerAd.KEY_NO_AD)) // no ad is available
				{
        			jsonObject = jsonObject.optJSONObject(SmartAdServerAd.KEY_NO_AD);
        			
        			String message = jsonObject.optString(SmartAdServerAd.KEY_NO_AD_MESSAGE);
    				if (message != null)
        				if (DEBUG) Log.i("DownloadAdThread", message);
        			
    				mAd.onAdDownloadFailed(mDefaultAd);
    				return;
				}
        		
        		// Stays 160, a scale of 1.0, unless an android section is present and densityDpi
        		// can be read.
        		int density = DisplayMetrics.DENSITY_DEFAULT;
        		// All further fields come from the ad object inside the reply; without it the
        		// download fails.
        		jsonObject = jsonObject.optJSONObject(SmartAdServerAd.KEY_AD);
        		if (jsonObject == null)
        		{
        			mAd.onAdDownloadFailed(mDefaultAd);
    				return;
        		}
        		
        		try {
        			mAd.setCreativeType(Integer.parseInt(jsonObject.optString(SmartAdServerAd.KEY_CREATIVE_TYPE, "0")));
        		} catch (NumberFormatException ex) {}
        		
        		// Top-level values are set first. The android.ldpi object, when present, then
        		// overwrites all of them, with null for keys it lacks. Last, the mdpi or hdpi
        		// object for the screen's density overwrites only the keys it gives non-empty.
        		mAd.setCreativePortraitUrl(jsonObject.optString(SmartAdServerAd.KEY_CREATIVE_PORTRAIT_URL, null));
        		mAd.setCreativeLandscapeUrl(jsonObject.optString(SmartAdServerAd.KEY_CREATIVE_LANDSCAPE_URL, null));
        		mAd.setPortraitClickUrl(jsonObject.optString(SmartAdServerAd.KEY_PORTRAIT_CLICK_URL, null));
            	mAd.setPortraitCountClickUrl(jsonObject.optString(SmartAdServerAd.KEY_PORTRAIT_COUNT_CLICK_URL, null));
            	
            	// Landscape click and count-click URLs are read only from this android section,
            	// never from the top level.
            	JSONObject androidJsonObject = jsonObject.optJSONObject("android");
            	
            	if (androidJsonObject != null)
            	{
            		JSONObject ldpiJsonObject = androidJsonObject.optJSONObject("ldpi");
                	if (ldpiJsonObject != null)
                	{
                		mAd.setCreativePortraitUrl(ldpiJsonObject.optString(SmartAdServerAd.KEY_CREATIVE_PORTRAIT_URL, null));
                		mAd.setCreativeLandscapeUrl(ldpiJsonObject.optString(SmartAdServerAd.KEY_CREATIVE_LANDSCAPE_URL, null));
                		mAd.setPortraitClickUrl(ldpiJsonObject.optString(SmartAdServerAd.KEY_PORTRAIT_CLICK_URL, null));
                		mAd.setPortraitCountClickUrl(ldpiJsonObject.optString(SmartAdServerAd.KEY_PORTRAIT_COUNT_CLICK_URL, null));
                    	mAd.setLandscapeClickUrl(ldpiJsonObject.optString(SmartAdServerAd.KEY_LANDSCAPE_CLICK_URL, null));
                    	mAd.setLandscapeCountClickUrl(ldpiJsonObject.optString(SmartAdServerAd.KEY_LANDSCAPE_COUNT_CLICK_URL, null));
                	}
                	
            		JSONObject densityJsonObject = null;
                	try
                	{
                		// densityDpi is read by reflection; if it cannot be read, density falls
                		// back to 160. Densities other than 160 and 240 select no override object,
                		// but the value is still used for scaling below.
                		Field field = DisplayMetrics.class.getField("densityDpi");
                		density = field.getInt(mDisplayMetrics);
                
            			switch (density)
            			{
            				case DisplayMetrics.DENSITY_MEDIUM:
            					densityJsonObject = androidJsonObject.optJSONObject("mdpi");
            					break;
            				case DisplayMetrics.DENSITY_HIGH:
            					densityJsonObject = androidJsonObject.optJSONObject("hdpi");
            					break;
            			}
            		}
            		catch (Exception e)
            		{
            			density = DisplayMetrics.DENSITY_DEFAULT;
            		}
                	
                	if (densityJsonObject != null)
            		{
            			String value = densityJsonObject.optString(SmartAdServerAd.KEY_CREATIVE_PORTRAIT_URL, null);
            			if (value != null && value.length() > 0)
            				mAd.setCreativePortraitUrl(value);
            			
            			value = densityJsonObject.optString(SmartAdServerAd.KEY_CREATIVE_LANDSCAPE_URL, null);
            			if (value != null && value.length() > 0)
            				mAd.setCreativeLandscapeUrl(value);
            		
                		value = densityJsonObject.optString(SmartAdServerAd.KEY_PORTRAIT_CLICK_URL, null);
            			if (value != null && value.length() > 0)
            				mAd.setPortraitClickUrl(value);
            			
            			value = densityJsonObject.optString(SmartAdServerAd.KEY_PORTRAIT_COUNT_CLICK_URL, null);
            			if (value != null && value.length() > 0)
                			mAd.setPortraitCountClickUrl(value);
            			
            			value = densityJsonObject.optString(SmartAdServerAd.KEY_LANDSCAPE_CLICK_URL, null);
            			if (value != null && value.length() > 0)
                			mAd.setLandscapeClickUrl(value);
            			
                		value = densityJsonObject.optString(SmartAdServerAd.KEY_LANDSCAPE_COUNT_CLICK_URL, null);
                		if (value != null && value.length() > 0)
                			mAd.setLandscapeCountClickUrl(value);
            		}
            	}
            	
        		// Only audio, video and HTML5 creatives get a height and a script.
        		if (mAd.getCreativeType() == SmartAdServerAd.SmartAdServerAdType.AUDIO.getValue()
        		 || mAd.getCreativeType() == SmartAdServerAd.SmartAdServerAdType.VIDEO.getValue()
        		 || mAd.getCreativeType() == SmartAdServerAd.SmartAdServerAdType.HTML5.getValue())
        		{
        			try {
        				int height = Integer.parseInt(jsonObject.optString(SmartAdServerAd.KEY_CREATIVE_HEIGHT, "0"));
        				// Server sizes are in 160-dpi units and are scaled to pixels; a height of
        				// 50 on a 240-dpi screen becomes 50 × 1.5 = 75. A non-integer height
        				// leaves the earlier value.
        				height = (int)(height*(density/160.0f));
        				mAd.setCreativeHeight(height);
                	} catch (NumberFormatException ex) {}
                	// optString without a default yields an empty string, not null, when the key
                	// is absent.
                	mAd.setCreativeScript(jsonObject.optString(SmartAdServerAd.KEY_CREATIVE_SCRIPT));
        		}
        		
            	try {
            		// Parse failures on numeric fields are swallowed, leaving whatever value the
            		// ad already had.
            		mAd.setDuration(Float.parseFloat(jsonObject.optString(SmartAdServerAd.KEY_DURATION, "0.0")));
            	} catch (NumberFormatException ex) {}
            	
            	mAd.setText(jsonObject.optString(SmartAdServerAd.KEY_TEXT));
            	
            	String color = jsonObject.optString(SmartAdServerAd.KEY_TEXT_COLOR, null);
            	if (color != null && color.length() > 0)
            	{
            		// A leading '#' is added when missing, since parseColor needs it; e.g. FF0000
            		// becomes #FF0000. A value parseColor rejects leaves the color unchanged.
            		if (!color.startsWith("#")) color = "#" + color;
            		try {
            			mAd.setTextColor(Color.parseColor(color));
            		} catch (IllegalArgumentException iae) {}
            	}
            	color = jsonObject.optString(SmartAdServerAd.KEY_BACKGROUND_COLOR, null);
            	if (color != null && color.length() > 0)
            	{
            		if (!color.startsWith("#")) color = "#" + color;
            		try {
            			mAd.setBackgroundColor(Color.parseColor(color));
            		} catch (IllegalArgumentException iae) {}
            	}
            	
            	// Each flag is true only for the exact, case-sensitive string Yes; a missing key
            	// or any other value gives false.
            	mAd.setExpandable(jsonObject.optString(SmartAdServerAd.KEY_EXPAND, "No").equals("Yes"));
            	mAd.setExpandableFromTop(jsonObject.optString(SmartAdServerAd.KEY_FROM_TOP, "No").equals("Yes"));
            	mAd.setExpanded(jsonObject.optString(SmartAdServerAd.KEY_EXPANDED, "No").equals("Yes"));
            	mAd.setSkip(jsonObject.optString(SmartAdServerAd.KEY_SKIP, "No").equals("Yes"));
            	
            	if (mAd.hasSkip())
            	{
            		// Skip rectangles are read only when skip is on. x and y are scaled to pixels,
            		// and width and height are scaled and added to them to give the right and
            		// bottom edges the Rect constructor takes: x=10, y=20, width=100, height=30 at
            		// 240 dpi gives Rect(15, 30, 165, 75).
            		JSONObject skipRectJsonObject = jsonObject.optJSONObject(SmartAdServerAd.KEY_SKIP_PORTRAIT);
                	if (skipRectJsonObject != null)
                	{
                		int x=0,y=0,width=0,height=0;
                		try {
                			x = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_X, "0"));
                			x = (int)(x*(density/160.0f));
            			} catch (NumberFormatException ex) {}
            			try
            			{
	                			y = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_Y, "0"));
	                			y = (int)(y*(density/160.0f));
	                	} catch (NumberFormatException ex) {}
            			try {
            				width = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_WIDTH, "0"));
            				// If x failed to parse it stays 0, so the right edge is just the
            				// scaled width.
            				width = x + (int)(width*(density/160.0f));
                    		} catch (NumberFormatException ex) {}
                		try {
                			height = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_HEIGHT, "0"));
                			height = y + (int)(height*(density/160.0f));
                		} catch (NumberFormatException ex) {}
                		mAd.setSkipPortraitRect(new Rect(x, y, width, height));
                	}
                	// Same parsing and scaling as the portrait rectangle.
                	skipRectJsonObject = jsonObject.optJSONObject(SmartAdServerAd.KEY_SKIP_LANDSCAPE);
                	if (skipRectJsonObject != null)
                	{
                		int x=0,y=0,width=0,height=0;
                		try {
                			x = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_X, "0"));
                			x = (int)(x*(density/160.0f));
            			} catch (NumberFormatException ex) {}
            			try
            			{
	                			y = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_Y, "0"));
	                			y = (int)(y*(density/160.0f));
	                	} catch (NumberFormatException ex) {}
            			try {
            				width = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_WIDTH, "0"));
            				width = x + (int)(width*(density/160.0f));
                    		} catch (NumberFormatException ex) {}
                		try {
                			height = Integer.parseInt(skipRectJsonObject.optString(SmartAdServerAd.KEY_SKIP_RECT_HEIGHT, "0"));
                			height = y + (int)(height*(density/160.0f));
                		} catch (NumberFormatException ex) {}
                		mAd.setSkipLandscapeRect(new Rect(x, y, width, height));
                	}
            	}
            	
            	try {
            		// The default is the string form of NONE; if that or the server's value is not
            		// an integer, the transition type is left unchanged.
            		mAd.setTransitionType(Integer.parseInt(jsonObject.optString(SmartAdServerAd.KEY_TRANSITION_TYPE, SmartAdServerAdView.SmartAdServerAdViewTransition.NONE.toString())));
            	} catch (NumberFormatException ex) {}
            	
            	// Reached only when every earlier step completed without an exception; runs on
            	// this worker thread.
            	mAd.onAdDownloadComplete();
			}
			catch (JSONException e) {e.printStackTrace();mAd.onAdDownloadFailed(mDefaultAd);}
			catch (UnsupportedEncodingException e) {e.printStackTrace();mAd.onAdDownloadFailed(mDefaultAd);} 
			catch (ClientProtocolException e) {e.printStackTrace();mAd.onAdDownloadFailed(mDefaultAd);} 
			catch (IOException e) {e.printStackTrace();mAd.onAdDownloadFailed(mDefaultAd);}
		}
	}
	
	/**
	 * Returns at once; the result arrives later through the ad's callbacks on a background thread.
	 * A null siteId uses the id given to setSiteId.
	 */
	public void downloadAd(SmartAdServerAd ad, String siteId, String pageId, String formatId, String master, String target, SmartAdServerAd defaultAd)
	{
		new DownloadAdThread(ad, siteId, pageId, formatId, master, target, defaultAd).start();
	}
	
	public void downloadAdImage(SmartAdServerAd ad, String url, boolean isPortrait)
	{
		// A null or empty URL fails at once on the caller's thread, without starting a thread.
		if (url == null || url.length() <= 0) ad.onAdImageDownloadFailed(isPortrait);
		else new DownloadAdImageThread(ad, url, isPortrait).start();
	}
	
	/**
	 * Starts one sender thread per stored URL; the threads remove their own URL on success under
	 * this same lock, so they wait until this loop has finished.
	 */
	private synchronized void sendPendingCountClickRequests()
	{
		int size = mPendingCountClickRequests.size();
		for (int i=0; i<size; i++)
		{
			new SendCountClickRequestThread(mPendingCountClickRequests.get(i)).start();
		}		
	}
	
	/**
	 * Rewrites the whole file from the list, one URL per line ending in a newline, as the
	 * constructor reads it; MODE_PRIVATE replaces any earlier contents. An empty list deletes the
	 * file instead of writing an empty one.
	 */
	private synchronized void storePendingCountClickRequests()
	{
		if (!mPendingCountClickRequests.isEmpty())
        {
			FileOutputStream fos = null;
	        OutputStreamWriter osw = null;
	        try
	        {
	        	fos = mContext.openFileOutput("pendingrequests.txt", Context.MODE_PRIVATE);
	        	osw = new OutputStreamWriter(fos);
	        	int size = mPendingCountClickRequests.size();
	        	for (int i=0; i<size; i++)
	        	{
	        		osw.write(mPendingCountClickRequests.get(i) + "\n");
	        	}
	        	osw.flush();
	        }
	        catch (Exception ex)
	        {}
	        finally
	        {
	        	try {
					fos.close();
					osw.close();
				} catch (Exception e) {}
	        }
        }
		else
			mContext.deleteFile("pendingrequests.txt");
	}
	
	/**
	 * The URL is added before its thread starts so that the thread's remove finds it; it reaches
	 * the file only when that thread finishes. Null or empty URLs are ignored.
	 */
	public synchronized void sendCountClickRequest(String url)
	{
		if (url != null && url.length() > 0)
		{
			mPendingCountClickRequests.add(url);
			new SendCountClickRequestThread(url).start();
		}
	}
	
	/**
	 * Takes effect for downloads whose DownloadAdThread is built after this call.
	 */
	public static void setSiteId(String siteId)
	{
		mSiteId = siteId;
	}
	
	/**
	 * May be null; each ad request made later reads the value current at the time.
	 */
	public static void setLocation(Location location)
	{
		mLocation = location;
	}
}
