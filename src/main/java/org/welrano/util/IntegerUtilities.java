package org.welrano.util;

/**
 * Bytes of an int.
 */
public final class IntegerUtilities {

	private IntegerUtilities() {
	}

	/** Returns bits 8 to 15 of value as 0..255. */
	public static int bits8_15(final int value) {
		// E.g. 0x1234 gives 0x12. The mask drops the sign bits of negative values.
		return (value >> 8) & 0xFF;
	}

	/** Returns bits 0 to 7 of value as 0..255. */
	public static int bits0_7(final int value) {
		return value & 0xFF;
	}
}
