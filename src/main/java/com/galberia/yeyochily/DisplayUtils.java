package com.galberia.yeyochily;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * True for large and extra large screens.
	 */
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits; sizes are ordered, so extra large also passes.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width, in pixels, that the dashboard's grid columns share on a large screen.
	 */
	public static int getPreferredGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}
