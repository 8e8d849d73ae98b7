/*
 * Drives a frame callback from a daemon thread started when the player first gets a state. While
 * playing, each loop calls transfer once and then waits for the next frameDelay boundary. pause,
 * play and stop only change flags; disposePlayer ends the loop and waits for it.
 */
package org.welrano.video;

import java.util.concurrent.CountDownLatch;

import org.welrano.rcp.Log;

public class StreamingPlayer implements Runnable, ITimeBase {
	private static final Log log = Activator.getDefault().log;
	
	protected Thread player;
	protected volatile boolean paused = true;
	protected volatile boolean stop;
	private CountDownLatch disposeLatch = new CountDownLatch(1);
	private PlayerState state;

	StreamingPlayer(PlayerState state) {
		setState(state);
	}

	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void play() {
		if (paused)
			paused = false;
	}

	@Override
	public void stop() {
		paused = true;
		if (state != null)
			state.setPosition(0.0);
	}

	@Override
	public void disposePlayer() {
		try {
			stop = true;
			// The player thread would wait on its own latch forever, so it skips the await.
			if (Thread.currentThread() != player) {
				disposeLatch.await();
			}
			player = null;
		} catch (Exception e) {
			log.severe("Could not dispose player", e);
		}
	}
	
	@Override
	synchronized public void run() {
		while (! stop) {
			long s = System.currentTimeMillis();
			int delayMS = state.frameDelay;
			try {
				if (! paused)
					state.callback.transfer(0, Integer.MAX_VALUE);
				s = System.currentTimeMillis() - s;
				// Wake-ups align to wall-clock multiples of the delay: at 40 ms with the clock 15
				// ms past a multiple, it waits 25 ms. A transfer lasting the whole delay skips the
				// wait.
				if (s < delayMS)
					wait(delayMS - (System.currentTimeMillis() % delayMS));
			} catch (Exception e) {
				log.warning(e);
			}
		}
		player = null;
		disposeLatch.countDown();
	}

	public void setTimeScale(double timeScale) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setState(PlayerState playerState) {
		if (playerState == null) disposePlayer();
		// A thread starts only when going from no state to a state; swapping states keeps the
		// running thread.
		if ( (this.state == null) && (playerState != null) ) {
			this.state = playerState;
			stop = false;
			paused = true;
			disposeLatch = new CountDownLatch(1);
			player = new Thread(this, getClass().getName());
			player.setPriority(Thread.MAX_PRIORITY);
			player.setDaemon(true);
			player.start();
		}
		this.state = playerState;
	}

	@Override
	public PlayerState getState() {
		return state;
	}
}
