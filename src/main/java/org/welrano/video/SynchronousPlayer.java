/*
 * Runs playback on the caller's thread. play steps the position by frameDelay until the scaled
 * time reaches the nominal length, feeds each step to the callback, and reports one progress unit
 * per 1000 ms played. pause, stop and disposePlayer do nothing.
 */
package org.welrano.video;

import org.welrano.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;

public class SynchronousPlayer implements ITimeBase {
	private static final Log log = Activator.getDefault().log;
	
	private IProgressMonitor monitor;
	private int workcount;
	private PlayerState state;

	SynchronousPlayer(final PlayerState state, IProgressMonitor monitor) {
		setState(state);
		this.monitor = monitor;
	}
	
	@Override
	public void pause() {
	}

	@Override
	public void play() {
		double nominalLengthInMilliseconds = state.getNominalLengthInMilliseconds();
		// For 10000 ms at 25 fps, the limit is 0.9975, which caps the position passed to transfer.
		double limit = (nominalLengthInMilliseconds - state.getNominalFramesPerSecond()) / nominalLengthInMilliseconds;
		while (true) {
			double time = nominalLengthInMilliseconds * state.getPosition() * state.timeScale;
			// A zero length ends at once, since time 0 already reaches it.
			if (time >= nominalLengthInMilliseconds)
				break;
			try {
				if (nominalLengthInMilliseconds > 0) {
					// move video
					state.setPosition((time	 + state.frameDelay) / nominalLengthInMilliseconds);
					state.callback.transfer(Math.min(state.getPosition(), limit), nominalLengthInMilliseconds);
					
					// update progress bar
					workcount += state.frameDelay;
					// At 40 ms per frame, 25 frames make one unit, and the remainder carries over.
					if (workcount >= 1000) {
						int steps = workcount/1000;
						monitor.worked(steps);
						workcount -= 1000 * steps;
					}
				}
			} catch (Exception e) {
				log.warning(e);
			}
		}
	}

	@Override
	public void disposePlayer() {
	}

	@Override
	public void stop() {
	}

	@Override
	public PlayerState getState() {
		return state;
	}

	@Override
	public void setState(PlayerState playerState) {
		this.state = playerState;
	}
}
