package org.welrano.video;

import java.io.Closeable;

/**
 * Receives frames for output; sinks are ranked by merit.
 */
public interface IFrameSink extends Closeable {

	public static final String QUALITY = "quality";
	
	/**
	 * push the new frame to the back end.
	 *
	 * @param frame the new frame
	 */
	public abstract void setFrame(Frame frame);

	/**
	 * some metric on how well the sink is working
	 * 
	 * @return a value as high as possible the Double.MAX_VALUE stands for "perfect"
	 */
	public abstract double getMerit();

	public abstract boolean isC3DNode();
	
	public abstract void setMerit(double figureOfMerit);

	/**
	 * Sets the frame dimensions the sink expects.
	 */
	public abstract void configure(int dimI, int dimJ, int dimK);

	public abstract Throwable getLastError();

	public abstract String getId();

	public abstract int getDimI();

	/**
	 * @return the JDim
	 */
	public abstract int getDimJ();

	/**
	 * @return the KDim
	 */
	public abstract int getDimK();

	/**
	 * Returns a fresh sink of the same kind rather than sharing this one.
	 */
	public abstract IFrameSink newSinkInstance();


}
