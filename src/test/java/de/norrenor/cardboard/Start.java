/*
 * Finds the app's launcher entries, picks one, and then runs a loop. Each pass builds the current
 * screen through its full start-up, lets three seconds of main looper time pass, and prints the
 * action bar and the visible view tree. It then moves on to the activity that screen started, but
 * only if the screen is finishing.
 */
package de.norrenor.cardboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here, as the launcher does: "mvn -B test -Dtest=Start",
 * or "-Dlauncher=StartPageActivity" for that launcher entry. It serves the model server stand-in,
 * starts the launcher activity, follows what each screen starts while it closes, and prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        ModelServer.start();
        // the launcher entry whose activity -Dlauncher names, else the first
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The first entry is always taken. A later entry replaces it only if its class name
            // ends with "." plus the launcher property, so the last match wins. Without -Dlauncher
            // the suffix is ".null", and the first entry usually stays.
            if (intent == null || entry.activityInfo.name.endsWith("." + System.getProperty("launcher"))) {
                intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Advancing the main looper's clock runs delayed posts due within three seconds,
            // before the screen is printed and before isFinishing is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("== " + screen.getSimpleName());
            ActionBar bar = activity.getActionBar();
            if (bar != null && bar.isShowing()) {
                System.out.println("action bar: " + bar.getTitle());
                for (int i = 0; i < bar.getTabCount(); i++) {
                    System.out.println("tab: " + bar.getTabAt(i).getText());
                }
            }
            print(activity.getWindow().getDecorView());
            // The loop ends when a screen stays open, or when a finishing screen started nothing
            // and null comes back.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
    }

    private static void print(View view) {
        // A hidden or gone view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with text print that text and other leaf views print their class name. View
        // groups print nothing of their own and only recurse into their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
