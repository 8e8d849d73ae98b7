/*
 * Filter stage that rotates each k-slice a quarter turn, input (i, j) going to output (dimJ - 1 -
 * j, i).
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.video.Frame;

public class Rotate90 extends Filter {

	public Rotate90() {
		super("Rotate 90\u00b0");
	}

	@Override
	public void setOutputDim(int dimI, int dimJ, int dimK) {
		super.setOutputDim(dimJ, dimI, dimK);
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		for (int k = 0; k < inframe.dimK; k++) {
			for (int j = 0; j < inframe.dimJ; j++) {
				for (int i = 0; i < inframe.dimI; i++) {
					// Example for a 4 x 3 input: (0, 0) goes to (2, 0) and (3, 2) goes to (0, 3).
					copyPixel(inframe, i, j, frame, inframe.dimJ - 1 - j, i, k);
				}
			}
		}
	}

	private static final void copyPixel(Frame inframe, int x, int y,
			Frame frame, int x2, int y2, int z) {
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		inbuf.position(inframe.pixelSize
				* (z * inframe.dimI * inframe.dimJ + y * inframe.dimI + x));
		outbuf.position(frame.pixelSize
				* (z * frame.dimI * frame.dimJ + y2 * frame.dimI + x2));
		outbuf.put(inbuf.get());
		outbuf.put(inbuf.get());
		outbuf.put(inbuf.get());
	}

	@Override
	public String getDescription() {
		return "This filter rotates the source by 90\u00b0 around K-Axis.";
	}

	@Override
	public boolean hasGUI() {
		return false;
	}
}
