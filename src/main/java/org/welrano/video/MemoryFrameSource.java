/*
 * Keeps frames in memory and picks one by normalized position using cumulative end times. addFrame
 * appends a frame with its duration and records where it ends. It also widens the reported
 * dimensions to the largest frame seen and extends the total length. getFrame scales the position
 * by that length and binary-searches the end times. Opening files or streams is unsupported.
 */
package org.welrano.video;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.welrano.rcp.IDUtilities;

public class MemoryFrameSource implements IFrameSource {

	private static final String ID = IDUtilities.id(MemoryFrameSource.class);
	
	private int dimI;
	private int dimJ;
	private int dimK;

	private ArrayList<Frame> frames = new ArrayList<Frame>();
	/**
	 * Entry n holds the end time of frame n in milliseconds, so the array stays sorted while
	 * durations are non-negative.
	 */
	private int[] times = new int[0];
	private int lengthInMillis;
	private double merit;

	synchronized public void addFrame(Frame _frame, int _frameLengthInMillis) {
		if (frames.size() + 1 > times.length) {
			times = Arrays.copyOf(times, frames.size() + 1);
		}

		times[frames.size()] = lengthInMillis + _frameLengthInMillis;
		frames.add(_frame);

		dimI = Math.max(dimI, _frame.dimI);
		dimJ = Math.max(dimJ, _frame.dimJ);
		dimK = Math.max(dimK, _frame.dimK);
		lengthInMillis += _frameLengthInMillis;
	}

	@Override
	public void close() {
		frames = null;
	}

	@Override
	public int getDimI() {
		return dimI;
	}

	@Override
	public int getDimJ() {
		return dimJ;
	}

	@Override
	public int getDimK() {
		return dimK;
	}

	@Override
	public int getNominalLengthInMillis() {
		return lengthInMillis;
	}
	
	@Override
	public float getNominalFramesPerSecond() {
		return 1000f * frames.size() /  getNominalLengthInMillis();
	}

	@Override
	synchronized public Frame getFrame(double _pos) {
		// Example: durations 40 and 60 give times {40, 100}. Position 0.5 is 50 ms, which is not
		// found; its insertion point is 1, so the second frame is returned.
		final int timeInMillis = (int) (_pos * lengthInMillis);
		int index = Arrays.binarySearch(times, timeInMillis);
		if (index < 0) {
			// not found: use the insertion point, i.e. the frame whose end time follows
			index = -index - 1;
		}
		if (index >= frames.size()) {
			index = frames.size() - 1;
		}
		return frames.get(index);
	}

	@Override
	public void open(File _file) {
		throw new UnsupportedOperationException(_file.getAbsolutePath());
	}

	@Override
	public void open(InputStream _stream, String _mimeType) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public double getMerit() {
		return merit;
	}

	@Override
	public void setMerit(double figureOfMerit) {
		this.merit = figureOfMerit;
	}
	
	@Override
	public IFrameSource newSourceInstance() {
		return new MemoryFrameSource();
	}
}
