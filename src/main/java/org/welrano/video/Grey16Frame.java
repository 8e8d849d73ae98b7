/*
 * Holds one unsigned 16-bit grey sample per pixel in the inherited pixels buffer, low byte first,
 * and converts it to and from ARGB ints, brightness and TYPE_USHORT_GRAY images. getSample and
 * setSample are the only code here that packs and unpacks the two bytes, and the other overrides
 * go through them. Image rows are stored upside down: image row y is buffer row dimJ - 1 - y, both
 * when copying in and when copying out.
 */
package org.welrano.video;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;

/**
 * A frame of unsigned 16-bit grey samples, low byte first. originalMinMax is the value range that
 * 0 and 65535 stand for.
 */
public class Grey16Frame extends Frame {

	public float[] originalMinMax = new float[] { 0f, 1f };

	public Grey16Frame(final int dimI, final int dimJ, final int dimK) {
		super(2, 1);
		init(dimI, dimJ, dimK);
	}

	public Grey16Frame(final int dimI, final int dimJ, final int dimK, final ByteBuffer pixels) {
		super(dimI, dimJ, dimK, pixels, 2, 1);
	}

	private int getSample(final int x, final int y, final int z) {
		final int i = index(x, y, z);
		// Masking each byte with 0xff stops sign extension, so bytes 0x34 and 0x12 give 0x1234
		// rather than a negative value.
		return (pixels.get(i) & 0xff) | (pixels.get(i + 1) & 0xff) << 8;
	}

	private void setSample(final int x, final int y, final int z, final int sample) {
		final int i = index(x, y, z);
		// The byte casts keep the low 8 bits of each part, so bits above 16 in sample are dropped.
		pixels.put(i, (byte) sample);
		pixels.put(i + 1, (byte) (sample >> 8));
	}

	@Override
	public int getARGB(final int x, final int y, final int z) {
		// Only the high byte is shown, so 0x1234 becomes grey 0x12 in red, green and blue, with
		// alpha fully opaque.
		final int grey = getSample(x, y, z) >> 8;
		return 0xff000000 | grey << 16 | grey << 8 | grey;
	}

	@Override
	public void setARGB(final int x, final int y, final int z, final int argb) {
		// Brightness 0 to 1 is spread over the whole 16-bit range; for example, 0.5 gives
		// round(32767.5) = 32768.
		setSample(x, y, z, Math.round(brightnessOf(argb) * 65535));
	}

	@Override
	public float getBrightness(final int x, final int y, final int z) {
		return getSample(x, y, z) / 65535f;
	}

	@Override
	public void setPixels(final int sx, final int sy, final int width, final int height, final BufferedImage img,
			final int level) {
		// Only TYPE_USHORT_GRAY images keep all 16 bits here; any other type goes through Frame's
		// general path.
		if (img.getType() != BufferedImage.TYPE_USHORT_GRAY) {
			super.setPixels(sx, sy, width, height, img, level);
			return;
		}
		for (int y = sy; y < sy + height; y++)
			for (int x = sx; x < sx + width; x++)
				setSample(x, dimJ - 1 - y, 0, img.getRaster().getSample(x, y, 0));
	}

	@Override
	public BufferedImage toBufferedImage() {
		// Reading buffer row dimJ - 1 - y for image row y undoes the flip made in setPixels.
		final BufferedImage img = new BufferedImage(dimI, dimJ, BufferedImage.TYPE_USHORT_GRAY);
		final WritableRaster raster = img.getRaster();
		for (int y = 0; y < dimJ; y++)
			for (int x = 0; x < dimI; x++)
				raster.setSample(x, y, 0, getSample(x, dimJ - 1 - y, 0));
		return img;
	}

	@Override
	public Frame alloc() {
		return new Grey16Frame(dimI, dimJ, dimK);
	}
}
