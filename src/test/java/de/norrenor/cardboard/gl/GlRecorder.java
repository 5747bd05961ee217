/*
 * Robolectric shadow for GLES20 that lets GL code run on the JVM and records what would have been
 * drawn. Names passed to the two location lookups get indexes into a shared list. Uploads to
 * "u_MVP" and "a_Color" and the blend switch are kept in static fields, and each draw call copies
 * their current values into a Draw appended to draws. All state is static: tests clear draws
 * themselves, while names and the last uploads carry over from one test to the next.
 */
package de.norrenor.cardboard.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * GLES20 for tests: records each draw call with the MVP matrix, the colour array and whether it
 * is blended. Each uniform or attribute name gets a location of its own.
 */
@Implements(GLES20.class)
public class GlRecorder {

    public static class Draw {
        public int mode;
        public int count;
        public float[] mvp;
        public FloatBuffer colors;
        public boolean blend;

        /** The first red value, which the test models set to the frame's step / 100. */
        public int step() {
            // Example: a red value of 0.07 gives 0.07 * 100 = 7. Rounding absorbs float error,
            // such as a product of 6.9999.
            return Math.round(colors.get(0) * 100);
        }
    }

    public static final List<Draw> draws = new ArrayList<>();
    /** The error that glGetError reports next, once. */
    public static int error;
    /**
     * A name's index in this list is its location, so the same name always gets the same location.
     * Uniforms and attributes share one numbering: the first name asked for gets 0.
     */
    private static final List<String> names = new ArrayList<>();
    private static float[] mvp;
    private static FloatBuffer colors;
    private static boolean blend;

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(name);
    }

    private static int location(String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        if (names.get(location).equals("u_MVP")) {
            // Cloned, so a caller that reuses its array for the next matrix does not change what
            // earlier draws recorded. The colour buffer below is kept by reference.
            mvp = value.clone();
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (names.get(indx).equals("a_Color")) {
            colors = (FloatBuffer) ptr;
        }
    }

    @Implementation
    protected static void glEnable(int cap) {
        // Only GL_BLEND sets the flag, and glDisable below only clears it for GL_BLEND; other caps
        // leave it unchanged.
        blend |= cap == GLES20.GL_BLEND;
    }

    @Implementation
    protected static void glDisable(int cap) {
        blend &= cap != GLES20.GL_BLEND;
    }

    @Implementation
    protected static int glGetError() {
        int e = error;
        // Reset to GL_NO_ERROR, so an error a test sets is reported by one call only.
        error = GLES20.GL_NO_ERROR;
        return e;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        record(mode, count);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        record(mode, count);
    }

    private static void record(int mode, int count) {
        Draw draw = new Draw();
        draw.mode = mode;
        draw.count = count;
        // Each draw takes the uploads current at call time. Draws made between two matrix uploads
        // share the same array.
        draw.mvp = mvp;
        draw.colors = colors;
        draw.blend = blend;
        draws.add(draw);
    }
}
