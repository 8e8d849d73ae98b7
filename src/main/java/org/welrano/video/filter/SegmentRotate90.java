/*
 * Filter stage that rotates each 5 x 5 block of every k-slice a quarter turn in place, keeping the
 * frame's size.
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.video.Frame;

public class SegmentRotate90 extends Filter {

	public SegmentRotate90() {
		super("Segment Rotate 90\u00b0");
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		for (int k = 0; k < inframe.dimK; k++) {
			for (int j = 0; j < inframe.dimJ; j += 5) {
				for (int i = 0; i < inframe.dimI; i += 5) {
					for (int y = 0; y < 5; y++) {
						for (int x = 0; x < 5; x++) {
							// Within a block, (x, y) goes to (4 - y, x): (0, 0) goes to (4, 0) and
							// (1, 2) goes to (2, 1).
							copyPixel(inframe, i + x, j + y, frame, i
									+ (4 - y), j + x, k);
						}
					}
				}
			}
		}
	}

	private static final void copyPixel(Frame inframe, int x, int y,
			Frame frame, int x2, int y2, int z) {
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		// The offset is pixelSize times the linear voxel index; the relative gets and puts then
		// copy three bytes and move both positions past them.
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
		return "This filter rotates the source per segment by 90\u00b0.";
	}

	@Override
	public boolean hasGUI() {
		return false;
	}
}
