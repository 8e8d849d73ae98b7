package org.welrano.rcp;

/**
 * Ids of registered objects.
 */
public final class IDUtilities {

	private IDUtilities() {
	}

	/** Returns the id of a class: its fully qualified name. */
	public static String id(final Class<?> cls) {
		// Nested classes give binary names with $, e.g. a.B$C.
		return cls.getName();
	}
}
