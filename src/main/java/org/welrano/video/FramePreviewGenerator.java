/*
 * Builds a small preview image for a video or still file and stores descriptive properties on the
 * workspace file along the way. preview loads a ShotList and calls putProperties. It then draws
 * either a strip of tiles (one per shot, or several samples of a single shot) or a fitted still
 * frame. The finished image goes through setColorPropeties before the sources are closed and the
 * image is converted for SWT. The class acts as its own ImageObserver for the scaled AWT images.
 */
package org.welrano.video;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.welrano.img.ImageScaler;
import org.welrano.io.WorkspaceResources;
import org.welrano.preview.AbstractPreviewGenerator;
import org.welrano.rcp.Log;
import org.welrano.ui.SWTUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class FramePreviewGenerator extends AbstractPreviewGenerator implements ImageObserver {

	private static final Log log = Activator.getDefault().log;

	public static final String PI_LENGTH = "length";

	public static final String PI_WIDTH = "width";

	public static final String PI_HEIGHT = "height";

	public static final String PS_FORMAT = "format";

	public static final String PI_BITS_PER_PIXEL = "bitsPerPixel";

	public static final String PS_COORD_SYS = "coordSysLabel";

	public static final String PB_COLOR = "color";

	public static final String PF_HUE = "hue";

	public static final String PF_SATURATION = "saturation";

	public static final String PF_BRIGHTNESS = "brightness";

	public static final String PF_SHOTS = "shots";

	public FramePreviewGenerator() {
		super(new String[] { PI_LENGTH, PI_WIDTH, PS_FORMAT, PI_BITS_PER_PIXEL, PI_HEIGHT, PB_COLOR, PF_HUE,
				PF_SATURATION, PF_BRIGHTNESS, PF_SHOTS });
	}

	@Override
	public String[] getContentTypes() {
		return FrameSourceSinkRegistry.getSupportedSourceTypes();
	}

	/**
	 * Width and height come from the shot list; format, bit depth and coordinate-system label come
	 * only from the first shot's frame at position 0.5, so an empty shot list yields just width
	 * and height. FloatFrame and Grey16Frame are both reported as Grey.
	 */
	public static void putProperties(final IFile file, final ShotList shotList) throws CoreException, IOException {
		putProperty(file, PI_WIDTH, shotList.getDimI());
		putProperty(file, PI_HEIGHT, shotList.getDimJ());
		final Iterator<IFrameSource> it = shotList.getShots().iterator();
		if (it.hasNext()) {
			final IFrameSource frameSource = it.next();
			final Frame frame = frameSource.getFrame(0.5);
			if (frame instanceof FloatFrame) {
				putProperty(file, FramePreviewGenerator.PS_FORMAT, "Grey");
			} else if (frame instanceof Grey16Frame) {
				putProperty(file, FramePreviewGenerator.PS_FORMAT, "Grey");
			} else if (frame instanceof RGBA8Frame) {
				putProperty(file, FramePreviewGenerator.PS_FORMAT, "RGBA");
			} else if (frame instanceof RGB8Frame) {
				putProperty(file, FramePreviewGenerator.PS_FORMAT, "RGB");
			} else {
				putProperty(file, FramePreviewGenerator.PS_FORMAT, "<unknown>");
			}
			// Bits per pixel is pixelSize times 8, e.g. a pixelSize of 4 gives 32; Grey16Frame
			// frames get no bits-per-pixel property.
			if (!(frame instanceof Grey16Frame)) {
				putProperty(file, FramePreviewGenerator.PI_BITS_PER_PIXEL, frame.pixelSize * 8);
			}
			if (frameSource instanceof IMetaDataFrameSource) {
				final IMetaDataFrameSource metaDataFrameSource = (IMetaDataFrameSource) frameSource;
				final Map<String, String> metadata = metaDataFrameSource.getMetadata();
				if (metadata != null) {
					if (metadata.get(PS_COORD_SYS) != null) {
						putProperty(file, PS_COORD_SYS, metadata.get(PS_COORD_SYS));
					}
				}
			}
		}
	}

	@Override
	public Image preview(final IFile f, final int w, final int h) {
		try {
			final ShotList shotList = ShotList.shotListFor(WorkspaceResources.toFile(f));
			putProperties(f, shotList);
			// Still versus moving is decided by the first shot alone; an empty shot list makes
			// get(0) throw, which the catch below turns into a logged warning and a null result.
			final boolean singleFrameSource = shotList.getShots().get(0) instanceof IStillFrameSource;
			BufferedImage preview = null;
			Graphics g = null;
			if (!singleFrameSource) {
				// The length property is the sum of every shot's nominal length in milliseconds,
				// e.g. 4000 and 2500 give 6500; only moving sources get it.
				int timeLengthMilli = 0;
				final Iterator<IFrameSource> it = shotList.getShots().iterator();
				while (it.hasNext()) {
					final IFrameSource shot = it.next();
					timeLengthMilli += shot.getNominalLengthInMillis();
				}
				putProperty(f, PI_LENGTH, timeLengthMilli);
				preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				g = preview.getGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
				g.setFont(new Font("SansSerif", Font.BOLD, 12));
				// With several shots each contributes one tile from its middle frame, labelled
				// with its zero-based index at baseline 12 to suit the 12-point font.
				if (shotList.getShots().size() > 1) {
					putProperty(f, PF_SHOTS, shotList.size());
					int x = 0;
					int shotNumber = 0;
					final Iterator<IFrameSource> it2 = shotList.getShots().iterator();
					while (it2.hasNext()) {
						final IFrameSource shot = it2.next();
						final Frame shotFrame = shot.getFrame(0.5);
						final BufferedImage image = shotFrame.toBufferedImage();
						// A negative width asks AWT to keep the aspect ratio, so each tile is h
						// pixels tall and proportionally wide.
						final java.awt.Image shotImage = image.getScaledInstance(-h, h, java.awt.Image.SCALE_SMOOTH);
						// Before drawing, the slot starting at x is filled with a copy of the area
						// just to its left; drawImage then paints the new tile over it.
						g.copyArea(x - shotImage.getWidth(this), 0, shotImage.getWidth(this), shotImage.getHeight(this),
								shotImage.getWidth(this), 0);
						g.drawImage(shotImage, x, 0, this);
						g.drawString(Integer.toString(shotNumber), x + 2, 12);
						// The next tile starts after this tile's width, derived from the source
						// aspect ratio, plus a 2-pixel gap: a 640x480 frame in a 90-pixel-high
						// preview advances x by 120 + 2 = 122.
						x += (int) ((((double) image.getWidth()) / image.getHeight()) * preview.getHeight());
						x += 2;
						shotNumber++;
					}
				} else {
					final IFrameSource shot = shotList.getShots().get(0);
					// A single moving shot is sampled as many times as whole tiles fit across the
					// width: for w = 400, h = 90 and 640x480 frames a tile is 120 wide, and 400 /
					// 120 = 3.33 gives 3 tiles at positions 0, 0.5 and 1. At least one tile is
					// drawn even if none fits.
					final double singleShotWidth = ((double) h * shot.getDimI()) / shot.getDimJ();
					final double numShots = ((double) preview.getWidth()) / singleShotWidth;
					final double scale = ((double) h / shot.getDimJ());
					int x = 0;
					for (int i = 0; i < Math.max(1, (int) numShots); i++) {
						// Samples are spread from 0 to 1 inclusive: with 5 tiles, positions 0,
						// 0.25, 0.5, 0.75 and 1; a single tile takes position 0.
						final Frame shotFrame = shot.getFrame(i / Math.max(1.0, (int) numShots - 1.0));
						final BufferedImage image = shotFrame.toBufferedImage();
						final java.awt.Image shotImage = image.getScaledInstance((int) (shot.getDimI() * -scale),
								(int) (shot.getDimJ() * scale), java.awt.Image.SCALE_SMOOTH);
						g.copyArea(x - ((int) singleShotWidth), 0, (int) singleShotWidth, h, (int) singleShotWidth, 0);
						g.drawImage(shotImage, x, 0, this);
						x += (int) singleShotWidth;
					}
				}
			} else {
				// A still source gets no tile strip: its middle frame is scaled to the rectangle
				// fitInto returns within w by h, and the preview takes that size instead of w by
				// h.
				final IFrameSource stillFrameSource = shotList.getShots().get(0);
				final Frame frame = stillFrameSource.getFrame(0.5);
				final BufferedImage image = frame.toBufferedImage();
				final Rectangle imageRect = new Rectangle(0, 0, image.getWidth(), image.getHeight());
				final Rectangle previewRect = new Rectangle(0, 0, w, h);
				final Rectangle fittedImageRect = SWTUtilities.fitInto(imageRect, previewRect);
				preview = new BufferedImage(fittedImageRect.width, fittedImageRect.height, BufferedImage.TYPE_INT_RGB);
				g = preview.getGraphics();
				g.drawImage(image.getScaledInstance(fittedImageRect.width, fittedImageRect.height,
						java.awt.Image.SCALE_SMOOTH), 0, 0, this);
			}
			g.dispose();
			setColorPropeties(preview, f);
			shotList.closeSources();
			return ImageScaler.toSWTImage(preview);
		} catch (final Throwable t) {
			log.warning(t);
		}
		return null;
	}

	/**
	 * Only pixels whose channel mean v lies in 8..247 are counted, so near-black and near-white
	 * areas do not sway the averages. A counted pixel is colored when red differs from v by more
	 * than 10, green by more than 6 or blue by more than 16: (200,120,100) has v = 140 and red off
	 * by 60, so it is colored, while (130,128,126) is grey.
	 */
	public static void setColorPropeties(final BufferedImage preview, final IFile f) {
		try {
			int colorPixels = 0;
			int totalPixels = 0;
			double hueSum = 0.0;
			double saturationSum = 0.0;
			double brightnessSum = 0.0;
			int rgb[] = new int[3];
			float[] hsb = new float[3];
			for (int x = preview.getWidth(); --x >= 0;) {
				for (int y = preview.getHeight(); --y >= 0;) {
					int rgbv = preview.getRGB(x, y);
					rgb[0] = (rgbv >> 16) & 255;
					rgb[1] = (rgbv >> 8) & 255;
					rgb[2] = rgbv & 255;
					int v = (rgb[0] + rgb[1] + rgb[2]) / 3;
					if (v >= 8 && v <= 247) {
						Color.RGBtoHSB(rgb[0], rgb[1], rgb[2], hsb);
						hueSum += hsb[0];
						saturationSum += hsb[1];
						brightnessSum += hsb[2];
						if (Math.abs(rgb[0] - v) > 10)
							++colorPixels;
						else if (Math.abs(rgb[1] - v) > 6)
							++colorPixels;
						else if (Math.abs(rgb[2] - v) > 16)
							++colorPixels;
						totalPixels++;
					}
				}
			}
			try {
				if (totalPixels == 0) {
					putProperty(f, PB_COLOR, false);
				} else {
					// The color flag is true when more than 4 percent of counted pixels are
					// colored, e.g. 500 of 10000 gives 0.05; with no counted pixels it is false.
					final double colorRatio = (((double) colorPixels) / totalPixels);
					final boolean hasColor = colorRatio > 0.04;
					putProperty(f, PB_COLOR, hasColor);
				}
			} catch (CoreException ce) {
				// ignore
			}
			// The sums become means over the counted pixels and stay 0 when there are none.
			// RGBtoHSB yields components in 0..1, so the means stay in that range as well. Errors
			// writing these properties are swallowed by the outer catch.
			if (totalPixels > 0) {
				hueSum /= totalPixels;
				saturationSum /= totalPixels;
				brightnessSum /= totalPixels;
			}
			checkRange(hueSum, PF_HUE);
			checkRange(saturationSum, PF_SATURATION);
			checkRange(brightnessSum, PF_BRIGHTNESS);
			putProperty(f, PF_HUE, hueSum);
			putProperty(f, PF_SATURATION, saturationSum);
			putProperty(f, PF_BRIGHTNESS, brightnessSum);
		} catch (Throwable t) {
			// ignore
		}
	}

	private static void checkRange(final double value, final String s) {
		if (value < 0.0 || value > 1.0)
			log.warning(s + " not in [0..1] (" + value + ")");
	}

	@Override
	public boolean imageUpdate(final java.awt.Image img, final int infoflags, final int x, final int y, final int w,
			final int h) {
		// Returning true asks for further updates until the image reports all bits, an error or an
		// abort.
		return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;
	}

}
