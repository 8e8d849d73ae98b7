package org.welrano.io;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welrano.util.TextUtilities;

/**
 * Content types of files by their extension, from one table.
 */
public final class MIME {

	private static final String DEFAULT = "application/octet-stream";

	/**
	 * Insertion order is kept, so getExtensionsForWithoutDot lists extensions as entered, e.g. jpg
	 * before jpeg.
	 */
	private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();

	static {
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("tif", "image/tiff");
		TYPES.put("tiff", "image/tiff");
		TYPES.put("xyz", "text/x-xyz");
	}

	private MIME() {
	}

	/**
	 * Returns the content type for the extension of file, in any case; application/octet-stream
	 * if unknown.
	 */
	public static String getContentTypeFor(final File file) {
		// Only the last extension counts: "a.tar.png" gives png. A name without a dot maps to the
		// default. Locale.ROOT keeps the lowering independent of the default locale.
		final String ext = TextUtilities.getFileExtensionWithoutDot(file.getName()).toLowerCase(
				Locale.ROOT);
		return TYPES.getOrDefault(ext, DEFAULT);
	}

	/** Returns the extensions, without dot, of content type mime; none if it is not in the table. */
	public static String[] getExtensionsForWithoutDot(final String mime) {
		final List<String> result = new ArrayList<String>();
		// This is a linear scan, and a type with no entry gives an empty array.
		for (final Map.Entry<String, String> entry : TYPES.entrySet())
			if (entry.getValue().equals(mime))
				result.add(entry.getKey());
		return result.toArray(new String[result.size()]);
	}
}
