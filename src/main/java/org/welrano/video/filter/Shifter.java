/*
 * Filter stage that cyclically shifts the whole volume by a distance that grows with time, at i, j
 * and k voxels per frame.
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.caf.AdaptableField;
import org.welrano.video.Frame;
import org.welrano.video.IFrameSource;

public class Shifter extends Filter {

	@AdaptableField(name = "i [voxels/frame]")
	public double i;

	@AdaptableField(name = "j [voxels/frame]")
	public double j;

	@AdaptableField(name = "k [voxels/frame]")
	public double k;

	public Shifter() {
		super("Shifter");
	}

	public Shifter(IFrameSource source, double i, double j, double k) {
		super("Shifter", source);
		this.i = i;
		this.j = j;
		this.k = k;
	}

	@Override
	public boolean hasGUI() {
		return true;
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		// Time is counted in whole 40 ms frames: 1000 ms gives 25 frames, and i = 0.5 then shifts
		// by 12.
		final int millisPerFrame = 40;
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		int frameCount = timeInMSec / millisPerFrame;
		int shiftI = (int) (i * frameCount);
		int shiftJ = (int) (j * frameCount);
		int shiftK = (int) (k * frameCount);
		for (int z = 0; z < inframe.dimK; z++) {
			for (int y = 0; y < inframe.dimJ; y++) {
				for (int x = 0; x < inframe.dimI; x++) {
					// Java's % keeps the sign of the left side, so a negative shift leaves a
					// negative remainder that the next lines wrap: x = 0 with shift -3 in width 10
					// gives -3, then 7.
					int px = (x + shiftI) % frame.dimI;
					int py = (y + shiftJ) % frame.dimJ;
					int pz = (z + shiftK) % frame.dimK;
					px = (px >= 0) ? px : (px + inframe.dimI);
					py = (py >= 0) ? py : (py + inframe.dimJ);
					pz = (pz >= 0) ? pz : (pz + inframe.dimK);
					inbuf.position(inframe.pixelSize
							* (z * inframe.dimI * inframe.dimJ + y
									* inframe.dimI + x));
					outbuf.position(frame.pixelSize
							* (pz * frame.dimI * frame.dimJ + py * frame.dimI + px));
					// Only the first three bytes of each voxel are copied.
					outbuf.put(inbuf.get());
					outbuf.put(inbuf.get());
					outbuf.put(inbuf.get());
				}
			}
		}
	}

	@Override
	public String getDescription() {
		return "This filter allows the content to be cycle-shifted in the i, j, and k direction. The amount of shifting is specified in voxels per frame. Thus a value of 1 will shift the content by one voxel per frame in the given direction. Negative values shift in the opposite direction.";
	}
}
