/*
 * Builds a MotionEvent whose pointer ids equal their index, with the pointer count taken as half
 * the number of values; an odd last value is ignored. For a pointer down or up action, the caller
 * must encode the pointer index into action.
 */
package de.norrenor.cardboard;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Touch screen events with one finger for each (x, y) pair.
 */
public final class Touches {

    public static MotionEvent event(long downTime, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, then the touchscreen source and flags 0.
        return MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
