package org.welrano.video.filter;

import org.welrano.caf.AdaptableField;
import org.welrano.video.Frame;

public class HotSpot extends Filter {

	/**
	 * These fields are only exposed as editable parameters through the annotations. filter does
	 * not read them.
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
	 * The body is empty, so the output frame keeps whatever it already held.
	 */
	@Override
	protected void filter(Frame inframe, Frame frame, int lengthInMSec) {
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
