/*
 * Tracks a player's state, position, nominal length and time scale, forwarding play, pause and
 * stop to a FrameSourcePlayer callback before notifying registered IPlayerListeners. State and
 * length events reach listeners synchronously on the caller's thread, while position events go
 * through an SWTAsyncExecOnce that reads the position when it runs.
 */
package org.welrano.video;

import org.welrano.ui.SWTAsyncExecOnce;
import org.eclipse.core.runtime.ListenerList;

public class PlayerState {
	public static enum State {
		PLAY, PAUSE, STOP
	}

	protected int frameDelay;
	protected double timeScale = 1.0;
	protected ListenerList<IPlayerListener> listeners = new ListenerList<>();
	protected FrameSourcePlayer callback;
	
	private double position;
	private int length;
	private State state = State.STOP;
	private float frameRate;
	
	public PlayerState(float frameRate, final FrameSourcePlayer callback, int lengthInMillis) {
		this.frameRate = frameRate;
		// Float division truncated to whole milliseconds per frame, e.g. 30 fps gives 33.33,
		// stored as 33.
		this.frameDelay = (int) (1000 / frameRate);
		this.callback = callback;
		// No listeners are registered yet, so this length event reaches no one.
		setNominalLengthInMillis(lengthInMillis);
	}

	public void addPlayerListener(IPlayerListener listener) {
		listeners.add(listener);
	}

	public void removePlayerListener(IPlayerListener listener) {
		listeners.remove(listener);
	}

	public void play() {
		// State is set first so the callback and listeners already see PLAY through getState.
		state = State.PLAY;
		callback.play();
		firePlay();
	}

	private void firePlay() {
		listeners.forEach(l -> l.play(this));
	}

	public void pause() {
		state = State.PAUSE;
		callback.pause();
		firePause();
	}

	private void firePause() {
		listeners.forEach(l -> l.pause(this));
	}

	public void stop() {
		state = State.STOP;
		callback.stop();
		fireStop();
	}

	private void fireStop() {
		listeners.forEach(l -> l.stop(this));
	}

	private SWTAsyncExecOnce setPosition = new SWTAsyncExecOnce() {
		public void runOnSWTThread() {
			// Reads the position at run time, not the value passed to setPosition, so listeners
			// get the latest value.
			double position = getPosition();
			listeners.forEach(l -> l.positionChanged(PlayerState.this, position));
		}
	};

	public void fireSetPosition() {
		setPosition.asyncExec();
	}

	public void setTimeScale(double scale) {
		// may not be zero
		timeScale = Math.max(0.1, scale);
	}

	public double getTimeScale() {
		return timeScale;
	}

	public int getNominalLengthInMilliseconds() {
		return length;
	}

	public float getNominalFramesPerSecond() {
		return frameRate;
	}

	public double getPosition() {
		return position;
	}

	public void setPosition(double position) {
		this.position = position;
		fireSetPosition();
	}

	public void setNominalLengthInMillis(int length) {
		// A negative length is stored as 0 without firing an event; any other value fires even
		// when unchanged.
		if (length < 0) {
			this.length = 0;
		} else {
			this.length = length;
			fireLengthChanged();
		}
	}

	private void fireLengthChanged() {
		listeners.forEach(l -> l.lengthInMillisChanged(this, length));
	}

	public State getState() {
		return state;
	}
	
	public FrameSourcePlayer.TimeBase getTimeBase() {
		return callback.getTimeBaseType();
	}


}
