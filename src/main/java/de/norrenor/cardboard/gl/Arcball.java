package de.norrenor.cardboard.gl;

/**
 * Arcball rotation: screen points are mapped onto a unit sphere over the view, and a drag gives
 * the rotation that turns the sphere point under the click into the point under the finger.
 */
public class Arcball
{
	private static final float EPSILON = 1.0e-5f;

	private float[] startVec = new float[3];
	private float[] endVec = new float[3];
	private float adjustWidth;
	private float adjustHeight;

	public Arcball(int width, int height)
	{
		// scales pixels to the range -1..1, the sphere spanning the whole view
		adjustWidth = 1.0f / ((width - 1.0f) * 0.5f);
		adjustHeight = 1.0f / ((height - 1.0f) * 0.5f);
	}

	/**
	 * Maps a screen point onto the sphere: x right, y up, z towards the viewer. A point outside
	 * the sphere's outline goes to the nearest point of the outline.
	 */
	private void mapToSphere(int x, int y, float[] vec)
	{
		float sx = x * adjustWidth - 1.0f;
		float sy = 1.0f - y * adjustHeight;
		float length = sx * sx + sy * sy;
		if (length > 1.0f)
		{
			float norm = (float) (1.0 / Math.sqrt(length));
			vec[0] = sx * norm;
			vec[1] = sy * norm;
			vec[2] = 0.0f;
		}
		else
		{
			vec[0] = sx;
			vec[1] = sy;
			vec[2] = (float) Math.sqrt(1.0f - length);
		}
	}

	public void click(int x, int y)
	{
		mapToSphere(x, y, startVec);
	}

	/**
	 * The rotation from the clicked point to (x, y): axis start x end, w the dot product (the
	 * quaternion of twice the angle between the two, not normalized). No move gives all zero.
	 */
	public Quat4f drag(int x, int y)
	{
		Quat4f rot = new Quat4f();
		mapToSphere(x, y, endVec);
		float px = startVec[1] * endVec[2] - startVec[2] * endVec[1];
		float py = startVec[2] * endVec[0] - startVec[0] * endVec[2];
		float pz = startVec[0] * endVec[1] - startVec[1] * endVec[0];
		if (Math.sqrt(px * px + py * py + pz * pz) > EPSILON)
		{
			rot.x = px;
			rot.y = py;
			rot.z = pz;
			rot.w = startVec[0] * endVec[0] + startVec[1] * endVec[1] + startVec[2] * endVec[2];
		}
		return rot;
	}
}
