/*
 * Shows a full-screen, transparent dialog holding a WebView that posts a signed form body to the
 * help desk or forum bridge endpoints, or loads a plain URL for the Apple ID flow. The constructor
 * builds the window and content first, which also computes the view size, and only then configures
 * the WebView and its clients, so that step can read the inflated views and computed size. Every
 * open method shares one body builder that adds app, user, device and signature fields, then
 * appends page-specific fields. The close button and the page client both end the flow by
 * dismissing this same dialog.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PNWView extends Dialog {
	Activity activity;
	View view;
	WebView webView;
	/**
	 * Always this instance, kept so the anonymous listener and PNWViewClient can dismiss it.
	 */
	Dialog dialog;
	int screenWidth;
	int screenHeight;
	/**
	 * Set in setContentView during setLayout, then read by setWebSettings to size the WebView
	 * frame; both stay 0 if that order is swapped.
	 */
	int viewWidth;
	int viewHeight;
	View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	};
	
	public PNWView(Activity activity){
		super(activity);
		dialog = this;
		this.activity = activity;
		// setLayout must run first: it sets the content view and computes viewWidth/viewHeight,
		// both of which setWebSettings relies on.
		this.setLayout();
		this.setWebSettings();
		
		// findViewById finds the button only because content was set in setLayout above.
		this.findViewById(R.id.dorlavia_webview_btn_close).setOnClickListener(closeClickListener);
	}
	
	/**
	 * Builds the signed "support" body and appends each extra entry as two fields, a key listing
	 * and a prefixed value; for example {"lv":"3"} adds "&ext_keys[]=lv&ext_lv=3". A null map
	 * sends only the base fields.
	 */
	public void openHelpDesk(HashMap<String, String> extDictionary) {		
		StringBuilder postData = new StringBuilder(getPageQueryString("support"));
		
		if(extDictionary != null) {
			Set<String> keys = extDictionary.keySet();
			Iterator<String> iter = keys.iterator();
			String param;

			while(iter.hasNext()) {
				param = iter.next();
				try {
					postData.append(String.format("&ext_keys[]=%s", URLEncoder.encode(param, "UTF-8")));
					postData.append(String.format("&ext_%s=%s", URLEncoder.encode(param, "UTF-8"), URLEncoder.encode(extDictionary.get(param), "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// The body is all ASCII after URL-encoding, so the default charset of getBytes does not
		// alter it.
		webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://help.dorlavia.com", Plugin.getAppID()), postData.toString().getBytes());
	}
	
	public void openForum() {
		webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.dorlavia.com", Plugin.getAppID()), getPageQueryString("forum").getBytes());
	}
	
	public void openForumView(String url) {
		StringBuilder postData = new StringBuilder(getPageQueryString("forum_view"));
		
		try {
			postData.append(String.format("&url=%s", URLEncoder.encode(url, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.dorlavia.com", Plugin.getAppID()), postData.toString().getBytes());
	}
	
	public void openBanner() {
		webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.dorlavia.com", Plugin.getAppID()), getPageQueryString("home").getBytes());
	}
	
	/**
	 * Plain GET with no signed body; PNWViewClient watches for the "/apple/done" page this flow
	 * ends on.
	 */
	public void openAppleID(String url) {
		webView.loadUrl(url);
	}
	
	/**
	 * Returns a form-encoded body: app, user and device fields, a timestamp, a hash of app ID,
	 * service key, user ID and that same timestamp keyed with the secret key, and the requested
	 * page as "service". If encoding fails partway, the part built so far is returned.
	 */
	String getPageQueryString(String page) {
		TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String timestamp = Utils.currentTimeStamp();
		String hash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp), Plugin.getSecretKey());
		StringBuilder postData = new StringBuilder();
		
		try {
			postData.append(String.format("id=%s", URLEncoder.encode(Plugin.getAppID(), "UTF-8")));
			postData.append(String.format("&uuid=%s", URLEncoder.encode(Plugin.getUniquUserID(), "UTF-8")));
			postData.append(String.format("&nickname=%s", URLEncoder.encode(Plugin.getUserName(), "UTF-8")));
			postData.append(String.format("&language=%s", URLEncoder.encode(Plugin.getLanguage(), "UTF-8")));
			postData.append(String.format("&ts=%s", URLEncoder.encode(timestamp, "UTF-8")));
			postData.append(String.format("&hash=%s", URLEncoder.encode(hash, "UTF-8")));
			postData.append(String.format("&version=%s", URLEncoder.encode(String.valueOf(Plugin.getAppVersion()), "UTF-8")));
			postData.append(String.format("&platform=%s", URLEncoder.encode("AOS", "UTF-8")));
			postData.append(String.format("&device_country=%s", URLEncoder.encode(manager.getNetworkCountryIso(), "UTF-8")));
			postData.append(String.format("&device_brand=%s", URLEncoder.encode(android.os.Build.BRAND, "UTF-8")));
			postData.append(String.format("&device_model=%s", URLEncoder.encode(android.os.Build.MODEL, "UTF-8")));
			postData.append(String.format("&device_version=%s", URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8")));
			postData.append(String.format("&device_version_sdk=%s", URLEncoder.encode(String.valueOf(android.os.Build.VERSION.SDK_INT), "UTF-8")));
			postData.append(String.format("&service=%s", URLEncoder.encode(page, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return postData.toString();
	}
	
	/**
	 * Inflates the layout into a transparent full-size LinearLayout, makes the window untitled,
	 * transparent and full screen, and mirrors the activity's system UI state.
	 */
	void setLayout() {
		LinearLayout linearLayout = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout and returns that root, so view is the
		// LinearLayout itself.
		view = inflater.inflate(R.layout.dorlavia_webview, linearLayout);
		
		linearLayout.setLayoutParams(linearParams);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		
		Window window = this.getWindow();
		
		// Window features must be requested before any content is set, which is why this runs
		// before setContentView below.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the dialog window go on to the windows behind it.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The window stays untouchable while the activity's system UI flags are copied, and is
		// made touchable again right after.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		// Copy the activity's system UI visibility to the dialog window
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getWindowSystemUiVisibility());
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		this.setContentView();
	}
	
	void setWebSettings() {
		ProgressBar mProgressBar = this.findViewById(R.id.dorlavia_webview_progressbar);		
		mProgressBar.setVisibility(View.VISIBLE);
		
		FrameLayout frame = this.findViewById(R.id.dorlavia_webview_frame);
		
		// Uses the size computed earlier in setContentView.
		frame.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
		
		webView = this.findViewById(R.id.dorlavia_webview);
		// The client hides the progress bar when a page finishes and dismisses this dialog on the
		// Apple ID and callback pages.
		webView.setWebViewClient(new PNWViewClient(dialog, mProgressBar));
		webView.setWebChromeClient(new PNWViewChromeClient(activity));
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		
		WebSettings webSettings = webView.getSettings();		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Every load goes to the network, never the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setTextZoom(100);
	}
	
	/**
	 * Sizes the content at a 2:1 ratio in landscape or 90% by 80% of the screen in portrait,
	 * centres it with 50 dp extra vertical room, and sets it as the dialog content.
	 */
	void setContentView() {	
		
		double rate = 0.9;
		Point point = Utils.screenSize(activity);
		
		if(point.x > point.y) {		
			// In landscape, shrink the 2:1 view until its height fits the screen
			do {
				viewWidth = (int) Math.ceil((point.x * rate));
				// viewWidth / 2 is integer division, so the ceil has nothing to round.
				viewHeight = (int) Math.ceil(viewWidth / 2);
				rate -= 0.1;
			}while(viewHeight >= point.y);
		} else {
			rate = 0.9;
			viewWidth = (int) Math.ceil((point.x * rate));
			// For example 1080x1920 gives 972x1536.
			viewHeight = (int) Math.ceil(point.y * 0.8);
		}
		
		// With 1080 wide and 972 wide content, x is (1080 - 972) / 2 = 54.
		view.setX((int) Math.ceil((point.x - viewWidth) / 2));
		view.setY((int) Math.ceil((point.y - (viewHeight + Utils.dpToPixel(activity, 50))) / 2));
		
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
