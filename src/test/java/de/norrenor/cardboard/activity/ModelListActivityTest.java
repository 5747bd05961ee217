/*
 * Checks ModelListActivity end to end in one test: with a third model folder written to the
 * simulations directory and an accelerometer registered, it lists the models, starts the viewer on
 * a shake, deletes a model through the contextual action mode and routes its menu items. The steps
 * share one activity and one list, so the shake sees all three models and the deletion count
 * starts from three.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ActionMode;
import android.view.Window;
import android.widget.ListView;

import de.norrenor.cardboard.ModelFolders;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.data.ModelInfo;
import de.norrenor.cardboard.gl.MsCardboardActivity;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModelListActivityTest {

    @Test
    public void listsBothBuiltInModelsDeletesAndStartsTheViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File simulations = FileDirHelper.getDirSimulations(context);
        // Written before the activity is built, so the model scan at setup finds it.
        ModelFolders.write(simulations, "gear", "Gear", 3);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow sensor manager before setup, so the activity
        // finds a sensor when it registers for shakes.
        shadowOf(sensors).addSensor(accelerometer);

        ModelListActivity activity = Robolectric.buildActivity(ModelListActivity.class).setup().get();
        // The first start opens InstructionActivity, popped here so later getNextStartedActivity
        // calls see only what the test triggers.
        assertEquals(InstructionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Three items: the written folder model, then the two built-in models in the order
        // asserted below.
        Waiting.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("Gear", ((ModelInfo) list.getAdapter().getItem(0)).getName());
        assertEquals(context.getString(R.string.model_elefants), ((ModelInfo) list.getAdapter().getItem(1)).getName());
        assertEquals(context.getString(R.string.model_magmalogo), ((ModelInfo) list.getAdapter().getItem(2)).getName());

        // one shake starts the viewer at once, in the last display mode
        ActionSafe.lastDisplayMode = ActionSafe.DisplayMode.VRnormal;
        // One event with 40 on the x axis at the 1 s timestamp is enough here to start the viewer.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 0f}).setTimestamp(1_000_000_000L).build(), accelerometer);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsCardboardActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the folder names of all listed models, in list order, not only one
        // model.
        assertArrayEquals(new String[] {"gear", "ElefantsPalmTemperature", "LogoFlowTracer"},
                viewer.getStringArrayExtra(context.getString(R.string.ms_selected_paths)));
        // The default true makes a missing extra fail; VRnormal as the last mode must send false.
        assertFalse(viewer.getBooleanExtra(context.getString(R.string.ms_bool_isvrmode), true));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The action mode is read from the activity's private field mActionMode by reflection,
        // since the test has no other handle on it.
        ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.context_menu_delete, 0);
        assertFalse(new File(simulations, "gear").exists());
        // Deleting removes the folder on disk and drops the list from three to two items.
        assertEquals(2, list.getAdapter().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_model_select_get));
        assertEquals(ModelDownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_instr));
        Intent instr = shadowOf(activity).getNextStartedActivity();
        // The instructions menu item passes the select instructions drawable, unlike the download
        // page's drawable.
        assertEquals(R.drawable.selectinstr, instr.getIntExtra(context.getString(R.string.ms_set_instr), 0));
        // the up arrow is taken by Android's up navigation, back to the start page
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(StartPageActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }
}
