/*
 * Checks the app's entry point end to end. Exactly one launcher activity must resolve in the
 * package, and it must be the first class in R.array.activity_000_classes. That activity is then
 * created, its list of screens is checked, and a click on one row must start the matching screen.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherIntentOpensHomeWhichListsAndStartsTheScreens() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.obvavik.sayyedmetwali");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        String home = found.get(0).activityInfo.name;
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes)[0], home);

        // setup() runs the activity through create, start and resume, so the list adapter is
        // filled before it is read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(home).asSubclass(Activity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(activity.getTitle() + " | " + list.getAdapter().getItem(i));
        }
        // 4 - 1 is the fourth row, at zero-based index 3.
        assertEquals(activity.getString(R.string.Audio605681_activity_title), list.getAdapter().getItem(4 - 1));

        // Clicks position 1, the second row, with no view; the shadow records the resulting
        // startActivity instead of launching it.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obvavik.sayyedmetwali.Audio604963", started.getComponent().getClassName());
    }
}
