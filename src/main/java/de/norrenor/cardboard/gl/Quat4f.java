package de.norrenor.cardboard.gl;

/**
 * A quaternion x, y, z, w; all zero when new, which Matrix4f.setRotation takes as no rotation.
 */
public class Quat4f
{
	float x;
	float y;
	float z;
	float w;
}
