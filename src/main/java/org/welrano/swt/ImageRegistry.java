package org.welrano.swt;

import org.eclipse.swt.graphics.PaletteData;

/**
 * Shared SWT palettes.
 */
public class ImageRegistry {

	/**
	 * The direct palette of 16-bit grey ImageData whose samples are stored high byte first: SWT
	 * reads a 16-bit pixel low byte first, so the stored high byte is the pixel's low 8 bits, and
	 * these masks give grey of that byte. (Masks wider than 8 bits also break new Image(...).)
	 */
	public static final PaletteData GREY16 = new PaletteData(0xFF, 0xFF, 0xFF);
}
