package org.welrano.collections;

import java.util.Arrays;

/**
 * A growing list of primitive floats.
 */
public class FloatList {

	private float[] values = new float[16];

	private int size;

	public void add(final float value) {
		// Capacity doubles when full, 16, 32, 64 and so on, so adds take amortised constant time.
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public int size() {
		return size;
	}

	/** Returns a new array of the values in the order they were added. */
	public float[] toSimpleArray() {
		// The result is trimmed to size, and later adds don't change it.
		return Arrays.copyOf(values, size);
	}
}
