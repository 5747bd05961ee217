/*
 * Robolectric tests of MsCardboardActivity with GlRecorder in place of GLES20, so each frame's
 * draw calls can be read back. start builds the activity from an intent that names the model
 * folders, the first position and the VR flag, declares a GL ES 2.0 device, and calls the
 * CardboardView's surface callbacks directly. frame draws one frame and runs the main looper, and
 * loaded and play both depend on it. The helpers write model folders as files of raw big-endian
 * floats and ints, with red set to step / 100, so a draw's colours tell which step it shows.
 */
package de.norrenor.cardboard.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardView;

import de.norrenor.cardboard.ModelFolders;
import de.norrenor.cardboard.R;
import de.norrenor.cardboard.Touches;
import de.norrenor.cardboard.Waiting;
import de.norrenor.cardboard.utils.ActionSafe;
import de.norrenor.cardboard.utils.FileDirHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class MsCardboardActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MsCardboardActivity> controller;
    private MsCardboardActivity activity;
    private CardboardView view;
    /**
     * The down time of the current gesture, set by touch on ACTION_DOWN and sent with every later
     * event of that gesture.
     */
    private long downTime;

    @After
    public void tearDown() {
        // ActionSafe.SAVE_GL_ERROR is static and outlives each activity; setting it back to 0
        // after every test keeps a value left by one test out of the next.
        ActionSafe.SAVE_GL_ERROR = 0;
    }

    private void start(boolean vr, String... paths) {
        Intent intent = new Intent(context, MsCardboardActivity.class)
                .putExtra(context.getString(R.string.ms_selected_paths), paths)
                .putExtra(context.getString(R.string.ms_selected_position), 0)
                .putExtra(context.getString(R.string.ms_bool_isvrmode), vr);
        // Cleared before the build, so draws from an earlier start in the same test are not
        // counted for this one.
        GlRecorder.draws.clear();
        controller = Robolectric.buildActivity(MsCardboardActivity.class, intent);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 means GL ES 2.0.
        // It is set before setup, which is when the activity is created and checks the device.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        activity = controller.setup().get();
        view = activity.findViewById(R.id.cardboard_view);
        // No GL thread draws under Robolectric, so the surface callbacks are called directly with
        // an 800 × 480 surface before any frame.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 800, 480);
    }

    /** Draws frames until the model (loaded on the app's own thread) is drawn, then forgets the draws. */
    private void loaded(int mode) {
        Waiting.until(() -> {
            frame();
            // Draws frames until the last draw has the wanted mode: GL_TRIANGLES for a faced model
            // or GL_POINTS for a tracer. The clear afterwards makes later counts start from zero.
            return !GlRecorder.draws.isEmpty() && last().mode == mode;
        });
        GlRecorder.draws.clear();
    }

    /** One frame as the GL thread draws it, then what it handed to the UI thread. */
    private void frame() {
        view.onDrawFrame(null);
        // Idling runs what the frame posted to the UI thread, such as the overlay text and
        // dialogs, before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GlRecorder.Draw last() {
        return GlRecorder.draws.get(GlRecorder.draws.size() - 1);
    }

    /** The steps drawn over n frames, each step once per run. */
    private List<Integer> play(int frames) {
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            frame();
            int step = last().step();
            // Equal neighbours collapse into one entry. Example: steps 1, 1, 1, 2, 2 over five
            // frames give [1, 2].
            if (steps.isEmpty() || steps.get(steps.size() - 1) != step) {
                steps.add(step);
            }
        }
        return steps;
    }

    static void floats(File file, float... values) throws IOException {
        // Creates the parent folders. ints does not do this, so it needs floats to have written
        // into the same folder first.
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (float v : values) {
                // Each value becomes 4 big-endian bytes, with no header or count before them.
                out.writeFloat(v);
            }
        }
    }

    static void ints(File file, int... values) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int v : values) {
                out.writeInt(v);
            }
        }
    }

    /** RGBA of n vertices, red = step / 100. */
    static float[] colors(int step, int n) {
        float[] c = new float[4 * n];
        for (int i = 0; i < c.length; i += 4) {
            // Example: step 7 gives red 0.07 with green and blue 0 and alpha 1, repeated for each
            // of the n vertices.
            c[i] = step / 100f;
            c[i + 3] = 1f;
        }
        return c;
    }

    /** A tracer folder: the x-ray body in body/, two points a step in tracer/. */
    static void tracerFolder(String folder, String... steps) throws IOException {
        // Written under the app's simulations directory, where the activity finds the folder by
        // the name passed to start.
        File dir = new File(FileDirHelper.getDirSimulations(RuntimeEnvironment.getApplication()), folder);
        floats(new File(dir, "body/shell_v"), 0, 0, 0, 1, 0, 0, 0, 1, 0);
        floats(new File(dir, "body/shell_bounds"), 0, 0, 0, 1, 1, 0);
        floats(new File(dir, "body/shell_vn"), 0, 0, 1, 0, 0, 1, 0, 0, 1);
        ints(new File(dir, "body/shell_vFaces"), 0, 1, 2);
        ints(new File(dir, "body/shell_vnP"), 0, 1, 2);
        floats(new File(dir, "body/shell_vColor"), colors(0, 3));
        for (String step : steps) {
            int s = Integer.parseInt(step);
            // Each tracer step holds two points at z = s, so drawing one step has count 2 and red
            // s / 100.
            floats(new File(dir, "tracer/Flow_" + step + "_v"), 0, 0, s, 1, 1, s);
            floats(new File(dir, "tracer/Flow_" + step + "_bounds"), 0, 0, s, 1, 1, s);
            floats(new File(dir, "tracer/Flow_" + step + "_vColor"), colors(s, 2));
        }
        try (FileWriter w = new FileWriter(new File(dir, folder + ".json"))) {
            // The JSON index has one entry of type "tracer" and is named after the folder inside
            // that folder.
            w.write("[{\"ver\":\"1\",\"name\":\"Flow\",\"sizemb\":\"1\",\"url\":\"flow.zip\",\"img\":\"flow.png\",\"type\":\"tracer\"}]");
        }
    }

    /** A faced model folder with its .json and img/: one triangle, the given steps coloured. */
    static File facedFolder(String folder, String prefix, String... steps) throws IOException {
        File dir = ModelFolders.write(FileDirHelper.getDirSimulations(RuntimeEnvironment.getApplication()), folder, folder, 1);
        new File(dir, "img").mkdir();
        // Geometry files are written only for the first step, and every step gets a _vColor file,
        // so the steps differ only in their colours.
        String first = prefix + "_" + steps[0];
        floats(new File(dir, first + "_v"), 0, 0, 0, 1, 0, 0, 0, 1, 0);
        floats(new File(dir, first + "_bounds"), 0, 0, 0, 1, 1, 0);
        floats(new File(dir, first + "_vn"), 0, 0, 1, 0, 0, 1, 0, 0, 1);
        ints(new File(dir, first + "_vFaces"), 0, 1, 2);
        ints(new File(dir, first + "_vnP"), 0, 1, 2);
        for (String step : steps) {
            floats(new File(dir, prefix + "_" + step + "_vColor"), colors(Integer.parseInt(step), 3));
        }
        return dir;
    }

    static String[] steps(int from, int to, String format) {
        List<String> s = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            // to is inclusive. Example: steps(0, 11, "%02d") gives the twelve names "00" to "11".
            s.add(String.format(format, i));
        }
        return s.toArray(new String[0]);
    }

    private void touch(int action, long time, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Each later event reuses this down time, so all events between a down and an up read
            // as one gesture.
            downTime = time;
        }
        view.dispatchTouchEvent(Touches.event(downTime, time, action, xy));
    }

    /**
     * The action with pointer index 1 packed into its index bits, meaning the second finger goes
     * down, or goes up in the constant below.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Two fingers from (x0, y) and (x1, y) moved in 4 steps by dx0 and dx1. */
    private void twoFingers(long t, float y, float x0, float x1, float dx0, float dx1) {
        touch(MotionEvent.ACTION_DOWN, t, x0, y);
        touch(POINTER_1_DOWN, t + 10, x0, y, x1, y);
        for (int i = 1; i <= 4; i++) {
            // Each move carries both pointers. At i = 4 they have moved the full dx0 and dx1,
            // which the up events then repeat.
            touch(MotionEvent.ACTION_MOVE, t + 10 + 100 * i, x0 + dx0 * i / 4, y, x1 + dx1 * i / 4, y);
        }
        touch(POINTER_1_UP, t + 500, x0 + dx0, y, x1 + dx1, y);
        touch(MotionEvent.ACTION_UP, t + 510, x0 + dx0, y);
    }

    /** The text of the (left) eye view of the overlay. */
    private TextView overlayText() {
        // Child 0 of the overlay is taken as the left eye's group, and its child 0 as that eye's
        // text view.
        ViewGroup eye = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.overlay)).getChildAt(0);
        return (TextView) eye.getChildAt(0);
    }

    @Test
    public void handMadeFolderPlaysItsFramesInMonoAndInCardboardMode() throws IOException {
        // 12 colour frames: Temp_00 .. Temp_11, padded to the digits of 12
        facedFolder("handmade", "Temp", steps(0, 11, "%02d"));
        for (boolean vr : new boolean[] {false, true}) {
            start(vr, "handmade");
            loaded(GLES20.GL_TRIANGLES);
            // step 1 first, then on every 5th frame forward to the last and back
            assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 10, 9), play(5 * 12 + 3));
            // 5 × 12 + 3 = 63 frames give one draw each in mono and two in cardboard mode, one per
            // eye.
            assertEquals((vr ? 2 : 1) * (5 * 12 + 3), GlRecorder.draws.size());
            assertEquals(3, last().count);
            if (vr) {
                GlRecorder.Draw left = GlRecorder.draws.get(GlRecorder.draws.size() - 2);
                // The two eyes' matrices differ, so each eye draws from its own viewpoint.
                assertFalse(Arrays.equals(left.mvp, last().mvp));
            }
        }
    }

    @Test
    public void builtInModelsOpenFromAssetsAndMagnetOrFlingSwitchesWithLoadingText() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(magnet);
        // Two asset models in order. A trigger moves from the first to the second, and a fling
        // from the second wraps back to the first.
        start(true, "ElefantsPalmTemperature", "LogoFlowTracer");
        frame();
        // One frame, before the model has loaded, already shows the loading text.
        assertEquals("Loading MAGMA simulation ...", overlayText().getText().toString());
        loaded(GLES20.GL_TRIANGLES);
        frame();
        assertEquals(36, last().count);
        assertFalse(last().blend);

        // a pull of the Cardboard magnet: the field jumps
        overlayText().setText("");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {0, 0, 45}).build(), magnet);
        // The z field jumps from 45 to 250 between two events, which the activity takes as a pull
        // of the magnet.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {0, 0, 250}).build(), magnet);
        assertEquals("Loading MAGMA simulation ...", overlayText().getText().toString());
        loaded(GLES20.GL_POINTS);
        frame();
        // per eye: the x-ray body blended, then the tracer points
        GlRecorder.Draw xray = GlRecorder.draws.get(GlRecorder.draws.size() - 2);
        assertEquals(GLES20.GL_TRIANGLES, xray.mode);
        assertEquals(36, xray.count);
        // The x-ray body is drawn with blending on, unlike the plain faced model above.
        assertTrue(xray.blend);
        assertEquals(12, last().count);

        // a fast fling to the left goes on to the next model: back to the first
        touch(MotionEvent.ACTION_DOWN, 1000, 700, 240);
        touch(MotionEvent.ACTION_MOVE, 1010, 500, 240);
        touch(MotionEvent.ACTION_MOVE, 1020, 300, 240);
        // 600 px to the left within 30 ms. With two models, the one after the tracer wraps back to
        // the first.
        touch(MotionEvent.ACTION_UP, 1030, 100, 240);
        loaded(GLES20.GL_TRIANGLES);
    }

    @Test
    public void pinchPanRotateAndDoubleTapChangeTheDrawnModel() {
        start(false, "ElefantsPalmTemperature");
        loaded(GLES20.GL_TRIANGLES);
        frame();
        float[] plain = last().mvp;

        // one finger to the right turns the model: its front moves right, the x axis turns away
        touch(MotionEvent.ACTION_DOWN, 0, 160, 235);
        touch(MotionEvent.ACTION_MOVE, 250, 200, 235);
        touch(MotionEvent.ACTION_MOVE, 500, 240, 235);
        touch(MotionEvent.ACTION_UP, 550, 240, 235);
        frame();
        float[] turned = last().mvp;
        // Column-major, so mvp[8] is the clip x of the model's z axis; a larger value means the
        // front turned to the right.
        assertTrue(turned[8] > plain[8] + 0.1f);

        // pinch out: larger
        twoFingers(1000, 235, 300, 500, -200, 200);
        frame();
        // mvp[15] is the clip w of the model's origin. Under perspective a smaller w means nearer
        // and drawn larger, so a pinch out must cut it by more than a third.
        assertTrue(last().mvp[15] < turned[15] / 1.5f);
        float[] zoomed = last().mvp;

        // two fingers to the right: moved right
        twoFingers(2000, 300, 200, 400, 100, 100);
        frame();
        // mvp[12] is the clip x of the model's origin, so it grows when the model moves right.
        assertTrue(last().mvp[12] > zoomed[12] + 0.1f);

        // double tap: zoom and pan fitted, the turn kept
        touch(MotionEvent.ACTION_DOWN, 3000, 300, 300);
        touch(MotionEvent.ACTION_UP, 3050, 300, 300);
        touch(MotionEvent.ACTION_DOWN, 3150, 300, 300);
        touch(MotionEvent.ACTION_UP, 3200, 300, 300);
        frame();
        // The double tap resets zoom and pan, so the matrix matches the one taken right after the
        // turn.
        assertArrayEquals(turned, last().mvp, 1e-5f);
    }

    @Test
    public void triggerWithTheOnlyModelKeepsDrawingIt() {
        start(false, "LogoFlowTracer");
        loaded(GLES20.GL_POINTS);
        // back from the background, still the only model: its reader stays
        controller.pause().resume();
        // curMR is private, so reflection reads it to check later that the same object is still in
        // place.
        Object reader = ReflectionHelpers.getField(activity, "curMR");
        // AsyncTasks now run inline, so whatever the trigger starts is done before the next frame.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onCardboardTrigger();
        frame();
        GlRecorder.draws.clear();
        frame();
        // 12 points is the tracer model, so the only model is still drawn after the trigger.
        assertEquals(12, last().count);
        assertSame(reader, ReflectionHelpers.getField(activity, "curMR"));
    }

    @Test
    public void glErrorShowsTheErrorDialogWhoseOkCloses() {
        start(false, "ElefantsPalmTemperature");
        // The next glGetError call reports this error once, then GL_NO_ERROR.
        GlRecorder.error = GLES20.GL_INVALID_OPERATION;
        frame();
        frame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.error_message_4), shadowOf(dialog).getMessage().toString());
        // Pressing OK must finish the activity; idling runs the close before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardboardModeClosesWhenThePhoneIsHeldUpright() throws IOException {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // rotation vectors: landscape with the top to the left, and upright, both facing north
        float[] landscape = {0.5f, -0.5f, 0.5f, 0.5f};
        // Both arrays are quaternions in x, y, z, w order. The second one is a 90 degree turn
        // about x.
        float[] upright = {(float) Math.sqrt(0.5), 0f, 0f, (float) Math.sqrt(0.5)};
        for (boolean vr : new boolean[] {false, true}) {
            start(vr, "ElefantsPalmTemperature");
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, landscape).build(), rotation);
            frame();
            assertFalse(activity.isFinishing());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, upright).build(), rotation);
            frame();
            // Holding the phone upright finishes the activity only in cardboard mode; mono mode
            // keeps running.
            assertEquals(vr, activity.isFinishing());
        }
        // the head turned 130 degrees from north: the model's centre stays in view of both eyes
        facedFolder("turned", "Temp", "0", "1");
        start(true, "turned");
        float[] turned = {-0.6645f, -0.2418f, -0.6645f, 0.2418f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, turned).build(), rotation);
        loaded(GLES20.GL_TRIANGLES);
        frame();
        for (GlRecorder.Draw eye : GlRecorder.draws) {
            float[] centre = new float[4];
            // (0.5, 0.5, 0) lies inside the triangle's 0 to 1 bounds. A point is in view when its
            // clip |x| and |y| are both below w.
            Matrix.multiplyMV(centre, 0, eye.mvp, 0, new float[] {0.5f, 0.5f, 0f, 1f}, 0);
            assertTrue(Math.abs(centre[0]) < centre[3] && Math.abs(centre[1]) < centre[3]);
        }
    }

    @Test
    public void tracerFolderAndSampledFolderFollowTheFolderRules() throws IOException {
        // tracer: steps from the first to the last vColor name, the last one left out; body from body/
        tracerFolder("flow", steps(5, 12, "%02d"));
        // more than 20 colour frames: every 2nd; "solid" in the name: forward only
        facedFolder("solidcast", "Cast", steps(0, 21, "%02d"));

        start(false, "flow", "solidcast");
        loaded(GLES20.GL_POINTS);
        // The vColor files run from 05 to 12 and the last is left out, so steps 5 to 11 play. Like
        // the faced model, playback starts at the second step, goes forward to the last and then
        // back.
        assertEquals(List.of(6, 7, 8, 9, 10, 11, 10, 9, 8, 7, 6, 5, 6), play(5 * 12 + 3));
        assertEquals(2, last().count);
        assertTrue(GlRecorder.draws.get(GlRecorder.draws.size() - 2).blend);

        activity.onCardboardTrigger();
        loaded(GLES20.GL_TRIANGLES);
        // 22 colour frames, more than 20, so only the even steps 0 to 20 play. "solid" in the name
        // means forward only, so after 20 it wraps to 0.
        assertEquals(List.of(2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 0, 2), play(5 * 11 + 3));

        // steps 8 and 9: the one step shown plays on
        tracerFolder("short", "8", "9");
        start(false, "short");
        loaded(GLES20.GL_POINTS);
        // Steps 8 and 9 leave only 8 once the last step is dropped, so every one of the 12 frames
        // shows 8.
        assertEquals(List.of(8), play(12));
    }
}
