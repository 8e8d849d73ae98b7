package org.welrano.math;

/**
 * A vector of three floats, x, y and z in c[0], c[1] and c[2].
 */
public class Vector3Df {

	/**
	 * The array reference is final, but its elements can still be changed.
	 */
	public final float[] c;

	public Vector3Df(final float x, final float y, final float z) {
		c = new float[] { x, y, z };
	}
}
