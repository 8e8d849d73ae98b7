/*
 * Connects frame sources to sinks through one FrameTransfer each and hands playback control to a
 * time base chosen by the TimeBase value. The time base's PlayerState is built with this player
 * and holds position and nominal length. transfer and refresh push a position to every registered
 * transfer. Changes to the source list and transfers are synchronized on the player.
 */
package org.welrano.video;

import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

public class FrameSourcePlayer {

	static final Log log = org.welrano.ui.Activator.getDefault().log;

	private FrameTransfer[] source2sinks = new FrameTransfer[] {};

	private ITimeBase timeBase;

	private boolean alignSources;

	private TimeBase timeBaseType;

	public enum TimeBase {
		REAL_TIME, SYNCHRONOUS, STREAMING
	}

	public FrameSourcePlayer(final int frameCapacity, final boolean alignSources, final TimeBase timeBase) {
		this(frameCapacity, alignSources, timeBase, null);
	}

	public FrameSourcePlayer(final int frameCapacity, final boolean alignSources, final TimeBase timeBase,
			final IProgressMonitor monitor) {
		this.alignSources = alignSources;
		this.timeBaseType = timeBase;
		// A null TimeBase makes this switch throw NullPointerException.
		switch (timeBaseType) {
		case REAL_TIME:
			this.timeBase = new RealTimePlayer(new PlayerState(frameCapacity, this, 0));
			break;
		case SYNCHRONOUS:
			this.timeBase = new SynchronousPlayer(new PlayerState(frameCapacity, this, 0), monitor);
			break;
		case STREAMING:
			this.timeBase = new StreamingPlayer(new PlayerState(frameCapacity, this, 0));
		}
	}

	public synchronized FrameTransfer addSource(final IFrameSource source) {
		final FrameTransfer source2sink = new FrameTransfer(source);
		source2sinks = ArrayUtilities.append(source2sinks, source2sink);
		// The player length only grows as sources are added: 3000 then 5000 ms gives 5000, and a
		// shorter later source leaves it unchanged.
		timeBase.getState().setNominalLengthInMillis(
				Math.max(source.getNominalLengthInMillis(), timeBase.getState().getNominalLengthInMilliseconds()));
		return source2sink;
	}

	public synchronized void removeAllSources(boolean length) {
		source2sinks = new FrameTransfer[] {};
		timeBase.getState().setNominalLengthInMillis(length ? -1 : 0);
	}

	public synchronized void removeAllSources() {
		removeAllSources(false);
	}

	public void pause() {
		timeBase.pause();
	}

	public void play() {
		timeBase.play();
	}

	public void stop() {
		timeBase.stop();
	}

	public void disposePlayer() {
		timeBase.disposePlayer();
	}

	public synchronized void transfer(final double position, final double playerLength) {
		if (alignSources) {
			for (final FrameTransfer s2s : source2sinks)
				s2s.transfer(position);
		} else {
			// An unaligned source gets the position scaled by its own length over the player
			// length: a 3000 ms source in a 6000 ms player receives half the position.
			for (final FrameTransfer s2s : source2sinks)
				s2s.transfer(position * (s2s.getNominalLengthInMillis() / playerLength));
		}
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public synchronized FrameTransfer[] getSources() {
		return source2sinks;
	}

	public PlayerState getState() {
		return timeBase.getState();
	}

	public void setState(final PlayerState state) {
		timeBase.setState(state);
	}

	public void refresh() {
		transfer(getState().getPosition(), getState().getNominalLengthInMilliseconds());
	}

	public ITimeBase getTimeBase() {
		return timeBase;
	}

	public TimeBase getTimeBaseType() {
		return timeBaseType;
	}

}
