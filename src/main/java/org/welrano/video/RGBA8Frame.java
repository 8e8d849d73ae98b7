/*
 * Adds a fourth alpha byte after the red, green and blue bytes of RGB8Frame, reusing its code for
 * those three and reporting hasAlpha as true.
 */
package org.welrano.video;

/**
 * A frame of 8-bit red, green, blue and alpha bytes.
 */
public class RGBA8Frame extends RGB8Frame {

	public RGBA8Frame(final Dimensions dim) {
		this(dim.i(), dim.j(), dim.k());
	}

	public RGBA8Frame(final int dimI, final int dimJ, final int dimK) {
		super(4, dimI, dimJ, dimK);
	}

	@Override
	public int getARGB(final int x, final int y, final int z) {
		// The superclass always reports alpha as 0xff, so its top byte is masked off and replaced
		// by the stored fourth byte.
		return super.getARGB(x, y, z) & 0xffffff | (pixels.get(index(x, y, z) + 3) & 0xff) << 24;
	}

	@Override
	public void setARGB(final int x, final int y, final int z, final int argb) {
		super.setARGB(x, y, z, argb);
		// The unsigned shift takes the top byte of argb as the alpha value.
		pixels.put(index(x, y, z) + 3, (byte) (argb >>> 24));
	}

	@Override
	public Frame alloc() {
		return new RGBA8Frame(dimI, dimJ, dimK);
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}
}
