/*
 * Tests frames without any files: the timing of MemoryFrameSource, FloatFrame brightness and
 * normalisation, and conversion from BufferedImage and SWT ImageData through Frame.newFrame. The
 * conversion tests check which frame class is chosen, whether alpha is kept, and the upside-down
 * row order.
 */
package org.welrano.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.junit.jupiter.api.Test;

class FramesTest {

	@Test
	void memorySourceGivesTheFrameWhoseSpanHoldsThePosition() {
		final MemoryFrameSource source = new MemoryFrameSource();
		final Frame[] frames = { new RGB8Frame(1, 1, 1), new RGB8Frame(2, 1, 1), new RGB8Frame(1, 3, 1) };
		// The spans add up to 40 + 40 + 20 = 100 ms. Position 0.4 is 40 ms, the boundary, and
		// still gives the first frame, while 0.5 gives the second; positions 1 and 1.5 both give
		// the last frame. Each dimension is the largest of any frame: 2 from frames[1] and 3 from
		// frames[2].
		source.addFrame(frames[0], 40);
		source.addFrame(frames[1], 40);
		source.addFrame(frames[2], 20);
		assertEquals(100, source.getNominalLengthInMillis());
		assertEquals(new Dimensions(2, 3, 1), new Dimensions(source.getDimI(), source.getDimJ(), source.getDimK()));
		assertSame(frames[0], source.getFrame(0));
		assertSame(frames[0], source.getFrame(0.4));
		assertSame(frames[1], source.getFrame(0.5));
		assertSame(frames[2], source.getFrame(1));
		assertSame(frames[2], source.getFrame(1.5));
	}

	@Test
	void floatFrameIsTheMeanBrightness() {
		final RGB8Frame rgb = new RGB8Frame(1, 1, 1);
		rgb.setARGB(0, 0, 0, 0xff8040);
		// The channels are averaged with integer division, (255 + 128 + 64) / 3 = 149, then
		// divided by 255.
		assertEquals((255 + 128 + 64) / 3 / 255f, new FloatFrame(rgb).getBrightness(0, 0, 0), 1e-6);

		final Grey16Frame grey = new Grey16Frame(1, 1, 1);
		// Bytes 0x34 then 0x12 make the sample 0x1234, because the low byte comes first.
		grey.pixels.put(0, (byte) 0x34).put(1, (byte) 0x12);
		assertEquals(0x1234 / 65535f, new FloatFrame(grey).getBrightness(0, 0, 0), 1e-6);
	}

	@Test
	void normalizeSetAlphaMarksAndScales() {
		final FloatFrame frame = new FloatFrame(4, 1);
		final float[] values = { 2, -9999, 4, 3 };
		for (int x = 0; x < values.length; x++)
			frame.setBrightness(x, 0, 0, values[x]);
		// -9999 marks missing values. The others are scaled between their minimum 2 and maximum 4,
		// so 3 gives 0.5, and the marked value becomes NaN in a copy that has alpha.
		final FloatFrame normalized = frame.normalizeSetAlpha(-9999);
		assertTrue(normalized.hasAlpha());
		assertEquals(0, normalized.getBrightness(0, 0, 0));
		assertTrue(Float.isNaN(normalized.getBrightness(1, 0, 0)));
		assertEquals(1, normalized.getBrightness(2, 0, 0));
		assertEquals(0.5f, normalized.getBrightness(3, 0, 0));
		assertArrayEquals(new float[] { 2, 4 }, normalized.originalMinMax);
		assertEquals(2, frame.getBrightness(0, 0, 0), "the frame itself stays");

		final FloatFrame ramp = new FloatFrame(3, 1);
		ramp.setBrightness(1, 0, 0, 0.25f);
		ramp.setBrightness(2, 0, 0, 0.5f);
		final BufferedImage img = ramp.toBufferedImage();
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, img.getType());
		// The ramp is scaled by its own range 0 to 0.5, so 0.25 gives round(32767.5) = 32768.
		assertArrayEquals(new int[] { 0, 32768, 65535 }, img.getRaster().getPixels(0, 0, 3, 1, (int[]) null));
	}

	@Test
	void imagesComeBackTheRightWayUp() {
		final int[] argb = { 0xff102030, 0x80405060, 0xff708090, 0x40a0b0c0, 0xffd0e0f0, 0x00010203 };
		for (final int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB }) {
			final BufferedImage img = new BufferedImage(2, 3, type);
			img.setRGB(0, 0, 2, 3, argb, 0, 2);
			final Frame frame = Frame.newFrame(img);
			assertEquals(type == BufferedImage.TYPE_INT_ARGB, frame instanceof RGBA8Frame);
			// Image row 0 is frame row 2, the last of the three rows.
			assertEquals(img.getRGB(0, 0), frame.getARGB(0, 2, 0), "row 0 of the image is the last buffer row");
			assertArrayEquals(img.getRGB(0, 0, 2, 3, null, 0, 2), frame.toBufferedImage().getRGB(0, 0, 2, 3, null, 0, 2));
		}

		final BufferedImage grey = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY);
		final int[] samples = { 0x1234, 0, 65535, 0xabcd };
		grey.getRaster().setPixels(0, 0, 2, 2, samples);
		final Frame frame = Frame.newFrame(grey, 1);
		assertTrue(frame instanceof Grey16Frame);
		// Because of the flip, buffer row 0 holds image row 1 (65535, 0xabcd), so byte 2 is the
		// low byte of 0xabcd.
		assertEquals(0xcd, frame.pixels.get(2) & 0xff, "low byte first");
		final BufferedImage back = frame.toBufferedImage();
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, back.getType());
		assertArrayEquals(samples, back.getRaster().getPixels(0, 0, 2, 2, (int[]) null));

		final ImageData data = new ImageData(2, 1, 24, new PaletteData(0xff0000, 0xff00, 0xff));
		data.alphaData = new byte[] { (byte) 0xff, (byte) 0xff };
		// Alpha data that is fully opaque gives an RGB8Frame; a single value of 0x80 makes the
		// frame RGBA8Frame.
		assertEquals(RGB8Frame.class, Frame.newFrame(data).getClass(), "opaque alpha data");
		data.setAlpha(1, 0, 0x80);
		final Frame translucent = Frame.newFrame(data);
		assertTrue(translucent instanceof RGBA8Frame);
		assertEquals(0x80, translucent.getARGB(1, 0, 0) >>> 24);
	}
}
