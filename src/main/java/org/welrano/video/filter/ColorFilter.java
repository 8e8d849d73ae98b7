/*
 * Filter stage that blacks out pixels close to one target colour. Each pixel whose red, green and
 * blue all lie strictly within range of red, green and blue has those three bytes set to zero, and
 * every other pixel is copied.
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.video.Frame;
import org.welrano.video.IFrameSource;

public class ColorFilter extends Filter {

	private int red;

	private int green;

	private int blue;

	private int range;

	public ColorFilter(IFrameSource source, int red, int green, int blue,
			int range) {
		super("Colro Filter", source);
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.range = range;
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		for (int index = 0; index < inbuf.capacity(); index += inframe.pixelSize) {
			final int r = inbuf.get(index + 0) & 0xff;
			final int g = inbuf.get(index + 1) & 0xff;
			final int b = inbuf.get(index + 2) & 0xff;
			// Example: red = 200 and range = 10 match r from 191 to 209. Only the first three
			// bytes of a pixel are written.
			if ((Math.abs(r - red) < range && Math.abs(g - green) < range && Math
					.abs(b - blue) < range)) {
				outbuf.put(index + 0, B0);
				outbuf.put(index + 1, B0);
				outbuf.put(index + 2, B0);
			} else {
				outbuf.put(index + 0, inbuf.get(index + 0));
				outbuf.put(index + 1, inbuf.get(index + 1));
				outbuf.put(index + 2, inbuf.get(index + 2));
			}
		}
	}

	@Override
	public boolean hasGUI() {
		return true;
	}

	@Override
	public String getDescription() {
		return "This filter replaces a specific color range by another color range.";
	}
}
