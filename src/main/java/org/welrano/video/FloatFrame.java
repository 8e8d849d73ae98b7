/*
 * Holds one float sample per pixel in a byte buffer that is read and written through a FloatBuffer
 * view, with pixels stored slice by slice and row by row (index z*dimI*dimJ + y*dimI + x).
 * Conversions to and from 16-bit grey images go through Grey16Codec, which maps a min/max range
 * onto 0..65535. NaN marks transparent pixels, and normalizeSetAlpha produces such frames from raw
 * data. The float view must be rebuilt whenever the byte buffer is replaced, which is why init and
 * setPixels recreate it. Image export and BufferedImage import flip rows vertically.
 */
package org.welrano.video;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.welrano.img.ImageScaler;
import org.welrano.math.LinearInterpolation;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.BufferUtilities;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Represents a frame of brightness data (range: [0,1])
 */
public class FloatFrame extends Frame {
	private static final float[] MIN_MAX_0_1 = new float[] { 0f, 1f };
	/**
	 * Value range the samples were decoded from or normalized out of; the Frame-based constructor
	 * uses it as codec bounds, and normalizeSetAlpha sets it to the pre-normalization min and max.
	 */
	public float[] originalMinMax = MIN_MAX_0_1;
	/**
	 * Set only by normalizeSetAlpha when a marker value is found, and carried over by the
	 * FloatFrame copy constructor.
	 */
	boolean hasAlpha = false;

	/**
	 * Float view over pixels; absolute get/put calls index it directly, while relative calls
	 * depend on its position being reset with clear or position first.
	 */
	FloatBuffer buffer;

	// Constructors ----------------------------------------------------------------------------------------------------

	/** Constructor */
	protected FloatFrame() {
		super(4, 1);
		buffer = pixels.asFloatBuffer();
	}

	/**
	 * Constructor
	 * 
	 * @param src
	 */
	public FloatFrame(final Frame src) {
		this(src, MIN_MAX_0_1);
	}

	/**
	 * Constructor
	 * 
	 * @param src
	 */
	public FloatFrame(final FloatFrame src) {
		// The delegated constructor does not copy hasAlpha, so it is copied here afterwards.
		this(src, src.originalMinMax);
		this.hasAlpha = src.hasAlpha;
	}

	/**
	 * Constructor
	 * 
	 * @param dimX
	 * @param dimY
	 */
	public FloatFrame(final int dimX, final int dimY) {
		this(dimX, dimY, 1);
	}

	/**
	 * Constructor
	 * 
	 * @param dimX
	 * @param dimY
	 * @param dimZ
	 */
	public FloatFrame(final int dimX, final int dimY, final int dimZ) {
		super(4, 1);
		buffer = pixels.asFloatBuffer();
		init(dimX, dimY, dimZ);
	}

	/** Constructor */
	public FloatFrame(final int dimX, final int dimY, final int dimZ, final ByteBuffer pixels) {
		super(dimX, dimY, dimZ, pixels, 4, 1);
		// The view starts at the byte buffer's current position, so rewinding first makes float
		// index 0 match byte 0.
		this.pixels.rewind();
		buffer = this.pixels.asFloatBuffer();
	}

	public FloatFrame(final Frame src, final float[] originalMinMax) {
		this(src.dimI, src.dimJ, src.dimK);

		// A FloatFrame source with the same pixel size is copied byte for byte, and originalMinMax
		// is then only recorded, not applied to the data.
		if (this.pixelSize == src.pixelSize && src instanceof FloatFrame) {
			BufferUtilities.arraycopy(src.pixels, 0, this.pixels, 0, this.pixels.capacity());
		} else {
			final Grey16Codec codec = new Grey16Codec(originalMinMax);

			final ByteBuffer sb = src.pixels;
			final int pixelSize = src.pixelSize;
			// Grey16 sources store two bytes per pixel with the low byte first, so si+1 holds the
			// high byte.
			if (src instanceof Grey16Frame) {
				for (int z = 0; z < dimK; z++) {
					// si walks source bytes and di walks destination floats; both start at slice z
					// and advance one pixel per inner iteration.
					int si = z * dimJ * dimI * src.pixelSize;
					int di = z * dimJ * dimI;
					for (int y = 0; y < dimJ; y++) {
						for (int x = 0; x < dimI; x++) {
							final int high = sb.get(si + 1) & 0xff;
							final int low = sb.get(si) & 0xff;

							buffer.put(di++, codec.decode(high, low));

							si += pixelSize;
						}
					}
				}
			} else {
				// Any other source is treated as at least three bytes per pixel, whose mean
				// becomes the grey value.
				for (int z = 0; z < dimK; z++) {
					int si = z * dimJ * dimI * src.pixelSize;
					int di = z * dimJ * dimI;
					for (int y = 0; y < dimJ; y++) {
						for (int x = 0; x < dimI; x++) {
							// The mean of r, g and b serves as both high and low byte, so a mean
							// of 0xAB decodes as the 16-bit value 0xABAB.
							final int i = ((sb.get(si) & 0xff) + (sb.get(si + 1) & 0xff) + (sb.get(si + 2) & 0xff)) / 3;
							buffer.put(di++, codec.decode(i, i));

							si += pixelSize;
						}
					}
				}
			}
		}

		setMemoryTrackerLabel("Copy of " + src.getMemoryTrackerInfo());
		this.originalMinMax = originalMinMax;
	}

	// Overridden ------------------------------------------------------------------------------------------------------

	@Override
	public void init(int dimX, int dimY, int dimZ) {
		super.init(dimX, dimY, dimZ);
		buffer = pixels.asFloatBuffer();
	}

	@Override
	public void setPixels(int sx, int sy, int width, int height, BufferedImage img, final int level) {
		// Image row sy lands in frame row dimJ-1-sy, and each later image row moves one frame row
		// up; for example, with dimJ = 10 and sy = 2 the first row written is frame row 7.
		int di = dimI * (dimJ - 1 - sy);

		// Other image types are redrawn into a 16-bit grey image of the same size, copying only
		// the target rectangle, so the raster can be read as a short array.
		if (img.getType() != BufferedImage.TYPE_USHORT_GRAY) {
			final BufferedImage byteImage = new BufferedImage(img.getWidth(), img.getHeight(),
					BufferedImage.TYPE_USHORT_GRAY);
			final Graphics g = byteImage.getGraphics();
			g.drawImage(img, sx, sy, sx + width, sy + height, sx, sy, sx + width, sy + height, ImageScaler.AWT_OBSERVER);
			g.dispose();
			img = byteImage;
		}

		// Samples are decoded with fixed bounds 0 and 1, ignoring originalMinMax.
		final Grey16Codec codec = new Grey16Codec(new float[] { 0f, 1f });

		final short[] data = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
		final int w = img.getWidth();
		int si = sx + sy * w;
		while (height > 0) {
			// Each row is written with relative puts starting at column sx of the current frame
			// row.
			buffer.position(sx + di);
			for (int x = 0; x < width; x++) {
				buffer.put(codec.decode(data[si+x]));
			}
			si += w;
			di -= dimI;
			height--;
		}
	}

	@Override
	public void setPixels(final ByteBuffer pixels) {
		super.setPixels(pixels);
		this.pixels.rewind();
		buffer = this.pixels.asFloatBuffer();
	}

	// Public methods --------------------------------------------------------------------------------------------------

	@Override
	public BufferedImage toBufferedImage() {
		final BufferedImage img = new BufferedImage(dimI, dimJ, BufferedImage.TYPE_USHORT_GRAY);

		final short[] scanline = new short[dimI];
		// Bounds come from the frame's own current min and max, so the lowest value encodes as 0
		// and the highest as 65535.
		final Grey16Codec codec = new Grey16Codec(getMinMax());
		// y counts image rows from the top while yi counts frame rows down from dimJ-1, flipping
		// the image vertically.
		for (int y = 0, yi = dimJ; --yi >= 0; y++) {
			for (int x = 0; x < scanline.length; x++) {
				scanline[x] = codec.encode(buffer.get(yi * dimI + x));
			}
			img.getRaster().setDataElements(0, y, dimI, 1, scanline);
		}
		return img;
	}

	@Override
	public ImageData toImageData() {
		// Each sample takes two bytes, written high byte first.
		final byte[] bytes = new byte[buffer.capacity() * 2];
		final float[] minMax = getMinMax();

		// clear resets the position so the relative gets below read frame rows from index 0; frame
		// row 0 therefore fills the last image row. A sample of 0.5 scales to 32767, giving bytes
		// 0x7F, 0xFF.
		buffer.clear();
		for (int y = dimJ; --y >= 0;) {
			int idx = y * dimI * 2;
			for (int x = 0; x < dimI; x++) {
				final float value = buffer.get();
				final float sample = (value - minMax[0])/(minMax[1] - minMax[0]);
				final short sampleUS = (short) (sample * Grey16Codec.MAX_USHORT);
				bytes[idx++] = (byte) (sampleUS >> 8);
				bytes[idx++] = (byte) sampleUS;
			}
		}
		return new ImageData(dimI, dimJ, 16, ImageRegistry.GREY16, 1, bytes);
	}

	@Override
	protected PaletteData getPaletteData() {
		throw new UnsupportedOperationException();
	}

	// Public methods --------------------------------------------------------------------------------------------------

	@Override
	public Frame copy() {
		final Frame frame = new FloatFrame(this);
		frame.setMemoryTrackerLabel("Copy of " + getMemoryTrackerInfo());
		return frame;
	}

	@Override
	public Frame alloc() {
		return new FloatFrame(dimI, dimJ, dimK);
	}

	@Override
	public float getBrightnessBilinear(final double pX, final double pY, final int pZ){
    return getComponentBilinear(pX, pY, pZ, 0);
	}

	@Override
	public float getFloatComponent(final int x, final int y, final int z, final int component) {
		// The component index is ignored except for alpha, since every component is the single
		// float sample.
		final float value = buffer.get(z * dimI * dimJ + y * dimI + x);
		// component 3 is alpha: NaN marks a transparent pixel
		if (component == 3) {
			return Float.isNaN(value) ? 0 : 1;
		}
		return value;
	}

	public float[] getMinMax() {
		return getMinMax(new Rectangle(0, 0, dimI, dimJ));
	}

	/**
	 * The rectangle is clipped to the frame, and only slice 0 is scanned. NaN samples are skipped,
	 * so a region with no other values returns {Float.MAX_VALUE, -Float.MAX_VALUE}.
	 */
	public float[] getMinMax(final Rectangle pRectangle) {
		final int minX = Math.max(0, pRectangle.x);
		final int minY = Math.max(0, pRectangle.y);
		final int maxX = Math.min(pRectangle.x + pRectangle.width, dimI);
		final int maxY = Math.min(pRectangle.y + pRectangle.height, dimJ);

		final float[] minMax = new float[] { Float.MAX_VALUE, -Float.MAX_VALUE };
		buffer.clear();
		for (int y = minY; y < maxY; y++) {
			final int startOffset = y * dimI;
			for (int x = minX; x < maxX; x++) {
				final float value = buffer.get(startOffset + x);
				if (!Float.isNaN(value)) {
					minMax[0] = Math.min(minMax[0], value);
					minMax[1] = Math.max(minMax[1], value);
				}
			}
		}
		return minMax;
	}

	@Override
	public float getBrightness(final int pX, final int pY, final int pZ) {
		return buffer.get(pZ * dimI * dimJ + pY * dimI + pX);
	}

	@Override
	public void setARGB(final int pX, final int pY, final int pZ, final int argb) {
		// Stores the mean of red, green and blue scaled to [0,1], ignoring alpha; 0xFF808080 gives
		// 384/765, about 0.502.
		buffer.put(pZ * dimI * dimJ + pY * dimI + pX,  (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff))/(3f*255f));
	}

	public void setBrightness(final int pX, final int pY, final int pZ, final float pBrightness) {
		buffer.put(pZ * dimI * dimJ + pY * dimI + pX, pBrightness);
	}

	@Override
	public int getARGB(final int pX, final int pY, final int pZ) {
		final float fb = buffer.get(pZ * dimI * dimJ + pY * dimI + pX);
		// Truncates after scaling, so 0.5 gives 127 and 1.0 gives 255, then repeats that byte in
		// red, green and blue with full alpha.
		final int b = ((int) (fb * 255)) & 0xff;
		return (b << 16) | (b << 8) | b | 0xff000000;
	}

	@Override
	public void getRGBBilinear(final double pX, final double pY, final int pZ, final byte[] pDest) {
    // Rounds before the byte cast, so 1.0 gives 255, stored as the signed byte -1.
    final byte fb = (byte) Math.round(getComponentBilinear(pX, pY, pZ, 0)*255);
    pDest[2] = pDest[1] = pDest[0] = fb;
	}

	@Override
	public void getRGBBilinear(final double pX, final double pY, final int pZ, final float[] pDest) {
    final float fb = getComponentBilinear(pX, pY, pZ, 0);
    pDest[2] = pDest[1] = pDest[0] = fb;
	}

	@Override
	public FloatFrame getSubframe(int x, int y, int z, int dimX, int dimY, int dimZ) {
		FloatFrame subframe = new FloatFrame(dimX, dimY, dimZ);
		getSubframeImpl(x, y, z, subframe);
		return subframe;
	}

	@Override
	public void setSubframe(int x, int y, int z, Frame frame) {
		// Frames of another class are first converted with the default [0,1] range so both frames
		// share the float layout.
		if (frame.getClass() != getClass()) {
			frame = new FloatFrame(frame);
		}
		setSubframeImpl(x, y, z, frame);
	}

	@Override
	public boolean hasAlpha() {
		return hasAlpha;
	}

	@Override
	public float getAlphaComponent(int x, int y) {
		// Only slice 0 is consulted, and NaN means fully transparent.
		float brightness = getBrightness(x, y, 0);
		return Float.isNaN(brightness) ? 0 : 1;
	}
	
	
	/**
	 * Returns a normalized version of this <code>FloatFrame</code> that can safely
	 * be converted to a ByteFrame.
	 * 
	 * - The pixel labeled with <code>removeValue</code> will be replaced with Float.Nan
	 * - The other values will be normalized to [0..1]
	 * 
	 * @param removeValue
	 *          all pixel that match this value will be labeled as Float.NaN in the result frame
	 */
	public FloatFrame normalizeSetAlpha(final double removeValue) {
		// Works on a copy, leaving this frame unchanged. The first pass finds the range of the
		// non-marker values and flags alpha; the second pass rescales.
		final FloatFrame frame = new FloatFrame(this);
		frame.buffer.clear();

		float minValue = Float.MAX_VALUE;
		float maxValue = -Float.MAX_VALUE;
		for (int i = 0; i < frame.buffer.capacity(); i++) {
			final float value = frame.buffer.get();
			if (!isAlphaMarker(value, removeValue)) {
				minValue = Math.min(minValue, value);
				maxValue = Math.max(maxValue, value);
			} else {
				frame.hasAlpha = true;
			}
		}

		final float range = maxValue - minValue;
		frame.buffer.clear();
		for (int i = 0; i < frame.buffer.capacity(); i++) {
			final float value = frame.buffer.get();

			float val;

			if (frame.hasAlpha && isAlphaMarker(value, removeValue)) {
				val = Float.NaN;
			} else {
				// A zero range, meaning all unmarked values are equal, maps every such value to 1.
				// Otherwise min 10 and max 30 turn 20 into 0.5.
				if (range != 0) {
					val = (value - minValue) / range;
				} else {
					val = 1;
				}
			}

			frame.buffer.put(i, val);
		}

		// Recording the old range lets later FloatFrame copies decode with the pre-normalization
		// bounds.
		frame.originalMinMax = new float[] { minValue, maxValue };
		return frame;
	}

	private static boolean isAlphaMarker(final float value, final double alphaMarker) {
		// A value counts as a marker if it is NaN, has a magnitude of at least 1.7014117E+38, or
		// lies within 0.01 of alphaMarker; with alphaMarker -9999, -9999.005 matches.
		return value <= -1.7014117E+38f || value >= 1.7014117E+38f || Float.isNaN(value)
				|| Math.abs(value - alphaMarker) < .01d;
	}

	@Override
	public double[] getNoDataValue() {
		// NaN is reported as no-data, matching the transparency convention used throughout.
		return new double[] { Double.NaN };
	}

  private static class Grey16Codec {
    /**
     * Largest unsigned 16-bit value, 65535.
     */
    private static int MAX_USHORT = (1<<16)-1;

    private final float min;
    private final float max;
    private final float range;

    public Grey16Codec(final float[] minMax) {
      min = minMax[0];
      max = minMax[1];
      range = minMax[1] - minMax[0];
    }

    public short encode(final float value) {
      // The value's position between min and max is scaled to 0..65535 and rounded. With min 0 and
      // max 2, a value of 1 gives 32767.5, which rounds to 32768 and is stored as the short
      // 0x8000.
      return (short) (Math.round((value - min)/range * MAX_USHORT) & 0xFFFF);
    }

    public float decode(final int encodedValue) {
      // Masking reads the argument as unsigned, so the short -1 becomes 65535 and gives the
      // fraction 1, which is interpolated between min and max.
      return LinearInterpolation.interpolate(min, max, (encodedValue & 0xFFFF)/(float) MAX_USHORT);
    }

    public float decode(final int high, final int low) {
      // For example, high = 0x12 and low = 0x34 give 0x1234.
      return decode((high << 8) & 0xFF00 | low & 0xFF);
    }
  }
}
