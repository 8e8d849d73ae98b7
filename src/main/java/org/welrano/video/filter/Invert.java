/*
 * Filter stage that inverts every byte of the frame, alpha included when present.
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.video.Frame;

public class Invert extends Filter {
	public Invert() {
		super("Invert");
	}

	@Override
	public boolean hasGUI() {
		return false;
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		// clear() resets both positions to zero so the relative get and put walk the whole buffer;
		// byte 32 becomes 223.
		inbuf.clear();
		outbuf.clear();
		for (int index = 0; index < inbuf.capacity(); index += 1) {
			final int i = inbuf.get() & 0xff;
			outbuf.put((byte) (255 - i));
		}
	}

	@Override
	public String getDescription() {
		return "This filter creates an inverted version of the source.";
	}
}
