package org.welrano.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Arrays changed by copying: each method returns a new array and leaves its argument as it was.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	/** Returns a copy of array with element added at the end. */
	public static <T> T[] append(final T[] array, final T element) {
		// copyOf keeps the runtime component type, so the result is an array of the same class.
		final T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	/** Returns a copy of array without the first element equal to element (a copy if none is). */
	public static <T> T[] remove(final T[] array, final T element) {
		for (int i = 0; i < array.length; i++)
			if (Objects.equals(array[i], element)) {
				final T[] result = Arrays.copyOf(array, array.length - 1);
				// Shifts the elements after i one place left: removing b from [a, b, c] gives [a,
				// c].
				System.arraycopy(array, i + 1, result, i, array.length - 1 - i);
				return result;
			}
		// A copy is returned even when nothing is removed, so the caller may always change the
		// result.
		return array.clone();
	}
}
