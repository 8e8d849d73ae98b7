/*
 * Tests the filters of this package. Each filter reads frames from a source, which is either a
 * MemoryFrameSource or another filter. getFrame takes a position from 0 to 1 of the source's
 * duration and returns the filtered frame, which the tests compare pixel by pixel with values
 * worked out here. The last two tests build a filter's SWT controls on a Shell and check that
 * editing the Text fields writes into the filter's fields. The Shell is disposed after each test.
 */
package org.welrano.video.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.welrano.video.Frame;
import org.welrano.video.MemoryFrameSource;
import org.welrano.video.RGB8Frame;

class FiltersTest {

	/**
	 * Every output pixel is expected to be opaque, so expected colours carry this alpha.
	 */
	private static final int BLACK = 0xff000000;

	private Shell shell;

	/** A picture of w x h pixels, each of its own colour, none black. */
	private static Frame picture(final int w, final int h) {
		// Red is 16 + 25i, green is 16 + 40j and blue is 1 + 7i + 13j. Blue is at least 1, so no
		// pixel is black. For example, (0, 0) is red 16, green 16 and blue 1.
		final Frame frame = new RGB8Frame(w, h, 1);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				frame.setARGB(i, j, 0, (16 + 25 * i) << 16 | (16 + 40 * j) << 8 | (1 + 7 * i + 13 * j));
		return frame;
	}

	/** A 400 ms source of the one frame. */
	private static MemoryFrameSource source(final Frame frame) {
		final MemoryFrameSource source = new MemoryFrameSource();
		// The frame lasts 400 ms, so position 0.5 means 200 ms.
		source.addFrame(frame, 400);
		return source;
	}

	private static int lum(final int argb) {
		// The channels are weighted 30, 59 and 11, and the sum is divided by 100 in integers.
		// Pixel (0, 0) gives (480 + 944 + 11) / 100 = 14.
		return (30 * (argb >> 16 & 0xff) + 59 * (argb >> 8 & 0xff) + 11 * (argb & 0xff)) / 100;
	}

	@Test
	void filtersChainOverASource() throws IOException {
		final Frame in = picture(3, 2);
		final Invert invert = new Invert();
		invert.setSource(source(in));
		final Grayscale gray = new Grayscale();
		gray.setSource(invert);
		// Invert runs first and Grayscale works on its output.
		final Frame out = gray.getFrame(0.5);
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++)
				assertEquals(BLACK | 0x010101 * lum(~in.getARGB(i, j, 0)), out.getARGB(i, j, 0));
	}

	@Test
	void recolorScalesTheLuminanceByTheColour() throws IOException {
		final Frame in = picture(3, 2);
		final Frame out = new Recolor(source(in), new RGB(255, 128, 0)).getFrame(0);
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++) {
				final int lum = lum(in.getARGB(i, j, 0));
				// Each channel is lum * c >> 8. For lum 14 that gives red 14 * 255 >> 8 = 13,
				// green 7 and blue 0.
				assertEquals(BLACK | (lum * 255 >> 8) << 16 | (lum * 128 >> 8) << 8, out.getARGB(i, j, 0));
			}
	}

	@Test
	void colorFilterBlacksOutOnlyPixelsWithinRange() throws IOException {
		// within 10 on every channel; red 10 off; green 20 off; blue 20 off
		final int[] colours = { 0x6d5f64, 0x6e6464, 0x647864, 0x646450 };
		final Frame in = new RGB8Frame(4, 1, 1);
		for (int i = 0; i < 4; i++)
			in.setARGB(i, 0, 0, colours[i]);
		// The target is 100, 100, 100 with a range of 10. Only pixel 0 (109, 95, 100) is blacked
		// out. Pixel 1, exactly 10 off in red, stays, so the range is exclusive.
		final Frame out = new ColorFilter(source(in), 100, 100, 100, 10).getFrame(0);
		for (int i = 0; i < 4; i++)
			assertEquals(BLACK | (i == 0 ? 0 : colours[i]), out.getARGB(i, 0, 0));
	}

	@Test
	void rotate90SwapsTheDimensionsAndTurnsThePicture() throws IOException {
		final Frame in = picture(3, 2);
		final Rotate90 filter = new Rotate90();
		filter.setSource(source(in));
		final Frame out = filter.getFrame(0);
		// A 3 x 2 picture becomes 2 x 3.
		assertEquals(List.of(2, 3), List.of(out.dimI, out.dimJ));
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++)
				assertEquals(in.getARGB(i, j, 0), out.getARGB(1 - j, i, 0));
	}

	@Test
	void segmentRotate90TurnsEachBlock() throws IOException {
		final Frame in = picture(10, 5);
		final SegmentRotate90 filter = new SegmentRotate90();
		filter.setSource(source(in));
		final Frame out = filter.getFrame(0);
		// The 10 x 5 picture splits into two 5 x 5 blocks. Within its block, (x, y) lands at (4 -
		// y, x).
		for (int block = 0; block < 10; block += 5)
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 5; x++)
					assertEquals(in.getARGB(block + x, y, 0), out.getARGB(block + 4 - y, x, 0));
	}

	@Test
	void shifterMovesByItsStepPer40Millis() throws IOException {
		final Frame in = picture(4, 3);
		// position 0.5 of 400 ms: 200 ms, 5 steps
		final Frame out = new Shifter(source(in), 1, -1, 0).getFrame(0.5);
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 4; i++)
				assertEquals(in.getARGB(i, j, 0), out.getARGB((i + 5) % 4, Math.floorMod(j - 5, 3), 0));
	}

	@Test
	void hotSpotShowsThePictureAsItIsUntiltedAndTurnedWithBlackAround() throws IOException {
		final Frame in = picture(8, 6);
		final HotSpot filter = new HotSpot();
		filter.setSource(source(in));
		// With no angles set, the output bytes equal the input bytes.
		assertArrayEquals(in.pixels.array(), filter.getFrame(0).pixels.array());

		// turned 60 degrees the picture shows half as wide, each row at its height
		filter.hAngle = 60;
		final Frame out = filter.getFrame(0);
		for (int j = 0; j < 6; j++)
			for (int i = 0; i < 8; i++)
				if (i < 2 || i > 5)
					assertEquals(BLACK, out.getARGB(i, j, 0));
				else
					assertEquals(in.getARGB(0, j, 0) & 0xff00, out.getARGB(i, j, 0) & 0xff00);
	}

	private Text[] controls(final Filter filter) {
		shell = new Shell(Display.getDefault());
		filter.createPartControl(shell);
		// Only the Text children are kept, in the order the filter created them.
		return Arrays.stream(shell.getChildren()).filter(Text.class::isInstance).toArray(Text[]::new);
	}

	@AfterEach
	void disposeShell() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	void partControlEditsTheFilterFields() {
		final Shifter shifter = new Shifter();
		final Text[] texts = controls(shifter);
		// The first field holds the filter's name, followed by its three numbers. The second
		// number field, texts[2], edits j.
		assertEquals(List.of("Shifter", "0.0", "0.0", "0.0"), Arrays.stream(texts).map(Text::getText).toList());
		assertFalse(texts[0].getEditable(), "name");
		texts[2].setText("-1.5");
		assertEquals(-1.5, shifter.j);
	}

	@Test
	void partControlClampsAndIgnoresWhatDoesNotParse() {
		final Recolor recolor = new Recolor();
		final Text[] texts = controls(recolor);
		assertEquals(List.of("Recolor", "255 255 255"), Arrays.stream(texts).map(Text::getText).toList());
		// 300 is clamped to 255, while 10 and 20 are taken as they are.
		texts[1].setText("300 10 20");
		assertEquals(new RGB(255, 10, 20), recolor.rgb);
		// Two numbers do not make a colour, so the text is ignored and rgb keeps its last value.
		texts[1].setText("1 2");
		assertEquals(new RGB(255, 10, 20), recolor.rgb);
	}
}
