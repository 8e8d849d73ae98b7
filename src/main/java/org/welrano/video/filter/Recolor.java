/*
 * Filter stage that tints a greyscale image: each pixel's luminance, weighted 30/59/11 as in
 * Grayscale, is multiplied by the chosen colour's channels.
 */
package org.welrano.video.filter;

import java.nio.ByteBuffer;

import org.welrano.caf.AdaptableField;
import org.welrano.video.Frame;
import org.welrano.video.IFrameSource;
import org.eclipse.swt.graphics.RGB;

public class Recolor extends Filter {

	/**
	 * White by default, so the unchanged filter yields plain grey.
	 */
	@AdaptableField(name = "Color", min = 0.0, max = 255.0)
	public RGB rgb = new RGB(255, 255, 255);

	public Recolor() {
		super("Recolor");
	}

	public Recolor(IFrameSource source, RGB rgb) {
		super("Recolor", source);
		this.rgb = rgb;
	}

	@Override
	protected void filter(Frame inframe, Frame frame, int timeInMSec) {
		ByteBuffer inbuf = inframe.pixels;
		ByteBuffer outbuf = frame.pixels;
		for (int index = 0; index < inbuf.capacity(); index += inframe.pixelSize) {
			final int r = inbuf.get(index + 0) & 0xff;
			final int g = inbuf.get(index + 1) & 0xff;
			final int b = inbuf.get(index + 2) & 0xff;

			final int lum = (30 * r + 59 * g + 11 * b) / 100;
			// Shifting right by 8 divides by 256, so a channel of 255 scales luminance by 255/256:
			// lum 200 with red 255 gives 51000 >> 8 = 199.
			outbuf.put(index + 0, (byte) ((lum * rgb.red) >> 8));
			outbuf.put(index + 1, (byte) ((lum * rgb.green) >> 8));
			outbuf.put(index + 2, (byte) ((lum * rgb.blue) >> 8));
		}
	}

	@Override
	public boolean hasGUI() {
		return true;
	}

	@Override
	public String getDescription() {
		return "This filter first calculates the luminosity of an input voxels an multiplies the luminances by specified color resulting in the source converted to a luminance equivalent shades of the input color.";
	}
}
