package org.welrano.caf;

/**
 * Text for message keys that have no translation.
 */
public final class I18Ncaf {

	private I18Ncaf() {
	}

	/** Returns key marked as missing: "!" + key + "!". */
	public static String flagText(final String key) {
		// E.g. key "title" gives "!title!".
		return "!" + key + "!";
	}
}
