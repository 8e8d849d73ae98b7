package org.welrano.math;

/**
 * Linear interpolation between two values.
 */
public final class LinearInterpolation {

	private LinearInterpolation() {
	}

	/** Returns a at t = 0, b at t = 1, and the point on the line between them for other t. */
	public static float interpolate(final float a, final float b, final float t) {
		// t is not clamped: with a 1 and b 3, t = 2 gives 5.
		return a + (b - a) * t;
	}
}
