package org.welrano.caf;

/**
 * Flags that change how an {@link AdaptableField} is shown in the user interface.
 */
public final class Flags {

	/** One flag of an adaptable field. */
	public enum Flag {
		/** The field is shown but cannot be edited. */
		GUI_READONLY,
		/** The field names the object it belongs to. */
		LABEL
	}
}
