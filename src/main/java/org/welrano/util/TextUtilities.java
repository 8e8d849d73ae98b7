package org.welrano.util;

/**
 * File names and words of text.
 */
public final class TextUtilities {

	private TextUtilities() {
	}

	/** Returns name without its last dot and what follows it; name itself when it has no dot. */
	public static String stripFileExtension(final String name) {
		// Only the last dot counts: "a.tar.gz" gives "a.tar", and ".profile" gives "".
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** Returns what follows the last dot of name, or "" when it has no dot. */
	public static String getFileExtensionWithoutDot(final String name) {
		final int dot = name.lastIndexOf('.');
		// A name ending in a dot gives "", just like a name without a dot.
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** Returns the words of text split on white space; none for blank text. */
	public static String[] tokens(final String text) {
		final String trimmed = text.trim();
		// Trimming first keeps split from returning a leading empty word.
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}
}
