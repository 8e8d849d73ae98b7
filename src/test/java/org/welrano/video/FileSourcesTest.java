/*
 * Writes PNG, BMP, GIF, text and XYZ files into a temporary directory for each test, and checks
 * what FrameSourceSinkRegistry and ShotList make of them. The checks cover the source class that
 * is chosen, frame pixels, size limits, metadata maps, and the exceptions or nulls given for
 * missing and unreadable files. write is the one image writer behind png and gif, and puts text
 * entries into the standard javax_imageio_1.0 metadata tree. The SWT tests feed ShotList
 * hand-built ImageData and ImageLoader objects to check GIF disposal and the shot header carried
 * in frame delays.
 */
package org.welrano.video;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welrano.stubs.PlatformStandIn;
import org.w3c.dom.Element;

class FileSourcesTest {

	/**
	 * Each colour fills one frame of the GIF written by gif, so that GIF has four frames, the last
	 * one filled with COLOURS[3].
	 */
	static final int[] COLOURS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 };

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		PlatformStandIn.start();
	}

	/** Writes img as name in dir, with text entries keyword, value, ... */
	static File png(File dir, String name, BufferedImage img, String... text) throws IOException {
		return write(dir, name, "png", new BufferedImage[] { img }, text);
	}

	/** Writes 8x6 frames of COLOURS as an animated GIF, each shown for 0.1 s. */
	static File gif(File dir, String name) throws IOException {
		BufferedImage[] imgs = new BufferedImage[COLOURS.length];
		for (int i = 0; i < imgs.length; i++)
			imgs[i] = fill(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), COLOURS[i]);
		return write(dir, name, "gif", imgs);
	}

	static BufferedImage fill(BufferedImage img, int rgb) {
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, rgb);
		return img;
	}

	private static File write(File dir, String name, String format, BufferedImage[] imgs, String... text)
			throws IOException {
		File f = new File(dir, name);
		// Takes the first writer that is registered for the format; next() throws if there is
		// none.
		ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			w.setOutput(out);
			// A single image is written plainly, while several images are written as a sequence,
			// which for GIF is an animation.
			boolean animated = imgs.length > 1;
			if (animated)
				w.prepareWriteSequence(null);
			for (BufferedImage img : imgs) {
				IIOMetadata meta = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
				IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"), t = new IIOMetadataNode("Text");
				// text holds keyword and value pairs, so the loop steps by two; its length must be
				// even, because text[i + 1] is read for every keyword.
				for (int i = 0; i < text.length; i += 2) {
					IIOMetadataNode e = new IIOMetadataNode("TextEntry");
					e.setAttribute("keyword", text[i]);
					e.setAttribute("value", text[i + 1]);
					t.appendChild(e);
				}
				root.appendChild(t);
				// Merging into the standard tree lets each format plug-in store the entries its
				// own way; for PNG they come back as metadata keys, as "author" does in
				// stillOpensByFile.
				meta.mergeTree("javax_imageio_1.0", root);
				if (!animated) {
					w.write(new IIOImage(img, null, meta));
				} else {
					// The GIF frame delay and disposal method exist only in the native tree. The
					// delay is in hundredths of a second, so 10 means 0.1 s, and disposal "none"
					// leaves each frame on screen under the next.
					String gif = meta.getNativeMetadataFormatName();
					IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(gif);
					Element gce = (Element) tree.getElementsByTagName("GraphicControlExtension").item(0);
					gce.setAttribute("delayTime", "10");
					gce.setAttribute("disposalMethod", "none");
					meta.setFromTree(gif, tree);
					w.writeToSequence(new IIOImage(img, null, meta), null);
				}
			}
			if (animated)
				w.endWriteSequence();
		}
		w.dispose();
		return f;
	}

	@Test
	void stillOpensByFile() throws Exception {
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xff0000);
		img.setRGB(2, 1, 0x0000ff);
		File f = png(dir, "p.png", img, "author", "me");
		// A world file of six numbers next to p.png; the expected map below shows them as pixel
		// sizes, rotations and the upper-left corner.
		Files.writeString(new File(dir, "p.pgw").toPath(), "0.5 0 0 -0.5 100 200\n");
		StillFrameSource s = (StillFrameSource) FrameSourceSinkRegistry.newSource(f);
		BufferedImage back = s.getFrame(0.5).toBufferedImage();
		assertArrayEquals(img.getRGB(0, 0, 3, 2, null, 0, 3), back.getRGB(0, 0, 3, 2, null, 0, 3));
		// In a frame two rows high, buffer row 1 is image row 0, so this reads the red pixel set
		// at image (0, 0).
		assertEquals(0xffff0000, s.getFrame(0).getARGB(0, 1, 0));
		assertEquals(Map.of("sizeX", "3", "sizeZ", "2", "author", "me", "xPxSizeInMapUnitsPerPx", "0.5", "yRot", "0",
				"xRot", "0", "yPxSizeInMapUnitsPerPx", "-0.5", "xUpperLeft", "100", "yUpperLeft", "200"), s.getMetadata());
		// a format without a world file extension of its own doesn't read the image as one
		File bmp = new File(dir, "p.bmp");
		ImageIO.write(img, "bmp", bmp);
		assertEquals(Map.of("sizeX", "3", "sizeZ", "2"), ((StillFrameSource) FrameSourceSinkRegistry.newSource(bmp)).getMetadata());
	}

	@Test
	void stillGrey16LargeAndMissing() throws Exception {
		BufferedImage grey = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
		grey.getRaster().setSample(1, 0, 0, 0x1234);
		StillFrameSource s = (StillFrameSource) FrameSourceSinkRegistry
				.newSource(png(dir, "g.png", grey, "range_min", "-5"));
		Frame f = s.getFrame(0);
		assertInstanceOf(Grey16Frame.class, f);
		// The sample comes back whole, not cut down to 8 bits.
		assertEquals(0x1234, f.toBufferedImage().getRaster().getSample(1, 0, 0));
		// a range from the image's text wins, the missing end comes from the frame
		assertEquals("-5", s.getMetadata().get(StillFrameSource.RANGE_MIN));
		// "1.0" matches the upper end of a Grey16Frame's default originalMinMax of {0, 1}.
		assertEquals("1.0", s.getMetadata().get(StillFrameSource.RANGE_MAX));

		// The image type 1 is TYPE_INT_RGB. The expected sizes cap the long side at 2048 and scale
		// the other side with it: 1000 * 2048 / 4100 = 499.5 becomes 499, and 100 * 2048 / 3000 =
		// 68.3 becomes 68.
		Frame wide = FrameSourceSinkRegistry.newSource(png(dir, "w.png", new BufferedImage(4100, 1000, 1))).getFrame(0);
		assertEquals(2048, wide.dimI);
		assertEquals(499, wide.dimJ);
		Frame tall = FrameSourceSinkRegistry.newSource(png(dir, "t.png", new BufferedImage(100, 3000, 1))).getFrame(0);
		assertEquals(68, tall.dimI);
		assertEquals(2048, tall.dimJ);

		// newSource throws for a missing file, whereas ShotList.shotListFor returns null for the
		// same case.
		assertThrows(FileNotFoundException.class, () -> FrameSourceSinkRegistry.newSource(new File(dir, "no.png")));
	}

	@Test
	void gifOpensByFile() throws Exception {
		IFrameSource s = FrameSourceSinkRegistry.newSource(gif(dir, "a.gif"));
		assertInstanceOf(GIFFrameSource.class, s);
		assertEquals(8, s.getDimI());
		assertEquals(6, s.getDimJ());
		assertEquals("8", ((GIFFrameSource) s).getMetadata().get("sizeX"));
		assertEquals("6", ((GIFFrameSource) s).getMetadata().get("sizeZ"));
		// GIF frames with no transparent pixels come back as RGB8Frame, not RGBA8Frame.
		assertEquals(RGB8Frame.class, s.getFrame(1).getClass(), "opaque frames have no alpha");
		// Position 1 is the end of the animation, so it shows the last colour; position 0 shows
		// the first colour, which is different.
		int last = s.getFrame(1).getARGB(4, 3, 0) & 0xffffff;
		assertEquals(COLOURS[3], last);
		assertNotEquals(last, s.getFrame(0).getARGB(4, 3, 0) & 0xffffff);
	}

	@Test
	void shotListForFiles() throws Exception {
		// An animated GIF whose delays carry no shot header gives a single shot.
		assertEquals(1, ShotList.shotListFor(gif(dir, "a.gif")).size());
		ShotList still = ShotList.shotListFor(png(dir, "p.png", new BufferedImage(2, 2, 1)));
		assertInstanceOf(StillFrameSource.class, still.getShots().get(0));
		assertNull(ShotList.shotListFor(new File(dir, "no.png")));
		assertNull(ShotList.shotListFor(new File(dir, "no.gif")));
		File txt = new File(dir, "t.txt");
		Files.writeString(txt.toPath(), "text");
		assertNull(ShotList.shotListFor(txt));
		// A file that is not an image gives null from shotListFor but an IOException from
		// newSource.
		assertThrows(IOException.class, () -> FrameSourceSinkRegistry.newSource(txt));
	}

	/** A 1x1 frame of palette pixel p at x, disposed by method before it is drawn. */
	private static ImageData gifFrame(int p, int x, int method) {
		// The palette is red, green and blue, so p values 0, 1 and 2 pick those colours.
		ImageData id = new ImageData(1, 1, 8, new PaletteData(new RGB(255, 0, 0), new RGB(0, 255, 0), new RGB(0, 0, 255)));
		id.setPixel(0, 0, p);
		id.x = x;
		id.disposalMethod = method;
		return id;
	}

	@Test
	void gifFramesRestoreThePreviousPictureOrFillTheBackground() {
		Display display = Display.getDefault();
		Image image = new Image(display, 2, 1), back = new Image(display, 2, 1);
		GC gc = new GC(image);
		// The canvas is two pixels wide. The first two frames put red at x 0 and green at x 1; the
		// third frame restores the previous picture and then draws blue at x 1, so red and blue
		// are expected.
		ShotList.renderFrame(display, 2, gifFrame(0, 0, SWT.DM_FILL_NONE), image, back, gc);
		ShotList.renderFrame(display, 2, gifFrame(1, 1, SWT.DM_FILL_NONE), image, back, gc);
		Frame restored = ShotList.renderFrame(display, 2, gifFrame(2, 1, SWT.DM_FILL_PREVIOUS), image, back, gc);
		assertEquals(0xff0000, restored.getARGB(0, 0, 0) & 0xffffff);
		assertEquals(0x0000ff, restored.getARGB(1, 0, 0) & 0xffffff);
		Frame filled = ShotList.renderFrame(display, 2, gifFrame(1, 1, SWT.DM_FILL_BACKGROUND), image, back, gc);
		assertEquals(0x0000ff, filled.getARGB(0, 0, 0) & 0xffffff);
		// The GC draws on image, so it is disposed first.
		gc.dispose();
		image.dispose();
		back.dispose();
	}

	private static ImageLoader loader(int... delays) {
		ImageLoader l = new ImageLoader();
		l.data = new ImageData[delays.length];
		for (int i = 0; i < delays.length; i++) {
			// Each frame is a 1x1 two-colour image; only delayTime matters to getAutogenShotInfos.
			l.data[i] = new ImageData(1, 1, 1, new PaletteData(new RGB[] { new RGB(0, 0, 0), new RGB(9, 9, 9) }));
			l.data[i].delayTime = delays[i];
		}
		return l;
	}

	@Test
	void shotHeaderSplitsFrames() {
		// The expected shots read the delays in pairs after the first one: a length of 3 with
		// delay 7, then a length of 2 with delay 5, starting at frames 0 and 3. Each shot's frames
		// are given its delay, and frame 5 keeps its own delay of 1.
		ImageLoader l = loader(12, 3, 7, 2, 5, 1);
		ShotList.ShotInfo[] shots = ShotList.getAutogenShotInfos(l);
		assertEquals("0:3:7", shots[0].toString());
		assertEquals("3:2:5", shots[1].toString());
		assertEquals(2, shots.length);
		for (int i = 0; i < 6; i++)
			assertEquals(i < 3 ? 7 : i < 5 ? 5 : 1, l.data[i].delayTime);
	}

	@Test
	void badShotHeadersGiveNone() {
		// past the last frame, a negative length, too few frames, no shot count
		for (ImageLoader l : new ImageLoader[] { loader(12, 3, 7, 4, 5, 1), loader(12, -1, 7, 2, 5, 1),
				loader(12, 1, 7, 1, 5), loader(10, 1, 7, 1, 5) }) {
			assertEquals(0, ShotList.getAutogenShotInfos(l).length);
			// A rejected header leaves every delay as it was, so frame 2 still has its 7.
			assertEquals(7, l.data[2].delayTime);
		}
	}

	private static IFrameSource xyz(File dir, String text) throws IOException {
		File f = new File(dir, "g.xyz");
		Files.writeString(f.toPath(), text);
		return FrameSourceSinkRegistry.newSource(f);
	}

	@Test
	void xyzGridOpensByFile() throws Exception {
		// Six points on a 3 by 2 grid: x runs 10 to 12 and y runs 20 to 21, with values 1 to 9.
		XYZFrameSource s = (XYZFrameSource) xyz(dir, "10 20 1\n11 20 2\n12 20 3\n10 21 4\n11 21 5\n12 21 9\n");
		Frame f = s.getFrame(0);
		assertInstanceOf(Grey16Frame.class, f);
		assertEquals(3, f.dimI);
		assertEquals(2, f.dimJ);
		int[] samples = f.toBufferedImage().getRaster().getPixels(0, 0, 3, 2, (int[]) null);
		// The samples are scaled from the range 1 to 9 and truncated; for example, value 3 gives 2
		// / 8 * 65535 = 16383.75, which becomes 16383. offX 11.0 is the centre of x, offZ -20.5 is
		// the negated centre of y, and sizeX and sizeZ are the spans 2 and 1.
		assertArrayEquals(new int[] { 0, 8191, 16383, 24575, 32767, 65535 }, samples);
		assertEquals(Map.of("range_min", "1.0", "range_max", "9.0", "offX", "11.0", "offZ", "-20.5", "sizeX", "2.0",
				"sizeZ", "1.0"), s.getMetadata());
	}

	@Test
	void badXyzGridsFailWithTheirMessage() {
		// The three cases are a line with only two numbers, a second row shorter than the first,
		// and an x step of 2 where the others are 1.
		String[][] cases = { { "0 0 1\n1 0\n0 1 1\n1 1 1\n", "Format is incorrect" },
				{ "0 0 1\n1 0 1\n2 0 1\n0 1 1\n1 1 1\n", "Rows are incorrect" },
				{ "0 0 1\n1 0 1\n3 0 1\n0 1 1\n1 1 1\n3 1 1\n", "Spacing is incorrect" } };
		for (String[] c : cases) {
			IOException e = assertThrows(IOException.class, () -> xyz(dir, c[0]));
			assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
		}
	}
}
