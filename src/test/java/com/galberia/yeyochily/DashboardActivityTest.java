/*
 * Checks the dashboard activities under Robolectric: the launcher grid entry that opens the audio
 * player, the share and up menu actions, how a dashboard finds its own index among the configured
 * activities, and how ColumnGridLayoutManager recomputes its span count after layout.
 * ConfiguredDashboard overrides the dashboard hooks so that it appears in its own activity list
 * and hides or shows its action bar according to a static flag that each test sets before building
 * it.
 */
package com.galberia.yeyochily;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /** A dashboard that is itself among the configured activities. */
    public static class ConfiguredDashboard extends DashboardActivity {
        /**
         * Static because Robolectric creates the activity instance itself; each test sets it
         * before buildActivity.
         */
        static boolean hideActionBar;

        @Override
        protected boolean showsContentAd() {
            return true;
        }

        @Override
        protected boolean shouldHideActionBar() {
            return hideActionBar;
        }

        @Override
        String[] getActivityClassNames() {
            // The single entry names this nested class, so a shown dashboard should find itself at
            // index 0.
            return new String[] { "DashboardActivityTest$ConfiguredDashboard" };
        }
    }

    @Test
    public void launcherShowsTheEntryThatOpensThePlayer() {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        assertTrue(dashboard.getSupportActionBar().isShowing());
        // -1 means the launcher is not one of its own configured entries.
        assertEquals(-1, dashboard.activityIndex);
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recyclerView);
        TextView entry = (TextView) grid.getChildAt(0);
        assertEquals("Audio player", entry.getText().toString());
        // Robolectric records the started intent instead of launching it, so the test reads the
        // next started activity.
        entry.performClick();
        assertEquals(Audioplayer_Activity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareStartsAChooserAndUpFinishes() {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        assertTrue(dashboard.onOptionsItemSelected(share));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listen with Yeyochily", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing leaves the dashboard open; only the up item, android.R.id.home, finishes it.
        assertFalse(dashboard.isFinishing());

        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void dashboardFindsItselfAmongTheConfiguredActivitiesUnlessItsBarIsHidden() {
        // The same listed class gets index 0 with its bar shown but -1 with it hidden, so hiding
        // the bar removes the self match.
        ConfiguredDashboard.hideActionBar = false;
        ConfiguredDashboard shown = Robolectric.buildActivity(ConfiguredDashboard.class).setup().get();
        assertEquals(0, shown.activityIndex);

        ConfiguredDashboard.hideActionBar = true;
        ConfiguredDashboard hidden = Robolectric.buildActivity(ConfiguredDashboard.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        assertEquals(-1, hidden.activityIndex);
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void spanCountOnALargeScreenFollowsThePreferredGridWidthOnceLaidOut() {
        // 2 is the requested column count that the manager starts from.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        recyclerView.setLayoutManager(manager);
        // Set by hand because the test attaches no window, and the manager reads the view's width
        // through this reference.
        manager.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Before layout the view has no width, so the requested count comes back unchanged.
        assertEquals(2, manager.computeSpanCount(2));
        // 400dp shared by 2 columns makes 200 a column: 1200 wide takes 6
        recyclerView.layout(0, 0, 1200, 600);
        // Dispatching the global layout event is what makes the manager recompute; at mdpi one
        // pixel is one dp.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, manager.getSpanCount());
        // Attached again, it still starts from the 2 columns asked for
        manager.onAttachedToWindow(recyclerView);
        assertEquals(6, manager.getSpanCount());
    }
}
