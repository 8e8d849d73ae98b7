package org.welrano.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Scales and converts AWT images, and turns them into SWT images.
 */
public class ImageScaler {

	/**
	 * An observer for drawing images: it asks for more updates until the image is complete or
	 * has failed.
	 */
	public static final ImageObserver AWT_OBSERVER = (img, infoflags, x, y, width, height) ->
			(infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;

	/**
	 * Returns a new image of exactly w x h, drawn with the interpolation hint (one of the
	 * RenderingHints.VALUE_INTERPOLATION_* values). With higherQuality, a downscale is done in
	 * steps that halve the size until the target is reached. The source's image type is kept,
	 * except custom and indexed types, which become TYPE_INT_ARGB when the image has alpha and
	 * TYPE_INT_RGB otherwise. 16-bit grey keeps its full sample depth.
	 */
	public static BufferedImage getScaledInstance(final BufferedImage img, final int w, final int h,
			final Object hint, final boolean higherQuality) {
		int type = img.getType();
		// TYPE_CUSTOM can't be passed to new BufferedImage, and the indexed types would get a
		// fixed default palette, so all of them become an int type.
		if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED
				|| type == BufferedImage.TYPE_BYTE_BINARY)
			type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage result = img;
		// Without higherQuality, the first step goes straight to w x h and the loop runs once.
		int stepW = higherQuality ? img.getWidth() : w;
		int stepH = higherQuality ? img.getHeight() : h;
		do {
			// Each side halves but never goes below the target; a side at or under the target
			// jumps straight to it, so an upscale takes one step. E.g. 1000 to 300 goes 500, then
			// 300.
			stepW = stepW > w ? Math.max(stepW / 2, w) : w;
			stepH = stepH > h ? Math.max(stepH / 2, h) : h;
			final BufferedImage step = new BufferedImage(stepW, stepH, type);
			if (type == BufferedImage.TYPE_USHORT_GRAY) {
				// Graphics2D scales 16-bit grey through 8 bits; the transform op keeps all 16.
				final AffineTransform scale = AffineTransform.getScaleInstance(
						(double) stepW / result.getWidth(), (double) stepH / result.getHeight());
				// The op writes into step, which already has the step size and type.
				new AffineTransformOp(scale, new RenderingHints(RenderingHints.KEY_INTERPOLATION, hint))
						.filter(result, step);
			} else {
				final Graphics2D g = step.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
				g.drawImage(result, 0, 0, stepW, stepH, AWT_OBSERVER);
				g.dispose();
			}
			result = step;
		} while (stepW != w || stepH != h);
		return result;
	}

	/**
	 * Returns a new image of the given BufferedImage type with img drawn into it, e.g. 16-bit grey
	 * into TYPE_BYTE_GRAY (which keeps the high byte of each sample).
	 */
	public static BufferedImage toBufferedImage(final BufferedImage img, final int type) {
		// Drawing converts through the two colour models, so any source type can be drawn into any
		// target type.
		final BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), type);
		final Graphics2D g = result.createGraphics();
		g.drawImage(img, 0, 0, AWT_OBSERVER);
		g.dispose();
		return result;
	}

	/**
	 * Returns an SWT image on the default Display with the same pixels, and its alpha when the
	 * image has alpha. The caller disposes it.
	 */
	public static Image toSWTImage(final BufferedImage img) {
		final boolean hasAlpha = img.getColorModel().hasAlpha();
		final int type = hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		// Other types are drawn first, so their colours convert as they do when drawn.
		final BufferedImage rgb = img.getType() == type ? img : toBufferedImage(img, type);
		final int w = rgb.getWidth();
		// This direct palette matches getRGB's 0xRRGGBB layout, so rows are copied over unchanged.
		final ImageData data = new ImageData(w, rgb.getHeight(), 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		final int[] row = new int[w];
		final byte[] alphas = new byte[w];
		for (int y = 0; y < data.height; y++) {
			rgb.getRGB(0, y, w, 1, row, 0, w);
			data.setPixels(0, y, w, row, 0);
			if (hasAlpha) {
				for (int x = 0; x < w; x++)
					alphas[x] = (byte) (row[x] >>> 24);
				data.setAlphas(0, y, w, alphas, 0);
			}
		}
		// Display.getDefault creates a display when none exists yet.
		return new Image(Display.getDefault(), data);
	}
}
