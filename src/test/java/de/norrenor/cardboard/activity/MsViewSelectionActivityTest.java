/*
 * Starts MsViewSelectionActivity with two folder names and position 1, then checks both ways into
 * the viewer: cardboard VR after a countdown and normal mono view at once. assertViewer confirms
 * that the names and position are passed on to MsCardboardActivity together with the chosen mode.
 * Other tests check that back during the countdown starts nothing and that large screens get the
 * VR button disabled with a warning shown.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.gl.MsCardboardActivity;
import de.norrenor.cardboard.utils.ActionSafe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MsViewSelectionActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Passed in under ms_selected_paths_2 and expected back on the viewer intent under
     * ms_selected_paths.
     */
    private final String[] paths = {"gear", "LogoFlowTracer"};

    /**
     * Builds the activity through setup with the extras a tap in the model list sends.
     */
    private MsViewSelectionActivity start() {
        Intent intent = new Intent(context, MsViewSelectionActivity.class)
                .putExtra(context.getString(R.string.ms_selected_paths_2), paths)
                .putExtra(context.getString(R.string.ms_selected_position), 1);
        return Robolectric.buildActivity(MsViewSelectionActivity.class, intent).setup().get();
    }

    /**
     * Each default is the opposite of the expected value, -1 for the position and !vr for the
     * mode, so a missing extra fails instead of passing by accident.
     */
    private void assertViewer(Intent intent, boolean vr) {
        assertEquals(MsCardboardActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(paths, intent.getStringArrayExtra(context.getString(R.string.ms_selected_paths)));
        assertEquals(1, intent.getIntExtra(context.getString(R.string.ms_selected_position), -1));
        assertEquals(vr, intent.getBooleanExtra(context.getString(R.string.ms_bool_isvrmode), !vr));
    }

    @Test
    public void vrCountsDownSixSecondsThenOpensCardboardMode() {
        MsViewSelectionActivity activity = start();
        Intent controls = shadowOf(activity).getNextStartedActivity();
        // The first start launches the controls instructions.
        assertEquals(R.drawable.controls, controls.getIntExtra(context.getString(R.string.ms_set_instr), 0));

        activity.findViewById(R.id.msViewSelectionButtonYes).performClick();
        // Choosing VR hides the normal-view button for the countdown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.msViewSelectionButtonNo).getVisibility());
        // After 2 s nothing has started and the countdown text shows; after 5 s more, 7 s in all,
        // the viewer has been launched, so the countdown ends between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((TextView) activity.findViewById(R.id.msViewSelectionTime)).getText().toString().startsWith("remaining: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertViewer(shadowOf(activity).getNextStartedActivity(), true);
        // The chosen mode is saved in ActionSafe.lastDisplayMode, which other screens read for
        // their shortcut start.
        assertEquals(ActionSafe.DisplayMode.VRcardboard, ActionSafe.lastDisplayMode);
        assertTrue(activity.isFinishing());

        // the controls instructions show on the first use only
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void backDuringTheCountdownStartsNothing() {
        MsViewSelectionActivity activity = start();
        // Discards the controls instructions intent so that the final null check concerns only the
        // viewer.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.msViewSelectionButtonYes).performClick();
        activity.onBackPressed();
        // Idles past the 7 s after which the VR test saw the viewer started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void normalViewOpensMonoModeAtOnce() {
        MsViewSelectionActivity activity = start();
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.msViewSelectionButtonNo).performClick();
        // The normal button starts the viewer immediately, without idling the looper.
        assertViewer(shadowOf(activity).getNextStartedActivity(), false);
        assertEquals(ActionSafe.DisplayMode.VRnormal, ActionSafe.lastDisplayMode);
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletsGetNoVrButWarning() {
        MsViewSelectionActivity activity = start();
        assertFalse(activity.findViewById(R.id.msViewSelectionButtonYes).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewWarning).getVisibility());
    }
}
