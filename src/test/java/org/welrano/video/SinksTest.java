/*
 * Tests FrameSourceSinkRegistry from three sides. It writes frames to files through sinks chosen
 * by file name and reads them back with ImageIO. It checks how a StillFrameStreamSink can be set
 * up before a frame is written: scaling, text metadata, JPEG quality and the 16-to-8-bit grey
 * option. It also checks registration in code by MIME type, where the highest merit wins and the
 * registered object serves if a new instance fails. Finally it checks that the types and
 * extensions declared in plugin.xml are listed. PlatformStandIn.start must run before the registry
 * is first used.
 */
package org.welrano.video;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welrano.stubs.PlatformStandIn;

class SinksTest {

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		PlatformStandIn.start();
	}

	/**
	 * A seeded Random fills every pixel with a random ARGB value, so the same seed always gives
	 * the same picture. This lets several writes of frame(4, 3, 1) carry identical content.
	 */
	private static RGB8Frame frame(int w, int h, long seed) {
		RGB8Frame f = new RGB8Frame(w, h, 1);
		Random r = new Random(seed);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				f.setARGB(x, y, 0, r.nextInt());
		return f;
	}

	/** Writes frame to dir/name through the registry's sink, as prepared by setup. */
	private File write(String name, Frame frame, Consumer<StillFrameStreamSink> setup)
			throws Exception {
		File f = new File(dir, name);
		// The sink is chosen by the file itself. The cast below assumes every file name used here
		// maps to a StillFrameStreamSink.
		IFrameSink sink = FrameSourceSinkRegistry.newSink(f);
		// Setup runs before setFrame so the configuration applies to the written frame. The file
		// is read back only after close.
		setup.accept((StillFrameStreamSink) sink);
		sink.setFrame(frame);
		sink.close();
		assertNull(sink.getLastError());
		return f;
	}

	@Test
	void frameWrittenByFile() throws Exception {
		// 8 x 6: the JDK's GIF writer scrambles the rows of smaller images; 48 colours fit a GIF's palette
		RGB8Frame frame = frame(8, 6, 1);
		// The reference pixels, alpha included, come from the frame's own conversion to a
		// BufferedImage.
		int[] expected = frame.toBufferedImage().getRGB(0, 0, 8, 6, null, 0, 8);
		for (String ext : new String[] { "png", "bmp", "tif", "tiff", "gif" }) {
			BufferedImage back = ImageIO.read(write("o." + ext, frame, s -> {}));
			assertArrayEquals(expected, back.getRGB(0, 0, 8, 6, null, 0, 8), ext);
			// The file's top-left pixel is the frame's row 5, its last row. So the frame's rows
			// run the opposite way to the image's, and both toBufferedImage and the written file
			// turn them over.
			assertEquals(frame.getARGB(0, 5, 0), back.getRGB(0, 0), ext);
		}
	}

	@Test
	void sinkScalesAddsTextQualityAndGrey8() throws Exception {
		// configure(8, 5, 1) makes the sink scale the 4 x 3 frame up to 8 x 5.
		BufferedImage scaled = ImageIO.read(write("s.png", frame(4, 3, 1), s -> s.configure(8, 5, 1)));
		assertEquals(8, scaled.getWidth());
		assertEquals(5, scaled.getHeight());

		File text = write("t.png", frame(4, 3, 1), s -> s.setMetadata(Map.of("comment", "hello")));
		// The comment written as metadata is read back through the registry's source for the same
		// file.
		assertEquals("hello", ((StillFrameSource) FrameSourceSinkRegistry.newSource(text)).getMetadata().get("comment"));

		// Random noise barely compresses, so the JPEG quality setting alone decides the size.
		// Quality 0.1 must give fewer than half the bytes of quality 1.0.
		RGB8Frame noise = frame(64, 64, 2);
		long low = write("l.jpg", noise, s -> s.setMetadata(Map.of("quality", "0.1"))).length();
		long high = write("h.jpg", noise, s -> s.setMetadata(Map.of("quality", "1.0"))).length();
		assertTrue(low < high / 2, low + " vs " + high);

		Grey16Frame grey = new Grey16Frame(2, 1, 1);
		// Byte offset 2 is the second pixel of the 2 x 1 frame, and it is set to 0xabcd.
		grey.pixels.putShort(2, (short) 0xabcd);
		BufferedImage g8 = ImageIO.read(write("g8.png", grey, s -> s.writeGREY16asGREY8(true)));
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, g8.getType());
		// Written as 8-bit grey, the second pixel keeps only its upper byte, 0xab.
		assertEquals(0xab, g8.getRaster().getSample(1, 0, 0));
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, ImageIO.read(write("g16.png", grey, s -> {})).getType());
	}

	/** A memory source with its own id and merit that the registry hands out as it is. */
	static class Source extends MemoryFrameSource {
		/**
		 * The id under which the registry files this source. Registering again under the same id
		 * replaces its types.
		 */
		final String id;

		Source(String id, double merit) {
			this.id = id;
			setMerit(merit);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public IFrameSource newSourceInstance() {
			// Handing back the registered object lets assertSame tell which registration the
			// registry picked.
			return this;
		}
	}

	@Test
	void registeredByCodeFoundByMerit() {
		// Both high and tie have merit 5. The lookups below show that high, registered first, is
		// the one found for test/x-a.
		Source low = new Source("test.low", 1), high = new Source("test.high", 5), tie = new Source("test.tie", 5);
		FrameSourceSinkRegistry.register("test/x-a", low);
		// A semicolon-separated list registers one source under both test/x-a and test/x-c.
		FrameSourceSinkRegistry.register("test/x-a;test/x-c", high);
		FrameSourceSinkRegistry.register("test/x-a", tie);
		assertSame(high, FrameSourceSinkRegistry.newSource("test/x-a"));
		assertSame(high, FrameSourceSinkRegistry.newSource("test/x-c"));
		assertNull(FrameSourceSinkRegistry.newSource("test/x-none"));
		// re-registering under an id replaces its types
		FrameSourceSinkRegistry.register("test/x-d", high);
		// Once high has moved to test/x-d, the choice for test/x-a is between tie (merit 5) and
		// low (merit 1).
		assertSame(tie, FrameSourceSinkRegistry.newSource("test/x-a"));
		// when a new instance can't be made, the registered one serves
		Source broken = new Source("test.broken", 0) {
			@Override
			public IFrameSource newSourceInstance() {
				throw new IllegalStateException();
			}
		};
		FrameSourceSinkRegistry.register("test/x-b", broken);
		assertSame(broken, FrameSourceSinkRegistry.newSource("test/x-b"));

		// The sink returns itself from newSinkInstance, so newSink can be checked with assertSame.
		StillFrameStreamSink sink = new StillFrameStreamSink() {
			@Override
			public String getId() {
				return "test.sink";
			}

			@Override
			public IFrameSink newSinkInstance() {
				return this;
			}
		};
		FrameSourceSinkRegistry.register("test/x-s", sink);
		assertSame(sink, FrameSourceSinkRegistry.newSink("test/x-s"));
		assertTrue(Arrays.asList(FrameSourceSinkRegistry.getSupportedSinkTypes()).contains("test/x-s"));

		Source streaming = new Source("test.stream", 0);
		// Streaming sources are added without a MIME type and are only listed, not looked up.
		FrameSourceSinkRegistry.addStreamingSource(streaming);
		List<IFrameSource> streams = Arrays.asList(FrameSourceSinkRegistry.getStreamingSources());
		assertTrue(streams.contains(streaming));
	}

	@Test
	void pluginTypesAndExtensions() {
		// These types come from plugin.xml, which PlatformStandIn.start loaded, not from code
		// registration.
		assertTrue(Arrays.asList(FrameSourceSinkRegistry.getSupportedSourceTypes()).containsAll(
				List.of("image/png", "image/jpeg", "image/bmp", "image/tiff", "image/gif", "text/x-xyz")));
		assertTrue(Arrays.asList(FrameSourceSinkRegistry.getSupportedSinkTypes())
				.containsAll(List.of("image/png", "image/jpeg", "image/bmp", "image/tiff", "image/gif")));
		String[] ext = StillFrameSource.getPixmapExtensions();
		// The first two extensions are png and jpg in that order, and the third is one of the TIFF
		// spellings.
		assertEquals(List.of("png", "jpg"), Arrays.asList(ext).subList(0, 2));
		assertTrue(ext[2].startsWith("tif"));
		assertTrue(Arrays.asList(ext).containsAll(List.of("jpeg", "tiff", "bmp", "gif", "xyz")));
	}
}
