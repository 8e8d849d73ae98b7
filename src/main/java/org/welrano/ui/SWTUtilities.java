package org.welrano.ui;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Geometry helpers for SWT.
 */
public class SWTUtilities {

	/**
	 * Returns the largest rectangle with r's aspect ratio inside into, centred in it. Each side is
	 * at least 1 pixel as long as into has room for it.
	 */
	public static Rectangle fitInto(final Rectangle r, final Rectangle into) {
		// E.g. r 400 x 200 into 100 x 100 gives scale 0.25, a result of 100 x 50, and a y offset
		// of 25.
		final double scale = Math.min((double) into.width / r.width, (double) into.height / r.height);
		// Math.min(1, into.width) is 1 unless into has no width, so a thin side that rounds to 0
		// becomes 1.
		final int width = Math.max(Math.min(1, into.width), (int) Math.round(r.width * scale));
		final int height = Math.max(Math.min(1, into.height), (int) Math.round(r.height * scale));
		return new Rectangle(into.x + (into.width - width) / 2, into.y + (into.height - height) / 2, width,
				height);
	}
}
