package org.welrano.video;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.welrano.util.BufferUtilities;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

/**
 * A block of dimI x dimJ x dimK pixels of pixelSize bytes each, stored slice after slice with the
 * rows bottom-up: buffer row r holds image row dimJ - 1 - r. Subclasses define the pixel format
 * through getARGB, setARGB and alloc; everything else is built on them.
 */
public abstract class Frame {

	public int dimI;

	public int dimJ;

	public int dimK;

	/** bytes per pixel */
	public final int pixelSize;

	public ByteBuffer pixels;

	/**
	 * Empty by default, so an unlabelled frame reports only its byte count.
	 */
	private String memoryTrackerLabel = "";

	/**
	 * volatile, so other threads read the latest count.
	 */
	private volatile int modifications;

	/** Constructor for an empty frame; init gives it a size. */
	protected Frame(final int bytesPerComponent, final int components) {
		pixelSize = bytesPerComponent * components;
		// The empty buffer is little-endian, like the buffers init allocates.
		pixels = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Constructor for a frame over the given pixels. */
	protected Frame(final int dimI, final int dimJ, final int dimK, final ByteBuffer pixels,
			final int bytesPerComponent, final int components) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.dimK = dimK;
		// The buffer is used as given. Its byte order and its size of dimI x dimJ x dimK x
		// pixelSize bytes are for the caller to match.
		this.pixels = pixels;
		pixelSize = bytesPerComponent * components;
	}

	/**
	 * Sets the dimensions and allocates fresh, zeroed pixels.
	 */
	public void init(final int dimI, final int dimJ, final int dimK) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.dimK = dimK;
		// E.g. 640 x 480 x 1 with 3-byte pixels is 921600 bytes. The product is an int, so it must
		// stay below 2^31.
		pixels = ByteBuffer.allocate(dimI * dimJ * dimK * pixelSize).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void setPixels(final ByteBuffer pixels) {
		// The dimensions don't change here, so the new buffer must match them.
		this.pixels = pixels;
	}

	/**
	 * Copies the rectangle (sx, sy, width, height) of img into the same place of slice 0.
	 */
	public void setPixels(final int sx, final int sy, final int width, final int height, final BufferedImage img,
			final int level) {
		final int[] row = new int[width];
		for (int y = sy; y < sy + height; y++) {
			img.getRGB(sx, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				// Image row y goes to buffer row dimJ - 1 - y, because buffer rows are stored
				// bottom-up.
				setARGB(sx + x, dimJ - 1 - y, 0, row[x]);
			}
		}
	}

	/** The pixel at buffer position (x, y, z) as 0xAARRGGBB. */
	public abstract int getARGB(int x, int y, int z);

	public abstract void setARGB(int x, int y, int z, int argb);

	/** A zeroed frame of the same kind and size. */
	public abstract Frame alloc();

	/** Byte offset of the pixel at (x, y, z). */
	protected final int index(final int x, final int y, final int z) {
		// Layout is slices, then rows, then pixels. E.g. with dimI 4, dimJ 3 and pixelSize 3,
		// pixel (1, 2, 0) starts at ((0*3+2)*4+1)*3 = 27.
		return ((z * dimJ + y) * dimI + x) * pixelSize;
	}

	/** Mean of red, green and blue in [0,1]. */
	public float getBrightness(final int x, final int y, final int z) {
		return brightnessOf(getARGB(x, y, z));
	}

	protected static float brightnessOf(final int argb) {
		// This is an unweighted mean, not luminance: pure red 0xFF0000 gives 255/765 = 1/3.
		return (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / (3f * 255f);
	}

	/** Component 0..2 (red, green, blue) or 3 (alpha) in [0,1]. */
	public float getFloatComponent(final int x, final int y, final int z, final int component) {
		// The shift is 16, 8 or 0 for red, green or blue, and 24 for alpha. E.g. green of
		// 0x00336699 is 0x66/255 = 0.4.
		return ((getARGB(x, y, z) >> (component == 3 ? 24 : 16 - 8 * component)) & 0xff) / 255f;
	}

	/** The component interpolated between the four neighbours, clamped at the edges. */
	public float getComponentBilinear(final double x, final double y, final int z, final int component) {
		return bilinear(x, y, z, component);
	}

	public float getBrightnessBilinear(final double x, final double y, final int z) {
		return bilinear(x, y, z, -1);
	}

	private float bilinear(final double x, final double y, final int z, final int component) {
		// Coordinates are clamped into the frame first, so samples outside it repeat the edge
		// pixel.
		final double cx = Math.max(0, Math.min(dimI - 1, x));
		final double cy = Math.max(0, Math.min(dimJ - 1, y));
		final int x0 = (int) cx;
		final int y0 = (int) cy;
		// At the last column or row, x1 equals x0, so all the weight falls on one pixel.
		final int x1 = Math.min(dimI - 1, x0 + 1);
		final int y1 = Math.min(dimJ - 1, y0 + 1);
		// E.g. x 2.25 gives x0 2, x1 3 and fx 0.25: three quarters of pixel 2 plus one quarter of
		// pixel 3.
		final float fx = (float) (cx - x0);
		final float fy = (float) (cy - y0);
		final float bottom = sample(x0, y0, z, component) * (1 - fx) + sample(x1, y0, z, component) * fx;
		final float top = sample(x0, y1, z, component) * (1 - fx) + sample(x1, y1, z, component) * fx;
		// bottom and top mean the lower and higher buffer rows.
		return bottom * (1 - fy) + top * fy;
	}

	private float sample(final int x, final int y, final int z, final int component) {
		// A negative component selects brightness; getBrightnessBilinear passes -1.
		return component < 0 ? getBrightness(x, y, z) : getFloatComponent(x, y, z, component);
	}

	public void getRGBBilinear(final double x, final double y, final int z, final byte[] dest) {
		for (int c = 0; c < 3; c++) {
			// The value is rounded to 0..255, and the byte holds values above 127 as negative
			// numbers.
			dest[c] = (byte) Math.round(getComponentBilinear(x, y, z, c) * 255);
		}
	}

	public void getRGBBilinear(final double x, final double y, final int z, final float[] dest) {
		for (int c = 0; c < 3; c++) {
			dest[c] = getComponentBilinear(x, y, z, c);
		}
	}

	public boolean hasAlpha() {
		// Subclasses with alpha override this, so toBufferedImage and toImageData then keep alpha.
		return false;
	}

	public float getAlphaComponent(final int x, final int y) {
		return getFloatComponent(x, y, 0, 3);
	}

	/** The value marking pixels without data, or null where there is none. */
	public double[] getNoDataValue() {
		return null;
	}

	public Frame copy() {
		final Frame frame = alloc();
		// alloc gives a frame of the same kind and size, so the whole buffer fits. The byte count
		// comes from capacity, not limit.
		BufferUtilities.arraycopy(pixels, 0, frame.pixels, 0, pixels.capacity());
		frame.setMemoryTrackerLabel("Copy of " + getMemoryTrackerInfo());
		return frame;
	}

	/** The block of dimX x dimY x dimZ pixels at (x, y, z), as a new frame of this kind. */
	public Frame getSubframe(final int x, final int y, final int z, final int dimX, final int dimY, final int dimZ) {
		final Frame subframe = alloc();
		// init replaces the pixels alloc gave with a buffer of the subframe's size.
		subframe.init(dimX, dimY, dimZ);
		getSubframeImpl(x, y, z, subframe);
		return subframe;
	}

	/** Puts frame at (x, y, z), converting its pixels where it is of another kind. */
	public void setSubframe(final int x, final int y, final int z, Frame frame) {
		// The raw byte copy needs the same pixel format, so another kind of frame is converted
		// through ARGB first. ARGB holds only 8 bits per component.
		if (frame.getClass() != getClass()) {
			final Frame converted = alloc();
			converted.init(frame.dimI, frame.dimJ, frame.dimK);
			for (int k = 0; k < frame.dimK; k++)
				for (int j = 0; j < frame.dimJ; j++)
					for (int i = 0; i < frame.dimI; i++)
						converted.setARGB(i, j, k, frame.getARGB(i, j, k));
			frame = converted;
		}
		setSubframeImpl(x, y, z, frame);
	}

	/** Copies the bytes of the block at (x, y, z) of this frame into dst, row by row. */
	protected void getSubframeImpl(final int x, final int y, final int z, final Frame dst) {
		// Each row of a block is contiguous, so it goes as one copy of dimI * pixelSize bytes. The
		// block must lie inside this frame.
		for (int k = 0; k < dst.dimK; k++)
			for (int j = 0; j < dst.dimJ; j++)
				BufferUtilities.arraycopy(pixels, index(x, y + j, z + k), dst.pixels, dst.index(0, j, k),
						dst.dimI * pixelSize);
	}

	/** Copies the bytes of src into the block at (x, y, z) of this frame, row by row. */
	protected void setSubframeImpl(final int x, final int y, final int z, final Frame src) {
		// A row of src is contiguous here only within its own width, so the copy goes row by row.
		for (int k = 0; k < src.dimK; k++)
			for (int j = 0; j < src.dimJ; j++)
				BufferUtilities.arraycopy(src.pixels, src.index(0, j, k), pixels, index(x, y + j, z + k),
						src.dimI * pixelSize);
	}

	/** Slice 0 as an image, the right way up. */
	public BufferedImage toBufferedImage() {
		final BufferedImage img = new BufferedImage(dimI, dimJ,
				hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		final int[] row = new int[dimI];
		for (int y = 0; y < dimJ; y++) {
			for (int x = 0; x < dimI; x++) {
				// The row is flipped back: image row 0 is buffer row dimJ - 1.
				row[x] = getARGB(x, dimJ - 1 - y, 0);
			}
			img.setRGB(0, y, dimI, 1, row, 0, dimI);
		}
		return img;
	}

	/** Slice 0 as SWT image data, the right way up. */
	public ImageData toImageData() {
		// A 24-bit image; getPaletteData decides how the pixel values map to colours.
		final ImageData data = new ImageData(dimI, dimJ, 24, getPaletteData());
		for (int y = 0; y < dimJ; y++) {
			for (int x = 0; x < dimI; x++) {
				final int argb = getARGB(x, dimJ - 1 - y, 0);
				// The alpha byte is masked off the pixel and set separately.
				data.setPixel(x, y, argb & 0xffffff);
				if (hasAlpha())
					data.setAlpha(x, y, argb >>> 24);
			}
		}
		return data;
	}

	/** The palette of toImageData: direct RGB. */
	protected PaletteData getPaletteData() {
		return new PaletteData(0xff0000, 0xff00, 0xff);
	}

	/** Marks the pixels as changed. */
	public void modified() {
		modifications++;
	}

	public void setMemoryTrackerLabel(final String label) {
		memoryTrackerLabel = label;
	}

	public String getMemoryTrackerInfo() {
		// The byte count is the buffer's capacity, so a frame from the empty constructor reports 0
		// bytes.
		return memoryTrackerLabel + " (" + pixels.capacity() + " bytes)";
	}

	public static Frame newFrame(final BufferedImage img) {
		return newFrame(img, 0);
	}

	/**
	 * A Grey16Frame for 16-bit grey, an RGBA8Frame for images with alpha, else an RGB8Frame, filled
	 * with the image.
	 */
	public static Frame newFrame(final BufferedImage img, final int level) {
		final int w = img.getWidth();
		final int h = img.getHeight();
		final Frame frame;
		// 16-bit grey is checked first so that it gets its own frame kind rather than 8-bit RGB.
		if (img.getType() == BufferedImage.TYPE_USHORT_GRAY)
			frame = new Grey16Frame(w, h, 1);
		else if (img.getColorModel().hasAlpha())
			frame = new RGBA8Frame(w, h, 1);
		else
			frame = new RGB8Frame(w, h, 1);
		frame.setPixels(0, 0, w, h, img, level);
		return frame;
	}

	/**
	 * An RGBA8Frame for image data that holds transparency (a global alpha, or an alpha byte below
	 * 255), else an RGB8Frame.
	 */
	public static Frame newFrame(final ImageData data) {
		// alpha -1 means there is no global alpha; any other value makes the frame RGBA.
		boolean alpha = data.alpha != -1;
		if (data.alphaData != null)
			for (final byte a : data.alphaData)
				alpha |= a != (byte) 0xff;
		final Frame frame = alpha ? new RGBA8Frame(data.width, data.height, 1)
				: new RGB8Frame(data.width, data.height, 1);
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// The palette maps both direct and indexed pixels to RGB.
				final org.eclipse.swt.graphics.RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				// Without transparency, every pixel is fully opaque at 0xFF.
				final int a = alpha ? data.getAlpha(x, y) : 0xff;
				// Image row y goes to buffer row data.height - 1 - y, because buffer rows are
				// stored bottom-up.
				frame.setARGB(x, data.height - 1 - y, 0, a << 24 | rgb.red << 16 | rgb.green << 8 | rgb.blue);
			}
		}
		return frame;
	}
}
