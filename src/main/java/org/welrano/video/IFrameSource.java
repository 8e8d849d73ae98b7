package org.welrano.video;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Produces frames addressed by normalized position; sources are ranked by merit and created per
 * use through newSourceInstance.
 */
public interface IFrameSource extends Closeable {

	/**
	 * use the maximum possible val as duration if you know the duration of the stream is unknown    
	 */
	public static final int STREAM = Integer.MAX_VALUE;

	/**
	 * Read once from Activator when the interface is initialized.
	 */
	public static final int MAX_FRAME_SIZE = Activator.getMaxFrameSize();

	/**
	 * pixel offset on x axis for panned images
	 */
	public static final String OFF_X = "offX";
	
	/**
	 * pixel offset on z axis for panned images
	 */
	public static final String OFF_Z = "offZ";
	
	/**
	 * overall pixel width for panned images
	 */
	public static final String SIZE_X = "sizeX";
	
	/***
	 * overall pixel height for panned images
	 */
	public static final String SIZE_Z = "sizeZ";
	
	/**
	 * open a local file to read from.
	 * 
	 * @param _file
	 *            the file to read from.
	 * @throws IOException
	 *             if the file can't be opened or read from.
	 */
	public abstract void open(File _file) throws IOException;

	/**
	 * open a input stream to read from, using the specified mimetype
	 * 
	 * @param _stream
	 *            the stream to read from.
	 * @param _mimeType
	 *            the mime type of the stream content.
	 * @throws IOException
	 *             if the stream can't be opened or read from.
	 */
	public abstract void open(InputStream _stream, String _mimeType) throws IOException;

	/**
	 * Get the original width of the frames that this object creates
	 * 
	 */
	public abstract int getDimI();

	/**
	 * get the original Height of the frames that this object creates
	 * 
	 * @return Height
	 */
	public abstract int getDimJ();

	/**
	 * get the depth of the frames that this object creates
	 * 
	 * @return Depth
	 */
	public abstract int getDimK();

	/**
	 * Get frame at specified position. Since the square might be reused, the frame should not be modified by caller.
	 * 
	 * @param pos
	 *            the normalized position in the stream
	 * 
	 * @return the square at a certain position
	 * 
	 * @throws IOException
	 *             for any issues creating the frame
	 */
	public abstract Frame getFrame(double pos) throws IOException;

	/**
	 * @return the length of the stream
	 * 
	 */
	public abstract int getNominalLengthInMillis();

	/**
	 * @return the nominal frame rate of the stream
	 * 
	 */
	public abstract float getNominalFramesPerSecond();

	/**
	 * Identifies the kind of source; MemoryFrameSource shares one id across all its instances.
	 */
	public abstract String getId();

	/**
	 * some metric on how well the component is working
	 * 
	 * @return a value as high as possible the Double.MAX_VALUE stands for "perfect"
	 */
	public abstract double getMerit();

	/**
	 * Higher merit ranks a source ahead of others; Double.MAX_VALUE means perfect.
	 */
	public abstract void setMerit(double figureOfMerit);

	/**
	 * Returns a new, unopened source of the same kind.
	 */
	public abstract IFrameSource newSourceInstance();

}
