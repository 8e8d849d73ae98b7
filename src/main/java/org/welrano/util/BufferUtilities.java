package org.welrano.util;

import java.nio.ByteBuffer;

/**
 * Copies between byte buffers.
 */
public final class BufferUtilities {

	private BufferUtilities() {
	}

	/**
	 * Copies length bytes from src at srcPos to dst at dstPos, like System.arraycopy. The
	 * positions are absolute indices; neither buffer's position, limit or mark changes.
	 */
	public static void arraycopy(final ByteBuffer src, final int srcPos, final ByteBuffer dst,
			final int dstPos, final int length) {
		final ByteBuffer from = src.duplicate();
		// The limit is set before the position, so a position beyond the old limit is accepted.
		from.limit(srcPos + length).position(srcPos);
		final ByteBuffer to = dst.duplicate();
		to.limit(dstPos + length).position(dstPos);
		// Both duplicates have exactly length bytes remaining, so put copies exactly that many.
		to.put(from);
	}
}
