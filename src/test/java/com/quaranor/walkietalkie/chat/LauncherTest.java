/*
 * Resolves the app's launcher entry, checks that it names HomeActivity, starts that activity
 * through the full setup lifecycle and prints its visible view tree as an indented outline. The
 * test fails unless the add-new-device label appears somewhere in that outline.
 */
package com.quaranor.walkietalkie.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, and prints what its first screen shows: the README's start
 * command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void theLauncherStartsHomeAndItsScreenShows() throws Exception {
        TestSupport.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(HomeActivity.class.getName(), launcher.activityInfo.name);

        // Builds the class named by the resolved entry rather than HomeActivity directly, so the
        // printed screen is whatever the manifest launches.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), "", screen);
        System.out.println(activity.getClass().getSimpleName() + " shows:\n" + screen);
        assertTrue(screen.toString().contains(activity.getString(R.string.lbl_add_new_device)));
    }

    private static void print(View view, String indent, StringBuilder out) {
        // Returning here also skips the whole subtree of a hidden view, so its children never
        // print.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only ids whose top byte is 0x7f, the app's own resource package, get an entry name;
        // framework ids print without one.
        String name = view.getResources() != null && view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A line is written for every TextView and every named view; an app TextView named title
        // showing Hi prints as TextView #title "Hi". Each level of children is indented two spaces
        // deeper.
        if (view instanceof TextView || !name.isEmpty())
            out.append(indent).append(view.getClass().getSimpleName()).append(name.isEmpty() ? "" : " #" + name)
                    .append(view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "").append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
}
