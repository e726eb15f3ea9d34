package com.galberia.yeyochily;

import android.content.Context;
import android.content.Intent;

public final class ShareIntents {
	private ShareIntents() {
	}

	/**
	 * A chooser for sharing the app's share text as plain text.
	 */
	public static Intent createShareIntent(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
		// Titled with the share menu label; the user picks the receiving app.
		return Intent.createChooser(send, context.getString(R.string.options_menu_share));
	}
}
