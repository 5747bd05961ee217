/*
 * Tests ModelListFrag inside MainMsActivity: which models it lists and in what order, thumbnails
 * and recycled rows, the first-start instructions, moving models in from the external cardboard
 * folder, tapping, deleting, the magnet and shake triggers, and the menu. Every test gets a gear
 * folder from setUp. start(firstStart) writes the instructions preference, builds the activity,
 * drains the looper and waits for the list to hold something, keeping the activity and list in
 * fields so item() and adapter() read the latest screen. Tests that add folders wait again for
 * their own count, because the first item can show before the scan ends.
 */
package de.norrenor.cardboard.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.norrenor.cardboard.ModelFolders;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.activity.InstructionActivity;
import de.norrenor.cardboard.activity.MainMsActivity;
import de.norrenor.cardboard.activity.MsViewSelectionActivity;
import de.norrenor.cardboard.data.ModelInfo;
import de.norrenor.cardboard.gl.MsCardboardActivity;
import de.norrenor.cardboard.utils.FileDirHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelListFragTest {

    private Context context;
    private File simulations;
    /**
     * Replaced by each start, so after a second start these refer to the new activity and its
     * list.
     */
    private MainMsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        simulations = FileDirHelper.getDirSimulations(context);
        // Written before each test, so every list holds at least this folder model and the
        // built-in logo.
        ModelFolders.write(simulations, "gear", "Gear", 2);
    }

    /**
     * The preference is written before the activity is built, since the fragment reads it when it
     * starts.
     */
    private ModelListFrag start(boolean firstStart) {
        context.getSharedPreferences("SHOW_SELECT_INFO_NAME", 0).edit().putBoolean("SHOW_SELECT_INFO_KEY", firstStart).commit();
        activity = Robolectric.buildActivity(MainMsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ModelListFrag frag = (ModelListFrag) adapter().mFragmentAtPos0;
        list = (ListView) frag.getView().findViewById(R.id.listview);
        // Waits only for the first item; a test that expects more items waits for its own count.
        Waiting.until(() -> list.getAdapter().getCount() > 0);
        return frag;
    }

    private MainMsActivity.AppSectionsPagerAdapter adapter() {
        return (MainMsActivity.AppSectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    private ModelInfo item(int position) {
        return (ModelInfo) list.getAdapter().getItem(position);
    }

    @Test
    public void listsFolderModelsThenTheLogoAndShowsInstructionsOnFirstStartOnly() {
        start(true);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Gear", item(0).getName());
        // A folder model's path is the absolute simulations path, the separator and the folder
        // name.
        assertEquals(simulations.getAbsolutePath() + File.separator + "gear", item(0).getDirPath());
        assertEquals(context.getString(R.string.model_magmalogo), item(1).getName());
        // The built-in logo is listed last and cannot be deleted.
        assertFalse(item(1).isDeleteable());
        // a recycled row of a model without a picture shows no other model's picture
        View row = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, row, list);
        assertNotSame(item(1).getImg(), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.modelImageview)).getDrawable()).getBitmap());
        Intent instr = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), instr.getComponent().getClassName());
        assertEquals(R.drawable.selectinstr, instr.getIntExtra(context.getString(R.string.ms_set_instr), 0));
        // Showing the instructions once flips the preference to false, so the second start below
        // launches nothing.
        assertFalse(context.getSharedPreferences("SHOW_SELECT_INFO_NAME", 0).getBoolean("SHOW_SELECT_INFO_KEY", true));

        start(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void folderListingTheJsonBeforeImgStillShowsItsThumbnail() throws Exception {
        File valve = ModelFolders.write(simulations, "valve", "Valve", 1);
        new File(valve, "img").mkdir();
        // Copies a room drawable in as the valve model's thumbnail under img.
        Files.copy(Paths.get("src/main/res/drawable/room0.png"), Paths.get(valve.getPath(), "img", "valve.png"));
        // the file system's order: renamed until it lists the .json first
        for (int n = 0; n < 50 && valve.list()[0].equals("img"); n++) {
            new File(valve, valve.list()[1]).renameTo(new File(valve, "valve" + n + ".json"));
        }
        assertTrue(valve.list()[0].endsWith(".json"));
        start(false);
        Waiting.until(() -> list.getAdapter().getCount() == 3);
        // Three models; the valve's position depends on listing order, so it is picked by name.
        assertNotNull((item(0).getName().equals("Valve") ? item(0) : item(1)).getImg());
    }

    @Test
    public void leavingTheScreenBeforeTheModelScanEndsIsNoCrash() throws Exception {
        // a .json that holds its reader until it is written: the scan waits while the screen closes
        File json = new File(simulations, "slow/slow.json");
        json.getParentFile().mkdirs();
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it, so
        // the scan stays stuck on this .json until the test writes.
        new ProcessBuilder("mkfifo", json.getPath()).start().waitFor();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Background threads that throw end up here instead of failing silently; the old handler
        // is put back before asserting.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        context.getSharedPreferences("SHOW_SELECT_INFO_NAME", 0).edit().putBoolean("SHOW_SELECT_INFO_KEY", false).commit();
        ActivityController<MainMsActivity> controller = Robolectric.buildActivity(MainMsActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = adapter().mFragmentAtPos0.getView().findViewById(R.id.listview);
        // The activity is destroyed while the scan is still blocked on the pipe.
        controller.pause().stop().destroy();
        // Writing "[]" releases the blocked reader, so the scan finishes after its screen is gone.
        Files.write(json.toPath(), "[]".getBytes());
        // Stops waiting as soon as the list fills or any crash is recorded.
        Waiting.until(() -> list.getAdapter().getCount() > 0 || !crashes.isEmpty());
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void copiesModelsFromTheExternalCardboardFolder() throws Exception {
        File external = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.folder_cardboard));
        File pour = ModelFolders.write(external, "pour", "Pour", 1);
        start(false);
        Waiting.until(() -> list.getAdapter().getCount() == 3);
        // The model is copied into the simulations directory and removed from the external folder.
        assertTrue(new File(simulations, "pour/pour.json").isFile());
        assertFalse(pour.exists());
    }

    @Test
    public void tapOpensTheViewSelectionWithAllFolderNames() {
        start(false);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsViewSelectionActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[] {"gear", "LogoFlowTracer"},
                intent.getStringArrayExtra(context.getString(R.string.ms_selected_paths_2)));
        assertEquals(0, intent.getIntExtra(context.getString(R.string.ms_selected_position), -1));
    }

    @Test
    public void longPressStartsDeleteModeAndDeleteRemovesTheFolder() throws Exception {
        ModelFolders.write(simulations, "gearbox", "Gearbox", 3);
        ModelListFrag frag = start(false);
        // Gear, gearbox and the logo make three items, with the logo last at index 2.
        Waiting.until(() -> list.getAdapter().getCount() == 3);
        int logo = 2;
        // the built-in model can't be picked for delete
        list.getOnItemLongClickListener().onItemLongClick(list, null, logo, 0);
        // A long press on the logo starts no action mode.
        assertNull(ReflectionHelpers.getField(frag, "mActionMode"));

        // The two folder models may be listed in either order, so gear's row is found by its
        // folder name.
        int gear = item(0).getFolderName().equals("gear") ? 0 : 1;
        list.getOnItemLongClickListener().onItemLongClick(list, null, gear, 0);
        ActionMode mode = ReflectionHelpers.getField(frag, "mActionMode");
        // The action mode's title counts the selected models.
        assertEquals("1 selected to delete", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.context_menu_delete, 0);

        assertFalse(new File(simulations, "gear").exists());
        // a folder whose name only contains the deleted one stays
        assertTrue(new File(simulations, "gearbox").exists());
        assertEquals(2, list.getAdapter().getCount());
        // Deleting ends the action mode and clears the field.
        assertNull(ReflectionHelpers.getField(frag, "mActionMode"));
    }

    @Test
    public void magnetPullAndDoubleShakeStartTheViewer() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ModelListFrag frag = start(false);

        // The cardboard trigger starts the viewer with all folder names, without the view
        // selection screen.
        frag.onCardboardTrigger();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsCardboardActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[] {"gear", "LogoFlowTracer"},
                intent.getStringArrayExtra(context.getString(R.string.ms_selected_paths)));

        // A strong jolt of 40 on the x axis, sent twice below with timestamps 0.7 s apart.
        float[] jolt = {40f, 0f, 0f};
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, jolt).setTimestamp(1_000_000_000L).build(), accelerometer);
        // One jolt alone starts nothing here, unlike ModelListActivity, where a single event at
        // the same 1 s timestamp was enough.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, jolt).setTimestamp(1_700_000_000L).build(), accelerometer);
        // The second jolt at 1.7 s completes the double shake and starts the viewer.
        assertEquals(MsCardboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensInstructionsAndTheDownloadPage() {
        ModelListFrag frag = start(false);
        // Calls the fragment's handler directly instead of going through the activity's menu.
        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_instr));
        assertEquals(InstructionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        frag.onOptionsItemSelected(new RoboMenuItem(R.id.action_model_select_get));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the download page has replaced the model list in slot 0.
        assertTrue(adapter().mFragmentAtPos0 instanceof ModelDownloadFrag);
    }
}
