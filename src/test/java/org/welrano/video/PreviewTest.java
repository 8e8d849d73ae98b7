/*
 * Tests FramePreviewGenerator. For a workspace file it renders an SWT preview fitted to a
 * requested box, and the tests check the preview's size and colours. They also check the
 * persistent properties, under the qualifier "org.welrano.preview", that rendering records on the
 * file. PlatformStandIn.file keeps those properties in a map on the proxy, so a property can be
 * read only after preview has run on the same IFile. The extension registry must be built by start
 * before any test runs.
 */
package org.welrano.video;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welrano.stubs.PlatformStandIn;

class PreviewTest {

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		PlatformStandIn.start();
	}

	/**
	 * Returns null when rendering recorded nothing under this name, which is what the assertNull
	 * checks rely on.
	 */
	private static String get(IFile f, String name) throws Exception {
		return f.getPersistentProperty(new QualifiedName("org.welrano.preview", name));
	}

	/** The preview's width, height and its colours at (x, 0) for each x. */
	private static int[] preview(IFile f, int w, int h, int... xs) {
		Image img = new FramePreviewGenerator().preview(f, w, h);
		// The pixels are copied out into ImageData before dispose, so they stay readable after the
		// SWT image is released.
		ImageData d = img.getImageData();
		img.dispose();
		// There is room for only two sampled colours: a third x would overflow the array. With
		// fewer x values the unused slots stay 0.
		int[] result = { d.width, d.height, 0, 0 };
		for (int i = 0; i < xs.length; i++) {
			// The pixel value goes through the palette, so direct and indexed images both come out
			// as 0xRRGGBB.
			RGB c = d.palette.getRGB(d.getPixel(xs[i], 0));
			result[2 + i] = (c.red << 16) | (c.green << 8) | c.blue;
		}
		return result;
	}

	@Test
	void stillPreviewFittedWithProperties() throws Exception {
		// A 200 x 100 picture of one colour, with red 200 and green and blue 40.
		BufferedImage img = FileSourcesTest.fill(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), 0xc82828);
		IFile f = PlatformStandIn.file(FileSourcesTest.png(dir, "c.png", img, "coordSysLabel", "UTM 32N"));
		// Fitting 200 x 100 into 80 x 80 keeps the aspect ratio: the scale is 0.4, which gives 80
		// x 40. Columns 0 and 79 are the first and last.
		assertArrayEquals(new int[] { 80, 40, 0xc82828, 0xc82828 }, preview(f, 80, 80, 0, 79));
		assertEquals("200", get(f, "width"));
		assertEquals("100", get(f, "height"));
		assertEquals("RGB", get(f, "format"));
		assertEquals("24", get(f, "bitsPerPixel"));
		assertEquals("true", get(f, "color"));
		assertEquals("UTM 32N", get(f, "coordSysLabel"));
		// These are the fill colour's HSB values. Red dominates, so the hue is 0. Saturation is
		// (200 - 40) / 200 = 0.8, and brightness is 200 / 255.
		assertEquals(0.0, Double.parseDouble(get(f, "hue")), 0.01);
		assertEquals(0.8, Double.parseDouble(get(f, "saturation")), 0.01);
		assertEquals(200 / 255.0, Double.parseDouble(get(f, "brightness")), 0.01);
		// A still picture records no length.
		assertNull(get(f, "length"));
	}

	@Test
	void grey16PreviewProperties() throws Exception {
		// A 16-bit grey picture in which every sample is 30000.
		BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_USHORT_GRAY);
		int[] samples = new int[100];
		Arrays.fill(samples, 30000);
		img.getRaster().setSamples(0, 0, 10, 10, 0, samples);
		IFile f = PlatformStandIn.file(FileSourcesTest.png(dir, "g.png", img));
		// The preview is rendered only so that the properties get recorded. Its pixels are not
		// checked.
		preview(f, 30, 30);
		assertEquals("Grey", get(f, "format"));
		assertNull(get(f, "bitsPerPixel"));
		assertEquals("false", get(f, "color"));
		assertEquals(0.0, Double.parseDouble(get(f, "saturation")), 0.01);
		assertNull(get(f, "coordSysLabel"));
	}

	@Test
	void animationPreviewIsFilmstrip() throws Exception {
		IFile f = PlatformStandIn.file(FileSourcesTest.gif(dir, "a.gif"));
		// 8x6 frames at height 30 make 40 px tiles: three, from the start to the end
		int[] p = preview(f, 120, 30, 1, 118);
		// Sample x = 118 lies in the last 40 px tile and shows the fourth colour. Sample x = 1
		// differs from it, so the strip does not repeat one frame.
		assertArrayEquals(new int[] { 120, 30, FileSourcesTest.COLOURS[3] }, new int[] { p[0], p[1], p[3] });
		assertNotEquals(p[3], p[2]);
		assertEquals("8", get(f, "width"));
		assertEquals("6", get(f, "height"));
		assertTrue(Integer.parseInt(get(f, "length")) > 0);
		assertNull(get(f, "shots"));
	}
}
