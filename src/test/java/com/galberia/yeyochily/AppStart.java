package com.galberia.yeyochily;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as its launcher does, under Robolectric, and prints what its first screen
 * shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // A launcher intent is only unambiguous with exactly one match; with none or several there
        // is nothing definite to start, so the run stops here.
        assertEquals(1, found.size());
        Class<? extends Activity> activityClass =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume, so its layout and action
        // bar exist before anything is printed.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("Started " + activityClass.getName());
        // The cast throws ClassCastException for a launcher activity that is not an
        // AppCompatActivity.
        android.support.v7.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("Action bar: " + (bar != null && bar.isShowing() ? activity.getTitle() : "hidden"));
        // The content frame holds only the activity's own layout, so the dump leaves out the
        // window decor and the action bar.
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * Prints the tree depth first, each level indented two spaces more than its parent.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
