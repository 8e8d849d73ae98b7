package org.welrano.video.filter;

import org.welrano.caf.AdaptableField;
import org.welrano.video.Frame;

public class HotSpot extends Filter {

	/**
	 * The projection's parameters, which filter reads: the picture's turns in degrees, the
	 * camera's distance (the picture is one unit wide) and the magnification.
	 */
	@AdaptableField(name = "Horizontal Angle", min = -360.0, max = 360.0)
	public double hAngle;

	@AdaptableField(name = "Vertical Angle", min = -360.0, max = 360.0)
	public double vAngle;

	@AdaptableField(name = "Distance [meters]", min = 1.0, max = 100.0)
	public double distance = 10.0;

	@AdaptableField(name = "Scale Factor", min = 0.1, max = 10.0)
	public double scale = 1.0;

	public HotSpot() {
		super("HotSpot");
	}

	/**
	 * Inverse mapping: the ray from the camera at (0, 0, distance) through each output pixel meets
	 * the turned plane, and the nearest input pixel there is copied; pixels that see no picture
	 * are black. At angles 0 and scale 1 the output equals the input.
	 */
	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		final double ch = Math.cos(Math.toRadians(hAngle)), sh = Math.sin(Math.toRadians(hAngle));
		final double cv = Math.cos(Math.toRadians(vAngle)), sv = Math.sin(Math.toRadians(vAngle));
		// The turned plane's axes: across (e), up (f) and its normal (n).
		final double[] e = { ch, sh * sv, -sh * cv };
		final double[] f = { 0, cv, sv };
		final double[] n = { sh, -ch * sv, ch * cv };
		// An output pixel spans this many picture widths on the untilted plane.
		final double unit = 1.0 / (frame.dimI * scale);
		for (int k = 0; k < frame.dimK; k++) {
			for (int j = 0; j < frame.dimJ; j++) {
				for (int i = 0; i < frame.dimI; i++) {
					final double u = (i + 0.5 - frame.dimI / 2.0) * unit;
					final double v = (j + 0.5 - frame.dimJ / 2.0) * unit;
					// The ray (0, 0, d) + t (u, v, -d) meets the plane at t; the plane lies behind
					// the camera when t <= 0, along the ray when t is not finite.
					final double t = distance * n[2] / (distance * n[2] - u * n[0] - v * n[1]);
					final double px = t * u, py = t * v, pz = distance * (1 - t);
					// The hit point along the plane's axes, in input pixels from the picture's corner.
					final int x = (int) Math.floor((px * e[0] + py * e[1] + pz * e[2]) * inframe.dimI
							+ inframe.dimI / 2.0);
					final int y = (int) Math.floor((px * f[0] + py * f[1] + pz * f[2]) * inframe.dimI
							+ inframe.dimJ / 2.0);
					final boolean seen = t > 0 && t < Double.POSITIVE_INFINITY && x >= 0 && x < inframe.dimI
							&& y >= 0 && y < inframe.dimJ && k < inframe.dimK;
					frame.setARGB(i, j, k, seen ? inframe.getARGB(x, y, k) : 0xff000000);
				}
			}
		}
	}

	@Override
	public String getDescription() {
		return "The HotSpot filter projects the input frame into the output frame under the given horizontal and vertical angle from a distance with a scaling.";
	}

	@Override
	public boolean hasGUI() {
		return true;
	}
}
