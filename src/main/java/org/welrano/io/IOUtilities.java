package org.welrano.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Copies between streams and byte buffers, and small file checks. The copies leave the
 * buffer's position and limit as they were.
 */
public final class IOUtilities {

	private static final int CHUNK = 64 * 1024;

	private IOUtilities() {
	}

	/** Writes the bytes of buffer from its position to its limit to out. */
	public static void copy(final ByteBuffer buffer, final OutputStream out) throws IOException {
		// A duplicate shares the bytes but has its own position and limit, so buffer's stay as
		// they were.
		final ByteBuffer from = buffer.duplicate();
		// The chunk is never larger than what remains. When nothing remains it is empty, and the
		// loop doesn't run.
		final byte[] chunk = new byte[Math.min(CHUNK, from.remaining())];
		while (from.hasRemaining()) {
			final int n = Math.min(chunk.length, from.remaining());
			from.get(chunk, 0, n);
			out.write(chunk, 0, n);
		}
	}

	/**
	 * Fills buffer from its position to its limit with bytes read from in.
	 *
	 * @throws EOFException when in ends before the buffer is full
	 */
	public static void copy(final InputStream in, final ByteBuffer buffer) throws IOException {
		final ByteBuffer to = buffer.duplicate();
		final byte[] chunk = new byte[Math.min(CHUNK, to.remaining())];
		while (to.hasRemaining()) {
			// read may return fewer bytes than asked, so the loop goes on until the buffer is
			// full.
			final int n = in.read(chunk, 0, Math.min(chunk.length, to.remaining()));
			// A negative count means the stream has ended. The message gives how many bytes are
			// still missing.
			if (n < 0)
				throw new EOFException(to.remaining() + " bytes missing");
			to.put(chunk, 0, n);
		}
	}

	/** Closes closeable, if not null, and ignores any exception. */
	public static void closeWithoutException(final Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (final Exception e) {
			// ignored on purpose
		}
	}

	/** Tells whether file is an existing file that can be read. */
	public static boolean isReadable(final File file) {
		// null counts as not readable.
		return file != null && file.isFile() && file.canRead();
	}
}
