package com.galberia.yeyochily;

/**
 * The launcher: the dashboard, with its action bar and no content ad.
 */
public class MainDashboardActivity extends DashboardActivity {
	/**
	 * Only these two hooks are overridden; all else comes from DashboardActivity.
	 */
	@Override
	protected boolean showsContentAd() {
		return false;
	}

	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}
}
