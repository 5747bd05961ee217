/*
 * Starts InstructionActivity with a drawable id under the extra key named by
 * R.string.ms_set_instr. It checks that the TouchImageView shows a bitmap decoded from that
 * resource. It then checks that OK finishes the activity, and that destroying it recycles the
 * bitmap and removes its ActionSafe.bitmapCache entry.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import de.norrenor.cardboard.R;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    @Test
    public void showsTheGivenDrawableAndOkClosesAndRecyclesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionActivity.class);
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.ms_set_instr), R.drawable.selectinstr);
        ActivityController<InstructionActivity> controller = Robolectric.buildActivity(InstructionActivity.class, intent).setup();
        InstructionActivity activity = controller.get();
        TouchImageView image = activity.findViewById(R.id.imageviewInstruction);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Robolectric's bitmap shadow records the resource a bitmap was decoded from, so this
        // shows the extra chose the image.
        assertEquals(R.drawable.selectinstr, shadowOf(shown).getCreatedFromResId());

        activity.findViewById(R.id.instrButtonOk).performClick();
        assertTrue(activity.isFinishing());
        // finish alone does not run the later lifecycle here, so the controller drives pause, stop
        // and destroy before the bitmap and cache checks.
        controller.pause().stop().destroy();
        assertTrue(shown.isRecycled());
        assertNull(ActionSafe.bitmapCache.get(R.drawable.selectinstr));
    }
}
