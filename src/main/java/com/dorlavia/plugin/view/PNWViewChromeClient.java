/*
 * A WebChromeClient with only default behaviour; the activity argument is not kept.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.webkit.WebChromeClient;

public class PNWViewChromeClient extends WebChromeClient {
	public PNWViewChromeClient(Activity activity) {
	}
}
