package de.norrenor.cardboard.gl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArcballTest {

    /** Where the rotation of a drag from the centre to (x, y) turns the front point (0, 0, 1). */
    private static float[] front(int x, int y) {
        Arcball arcball = new Arcball(201, 201);
        arcball.click(100, 100);
        Matrix4f m = new Matrix4f();
        m.setRotation(arcball.drag(x, y));
        float[] r = new float[16];
        m.get(r);
        return new float[] {r[8], r[9], r[10]};
    }

    @Test
    public void dragTurnsTheFrontTowardsTheFingerByTwiceTheArc() {
        // half the radius to the right: the sphere point is 30 degrees off the front, the turn 60
        float[] right = front(150, 100);
        assertEquals(0.866f, right[0], 1e-3f);
        assertEquals(0f, right[1], 1e-3f);
        assertEquals(0.5f, right[2], 1e-3f);
        // up on the screen is up in the model
        float[] up = front(100, 50);
        assertEquals(0f, up[0], 1e-3f);
        assertEquals(0.866f, up[1], 1e-3f);
        // no move, no turn
        float[] none = front(100, 100);
        assertEquals(1f, none[2], 1e-6f);
    }
}
