/*
 * Base for dashboard screens, where subclasses decide whether the action bar is hidden and whether
 * a content ad is shown. onCreate also finds this class's position among the configured activity
 * class names. The options menu adds a share item; other selections go to OptionsMenuHandler and
 * then to the superclass.
 */
package com.galberia.yeyochily;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	private ImageView headerImage;
	/**
	 * Stays -1 when the action bar is hidden or no configured name matches.
	 */
	int activityIndex = -1;

	protected abstract boolean showsContentAd();

	protected abstract boolean shouldHideActionBar();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (shouldHideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (activityIndex == -1) {
			// Find this activity's position among the configured activities
			String[] activityArray = getActivityClassNames();
			int length = activityArray.length;
			int index = -1;
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			for (int i = 0; i < length; i++) {
				// Entries are package-relative: with package com.x, the entry FooActivity matches
				// the class com.x.FooActivity.
				if (className.equals(packagePrefix + activityArray[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}


		if (showsContentAd()) {
			LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdManager.showContentAd(this, adLayout);
		}
		// Called on every creation, whether or not a content ad is shown.
		AdManager.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added after inflation, so the share item always appears in the action bar next to the
		// inflated items.
		MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (headerImage != null) {
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Share is handled here first; anything else goes to OptionsMenuHandler and then to the
		// superclass.
		if (itemId == R.id.share) {
			handled = true;
			startActivity(ShareIntents.createShareIntent(this));
		}
		if (!handled) {
			if (OptionsMenuHandler.handleOptionsItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}
  		return handled;
	}
}
