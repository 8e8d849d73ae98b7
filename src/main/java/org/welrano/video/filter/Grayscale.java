/*
 * Filter stage that replaces each pixel's first three bytes with its luminance; any further bytes
 * of a pixel are not written.
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.video.Frame;

public class Grayscale extends Filter {

	public Grayscale() {
		super("Greyscale");
	}

	@Override
	public boolean hasGUI() {
		return false;
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		for (int index = 0; index < inbuf.capacity(); index += inframe.pixelSize) {
			final int r = inbuf.get(index + 0) & 0xff;
			final int g = inbuf.get(index + 1) & 0xff;
			final int b = inbuf.get(index + 2) & 0xff;
			// The weights sum to 100, so lum / 100 stays in 0..255; example: (255, 0, 0) gives
			// 7650 / 100 = 76.
			final int lum = 30 * r + 59 * g + 11 * b;
			final byte grey = (byte)(lum / 100);
			outbuf.put(index + 0, grey);
			outbuf.put(index + 1, grey);
			outbuf.put(index + 2, grey);
		}
	}

	@Override
	public String getDescription() {
		return "This filter converts the source to the luminance equivalent for each color resulting in a grayscale version of the source.";
	}
}
