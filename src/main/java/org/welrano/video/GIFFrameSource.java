/*
 * Loads an animated GIF with SWT's ImageLoader and plays it back through an in-memory frame
 * source. Both open methods create a fresh MemoryFrameSource, decode the images, and composite
 * each one through ShotList.renderFrame onto shared off-screen images, adding the result together
 * with its delay. Every playback method delegates, so open must come before them, and after close
 * they fail on the null delegate.
 */
package org.welrano.video;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.welrano.rcp.IDUtilities;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class GIFFrameSource implements IMetaDataFrameSource {
	
	private MemoryFrameSource delegate;
	private Map<String, String> metadata;
	private double merit;

	@Override
	public void open(File file) {
		delegate = new MemoryFrameSource();
		// World-file metadata is read only when opening a file; the stream path keeps whatever
		// metadata was already held, creating a map if there is none.
		metadata = StillFrameSource.readWorldFile(metadata, file);
		open(file.getAbsolutePath(), ImageLoader::load);
	}

	@Override
	public void open(InputStream in, String ext) {
		delegate = new MemoryFrameSource();
		open(in, ImageLoader::load);
	}
	
	private<T> void open(T data, BiConsumer<ImageLoader,T> method) {
		ImageLoader loader = new ImageLoader();
		method.accept(loader, data);
		Display display = Display.getDefault();
		// Both images use the logical screen size, because GIF frames may cover only part of that
		// screen.
		Image image = new Image(display,loader.logicalScreenWidth,loader.logicalScreenHeight);
		Image backImage = new Image(display,loader.logicalScreenWidth,loader.logicalScreenHeight);
		GC gc = new GC(image);
		for (ImageData id : loader.data) {
			Frame frame = ShotList.renderFrame(display,loader.backgroundPixel,id, image, backImage, gc);
			// GIF delays are in hundredths of a second; multiplying by 10 gives milliseconds, so a
			// delay of 7 becomes 70 ms.
			delegate.addFrame(frame,id.delayTime * 10);
		}
		// SWT images and GCs hold native resources and must be disposed explicitly once all frames
		// are rendered.
		gc.dispose();
		backImage.dispose();
		image.dispose();
		if (metadata == null) {
			metadata = new HashMap<>();
		}
		metadata.put(SIZE_X,Integer.toString(loader.logicalScreenWidth));
		metadata.put(SIZE_Z,Integer.toString(loader.logicalScreenHeight));
	}
	
	@Override
	public String getId() {
		return IDUtilities.id(GIFFrameSource.class);
	}

	@Override
	public void close() {
		delegate = null;
	}

	@Override
	public int getDimI() {
		return delegate.getDimI();
	}

	@Override
	public int getDimJ() {
		return delegate.getDimJ();
	}

	@Override
	public int getDimK() {
		return delegate.getDimK();
	}

	@Override
	public Frame getFrame(double startTime) {
		return delegate.getFrame(startTime);
	}

	@Override
	public int getNominalLengthInMillis() {
		return delegate.getNominalLengthInMillis();
	}

	@Override
	public float getNominalFramesPerSecond() {
		return delegate.getNominalFramesPerSecond();
	}

	@Override
	public boolean hasMetaDataSupport() {
		return true;
	}

	@Override
	public Map<String, String> getMetadata() {
		return metadata;
	}

	@Override
	public double getMerit() {
		return merit;
	}
	
	@Override
	public void setMerit(double merit) {
		this.merit = merit;
	}

	@Override
	public IFrameSource newSourceInstance() {
		return new GIFFrameSource();
	}

}
