/*
 * Drives a TouchImageView with made-up pinch and drag gestures and reads back its image matrix. A
 * 100 x 100 bitmap in a 200 x 100 view must start fitted and centred, zoom no further than 3, pan
 * only as far as the image edges, and return to the fitted, centred state when zoomed out. pinch
 * and drag build the gestures as sequences of events passed to send, which advances a shared
 * clock.
 */
package de.norrenor.cardboard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.norrenor.cardboard.Touches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * Shared clock, moved on 20 ms per event, so events of later gestures always carry later
     * times.
     */
    private static long time;

    @Test
    public void zoomAndPanStayWithinTheImage() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.layout(0, 0, 200, 100);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // fitted: full height, centred across
        assertMatrix(view, 1, 50, 0);
        assertFalse(view.canScrollHorizontally(-1) || view.canScrollHorizontally(1));

        // zoom stops at 3, around the fingers' centre (100, 50)
        pinch(view, 100, 50, 200, 250, 900);
        // The spans grow from 200 to 900, a factor of 4.5, but the scale stops at 3. The image
        // point under (100, 50) was (50, 50), so the translation becomes 100 - 3 × 50 = -50 and 50
        // - 3 × 50 = -100.
        assertMatrix(view, 3, -50, -100);
        // At scale 3 the image is 300 wide, wider than the 200 px view, so both directions can
        // scroll.
        assertTrue(view.canScrollHorizontally(-1) && view.canScrollHorizontally(1));

        drag(view, 10, 10, 400, 400);
        // A drag of +400 is clamped so the image's top left corner stays at the view's corner.
        assertMatrix(view, 3, 0, 0);
        assertFalse(view.canScrollHorizontally(-1));
        drag(view, 180, 90, -400, -400);
        // The smallest translation is view size minus image size: 200 - 300 = -100 and 100 - 300 =
        // -200.
        assertMatrix(view, 3, -100, -200);
        assertFalse(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));

        // zooming out stops at the fitted size, centred again
        pinch(view, 100, 50, 600, 550, 180);
        // Shrinking the span to 180/600 of its start would take the scale to 3 × 0.3 = 0.9, below
        // the fitted 1.
        assertMatrix(view, 1, 50, 0);
    }

    private static void assertMatrix(View view, float scale, float transX, float transY) {
        float[] v = new float[9];
        ((TouchImageView) view).getImageMatrix().getValues(v);
        assertEquals(scale, v[Matrix.MSCALE_X], 0.01);
        assertEquals(transX, v[Matrix.MTRANS_X], 0.01);
        assertEquals(transY, v[Matrix.MTRANS_Y], 0.01);
    }

    /** Two fingers on a horizontal line through (x, y), spread to each of the spans in turn. */
    public static void pinch(View view, float x, float y, float... spans) {
        // Half the span: the fingers sit at x - s and x + s.
        float s = spans[0] / 2;
        send(view, MotionEvent.ACTION_DOWN, x - s, y);
        // Pointer index 1 is shifted into the action's index bits, so the second finger goes down
        // as pointer 1.
        send(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - s, y, x + s, y);
        for (float span : spans) {
            s = span / 2;
            send(view, MotionEvent.ACTION_MOVE, x - s, y, x + s, y);
        }
        // The second finger lifts first, at its last position; then the first finger ends the
        // gesture.
        send(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - s, y, x + s, y);
        send(view, MotionEvent.ACTION_UP, x - s, y);
    }

    /** One finger from (x, y), moved by (dx, dy) in four steps. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            // Step i covers i quarters of the move, so the last step lands on (x + dx, y + dy).
            send(view, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        send(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void send(View view, int action, float... xy) {
        time += 20;
        // Each event gets the next clock value as its time.
        view.dispatchTouchEvent(Touches.event(0, time, action, xy));
    }
}
