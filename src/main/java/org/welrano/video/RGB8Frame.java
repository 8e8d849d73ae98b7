/*
 * Stores each pixel as red, green and blue bytes starting at index(x, y, z) and converts them to
 * and from ARGB ints. The protected constructor lets a subclass store more components per pixel
 * after these three, as RGBA8Frame does with alpha.
 */
package org.welrano.video;

/**
 * A frame of 8-bit red, green and blue bytes.
 */
public class RGB8Frame extends Frame {

	public RGB8Frame(final Dimensions dim) {
		this(dim.i(), dim.j(), dim.k());
	}

	public RGB8Frame(final int dimI, final int dimJ, final int dimK) {
		this(3, dimI, dimJ, dimK);
	}

	protected RGB8Frame(final int components, final int dimI, final int dimJ, final int dimK) {
		super(1, components);
		init(dimI, dimJ, dimK);
	}

	@Override
	public int getARGB(final int x, final int y, final int z) {
		final int i = index(x, y, z);
		// No alpha byte is read, so alpha is always reported as 0xff.
		return 0xff000000 | (pixels.get(i) & 0xff) << 16 | (pixels.get(i + 1) & 0xff) << 8 | pixels.get(i + 2) & 0xff;
	}

	@Override
	public void setARGB(final int x, final int y, final int z, final int argb) {
		final int i = index(x, y, z);
		// The alpha byte of argb is not stored.
		pixels.put(i, (byte) (argb >> 16));
		pixels.put(i + 1, (byte) (argb >> 8));
		pixels.put(i + 2, (byte) argb);
	}

	@Override
	public Frame alloc() {
		return new RGB8Frame(dimI, dimJ, dimK);
	}
}
