package org.welrano.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads whole files.
 */
public final class IOUtilitiesWorkspace {

	private IOUtilitiesWorkspace() {
	}

	/** Returns the contents of file as UTF-8 text. */
	public static String readFullyString(final File file) throws IOException {
		// Reads the whole file into memory. Malformed UTF-8 becomes replacement characters rather
		// than an error.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
