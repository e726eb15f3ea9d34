package com.galberia.yeyochily;

import android.app.Activity;
import android.view.MenuItem;

public final class OptionsMenuHandler {
	private OptionsMenuHandler() {
	}

	/**
	 * Handles the options items that every screen shares: Up finishes the activity. Returns false
	 * for any other item.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes back by finishing this activity, not by starting its parent.
			activity.finish();
			return true;
		}
		return false;
	}
}
