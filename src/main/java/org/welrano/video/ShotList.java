/*
 * Holds an ordered list of frame sources, one per shot, and builds it from a file. GIFs go through
 * SWT's ImageLoader: each frame is composited onto a shared canvas by renderFrame and stored in
 * in-memory frame sources. The frames are split into shots when getAutogenShotInfos finds a shot
 * header encoded in the frame delays. Other content types get a single source from
 * FrameSourceSinkRegistry. The dimension getters report the largest value over all shots, and
 * closeSources closes all of them.
 */
package org.welrano.video;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welrano.io.MIME;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class ShotList
{
  private ArrayList<IFrameSource> shotList = new ArrayList<IFrameSource>();

  /**
   * Used by shotListFor, which fills the list itself.
   */
  private ShotList()
  {
  }

  public ShotList(IFrameSource... frameSources)
  {
    for (IFrameSource frameSource : frameSources)
    {
      addShot(frameSource);
    }
  }

  public static ShotList shotListFor(File file) throws IOException
  {

    ShotList newList = new ShotList();

    String contentType = MIME.getContentTypeFor(file);
    // The result is null rather than an empty list when the file does not exist, no source exists
    // for its type, or the GIF yields no shots.
    if (contentType.equals("image/gif") && file.exists())
    {
      newList.loadWithImageLoader(file);
    }
    else
    {
      IFrameSource frameSource = FrameSourceSinkRegistry
          .newSource(contentType);
      if (frameSource != null && file.exists())
      {
        frameSource.open(file);
        newList.addShot(frameSource);
      }
    }

    if (newList.size() == 0)
    {
      newList = null;
    }
    return newList;
  }

  private void loadWithImageLoader(File file)
  {
    ImageLoader loader = new ImageLoader();
    loader.load(file.getAbsolutePath());

    Display display = Display.getDefault();
    // bgImageI is the canvas each frame is composited onto; bgImageK holds the canvas as it was
    // before the latest frame, for DM_FILL_PREVIOUS. Both are sized to the GIF's logical screen
    // and shared by all shots.
    final Image bgImageI = new Image(display, loader.logicalScreenWidth,
        loader.logicalScreenHeight);
    final Image bgImageK = new Image(display, loader.logicalScreenWidth,
        loader.logicalScreenHeight);
    final GC gc = new GC(bgImageI);

    // Called before any rendering because it rewrites the delays of header-described frames to
    // their clip's animation delay.
    ShotInfo[] shotInfos = getAutogenShotInfos(loader);
    if (shotInfos.length == 0)
    {
      MemoryFrameSource frameSource = new MemoryFrameSource();
      for (ImageData id : loader.data)
      {
        Frame frame = renderFrame(display, loader.backgroundPixel, id, bgImageI, bgImageK,
            gc);
        // GIF delays are in hundredths of a second, so multiplying by 10 gives milliseconds.
        frameSource.addFrame(frame, id.delayTime * 10);
      }
      addShot(frameSource);
    }
    else
    {
      for (int si = 0; si < shotInfos.length; si++)
      {
        MemoryFrameSource frameSource = new MemoryFrameSource();

        // Takes frames at even offsets within the clip: startFrame, startFrame + 2, and so on.
        for (int fi = 0; fi < shotInfos[si].clipLength; fi += 2)
        {
          int frameIndex = fi + shotInfos[si].startFrame;
          ImageData id = loader.data[frameIndex];
          Frame frame = renderFrame(display, loader.backgroundPixel, id, bgImageI, bgImageK,
              gc);
          frameSource.addFrame(frame, id.delayTime * 10);
        }
        addShot(frameSource);
      }
    }
    // dispose of the GC and the two background buffers
    gc.dispose();
    bgImageK.dispose();
    bgImageI.dispose();
  }

	public static Frame renderFrame(Display display, int backgroundPixel, final ImageData id, final Image bgImageI,
			final Image bgImageK, GC gc) {
		Color bgColor = null;
		// A background pixel of -1 means none is given, so white is used; otherwise the colour
		// comes from this frame's palette.
		if (backgroundPixel == -1) {
			bgColor = new Color(display, 255, 255, 255);
		} else {
			bgColor = new Color(display, id.palette.getRGB(backgroundPixel));
		}
		// Applies this frame's disposal method to the canvas before drawing it: fill the whole
		// canvas with the background colour, or restore the copy saved before the previous frame.
		// Any other method leaves the canvas as is.
		switch (id.disposalMethod) {
		case SWT.DM_FILL_BACKGROUND:
			gc.setBackground(bgColor);
			gc.fillRectangle(bgImageI.getBounds());
			break;
		case SWT.DM_FILL_PREVIOUS:
			gc.drawImage(bgImageK, 0, 0);
			break;
		default:
			break;
		}
		// Keeps the picture before this frame in bgImageK, for a later frame that restores it.
		final GC gcK = new GC(bgImageK);
		gcK.drawImage(bgImageI, 0, 0);
		gcK.dispose();
		// Drawn at the frame's own offset, since a GIF frame may cover only part of the logical
		// screen.
		Image img = new Image(display, id);
		// copy to background buffer
		gc.drawImage(img, id.x, id.y);
		img.dispose();

		bgColor.dispose();
		// Returns a snapshot of the whole canvas, so every frame has the full logical screen size.
		return Frame.newFrame(bgImageI.getImageData());
	}
	
  public static ShotInfo[] getAutogenShotInfos(ImageLoader loader)
  {
    ArrayList<ShotInfo> infoList = new ArrayList<ShotInfo>();

    // the first frame's delay time encodes the shot count, offset by 10
    int shotCount = loader.data[0].delayTime - 10;
    // make sure there are enough frames to hold the shot headers
    if (shotCount > 0 && loader.data.length > shotCount * 2 + 1)
    {
      // Example: a first delay of 12 gives 2 shots and needs more than 5 frames; clip lengths 3
      // and 4 then give shots starting at frames 0 and 3. Start frames count from frame 0, header
      // frames included.
      int startFrame = 0;

      // the delay times of frames 2i+1 and 2i+2 carry the clip length and the
      // animation delay of shot i
      for (int shotIndex = 0; shotIndex < shotCount; shotIndex++)
      {
        int clipLength = loader.data[shotIndex * 2 + 1].delayTime;
        int animationDelay = loader.data[shotIndex * 2 + 2].delayTime;

        ShotInfo shotInfo = new ShotInfo(clipLength, animationDelay,
            startFrame);
        startFrame = startFrame + shotInfo.clipLength;

        // A negative length or a clip running past the last frame rejects the whole header. The
        // empty result makes the caller play the GIF as a single shot.
        if (clipLength < 0 || startFrame > loader.data.length)
        {
          return new ShotInfo[] {};
        }

        infoList.add(shotInfo);
      }

      // set the delay time of every frame of a clip to the clip's animation
      // delay
      for (int shotIndex = 0; shotIndex < shotCount; shotIndex++)
      {
        ShotInfo shotInfo = infoList.get(shotIndex);
        for (int fi = shotInfo.startFrame; fi < shotInfo.startFrame
            + shotInfo.clipLength; fi++)
        {
          // Writes into the loader's ImageData, which the caller reads afterwards when it stores
          // frame delays.
          loader.data[fi].delayTime = shotInfo.animationDelay;
        }
      }
    }

    // Empty when the first delay is 10 or less or there are too few frames for the header.
    return infoList.toArray(new ShotInfo[] {});
  }

  /**
   * One shot's clip length and animation delay, both read from header delays, plus its first frame
   * index; toString prints start:length:delay.
   */
  public static final class ShotInfo
  {
    public int clipLength;
    public int animationDelay;
    public int startFrame;
    public Image image;

    ShotInfo(int clipLength, int animationDelay, int startFrame)
    {
      this.clipLength = clipLength;
      this.animationDelay = animationDelay;
      this.startFrame = startFrame;
    }

    @Override
    public String toString()
    {
      return startFrame + ":" + clipLength + ":" + animationDelay;
    }

  }


  public void addShot(IFrameSource newFrameSource)
  {
    shotList.add(newFrameSource);
  }

  public void removeShot(IFrameSource iFrameSource)
  {
    shotList.remove(iFrameSource);
  }

  public int size()
  {
    return shotList.size();
  }

  /**
	 * @return the maximum dimI of all frame sources
	 */
	public int getDimI() {
		// Zero when the list is empty; the same holds for getDimJ and getDimK.
		int max = 0;
		for (IFrameSource source : shotList) {
			max = Math.max(max, source.getDimI());
		}
		return max;
	}

	/**
	 * @return the maximum dimJ of all frame sources
	 */
	public int getDimJ() {
		int max = 0;
		for (IFrameSource source : shotList) {
			max = Math.max(max, source.getDimJ());
		}
		return max;
	}

	/**
	 * @return the maximum dimK of all frame sources
	 */
	public int getDimK() {
		int max = 0;
		for (IFrameSource source : shotList) {
			max = Math.max(max, source.getDimK());
		}
		return max;
	}

  /**
   * Returns the backing list itself, so changes made through it change this ShotList.
   */
  public List<IFrameSource> getShots()
  {
    return shotList;
  }

  public void closeSources() throws IOException
  {
    // Every source is closed even if earlier ones fail; only the last IOException is rethrown.
    IOException ioe = null;
    for (IFrameSource fs : getShots())
    {
      try
      {
        fs.close();
      }
      catch (IOException e)
      {
        ioe = e;
      }
    }
    if (ioe != null)
    {
      throw ioe;
    }
  }

}
