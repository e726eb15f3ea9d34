package com.galberia.yeyochily;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad network here, so no ad is ever shown and the
 * content ad slot stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void showContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void onActivityCreated() {
	}
}
