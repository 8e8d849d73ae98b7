/*
 * Advances a PlayerState's position from wall-clock time on one daemon thread, which is started
 * when the first non-null state is set. run() loops until stop is set. On each pass, if not
 * paused, it derives the position from start and the time scale. It calls the state's callback
 * whenever the position changes, then waits about one frame delay. play, setTimeScale and
 * updateStart rebase start so the position continues from where it stands. disposePlayer ends the
 * loop and waits on a latch that run() counts down on exit.
 */
package org.welrano.video;

import java.util.concurrent.CountDownLatch;

import org.welrano.rcp.Log;
import org.welrano.threads.ThreadUtilities;

/**
 * Drives playback of a {@link PlayerState} on a dedicated daemon thread. While
 * playing, the position is advanced from the elapsed time and the time scale,
 * and every position change is passed to the state's callback.
 */
public class RealTimePlayer implements Runnable, ITimeBase
{
  private static final Log log = Activator.getDefault().log;

  protected Thread player;

  /**
   * Written by callers and read by the player thread on every pass, hence volatile; playback
   * starts paused, so no time passes before play().
   */
  protected volatile boolean paused = true;
  protected volatile boolean stop;

  /**
   * Wall-clock millisecond at which position 0 would have been reached at the current time scale;
   * the loop derives the position from it.
   */
  private long start = System.currentTimeMillis();
  private CountDownLatch disposeLatch = new CountDownLatch(1);

  private PlayerState state;

  RealTimePlayer(PlayerState state)
  {
    setState(state);
  }

  @Override
  public void pause()
  {
    paused = true;
    // Spins until two reads 20 ms apart agree, so on return the player thread has stopped moving
    // the position.
    double nowPos;
    do
    {
      nowPos = state.getPosition();
      ThreadUtilities.sleep(20);
    }
    while (nowPos != state.getPosition());
  }

  @Override
  public void play()
  {
    if (paused)
    {
      paused = false;
      updateStart();
    }
  }

  @Override
  public void stop()
  {
    paused = true;
    if (state != null)
    {
      state.setPosition(0);
    }
  }

  @Override
  public void disposePlayer()
  {
    try
    {
      stop = true;
      // The player thread itself must not await the latch, since only its own exit from run()
      // counts it down.
      if (Thread.currentThread() != player)
        disposeLatch.await();
      player = null;
    }
    catch (Exception e)
    {
      log.severe("Could not dispose player.", e);
    }
  }

  @Override
  public synchronized void run()
  {
    double lastPosition = state.getPosition();

    while (!stop)
    {

      double sourceLengthMS = state.getNominalLengthInMilliseconds();

      long now = System.currentTimeMillis();

      int frameDelay = state.frameDelay;
      try
      {

        if (!paused && sourceLengthMS > 0)
        {
          // Elapsed scaled time wrapped by the length, as a fraction, so playback loops: start 0,
          // now 3000, scale 1 and length 2000 give 1000 / 2000 = 0.5.
          state.setPosition(((now - start) * state.timeScale % sourceLengthMS)
              / sourceLengthMS);
        }

        double position = state.getPosition();
        if (position != lastPosition)
        {
          state.callback.transfer(position, sourceLengthMS);
          lastPosition = position;
        }

        // fool proofing the wait: if Object.wait() is called with a zero
        // value, the time-out will last forever! (that is, until you call
        // notify)
        if (System.currentTimeMillis() - now < frameDelay)
        {
          // Waits until the next multiple of frameDelay on the clock; wait() also releases this
          // monitor, which run() holds for its whole loop.
          this.wait(frameDelay - System.currentTimeMillis() % frameDelay);
        }
      }
      catch (Exception e)
      {
        log.warning(e);
      }
    }
    player = null;
    disposeLatch.countDown();
  }

  public void setTimeScale(double speedScale)
  {
    state.setTimeScale(speedScale);
    long now = System.currentTimeMillis();
    double pos = state.getPosition() * state.getNominalLengthInMilliseconds();
    // Equals now - pos / scale, so (now - start) * scale gives pos again: pos 1000 ms at scale 2
    // puts start 500 ms before now, and the position does not jump.
    start = (long) ((now * state.timeScale - pos) / state.timeScale);
  }

  public double getTimeScale()
  {
    return state.getTimeScale();
  }

  private void updateStart()
  {
    start = System.currentTimeMillis()
        - (long) (state.getPosition() * state.getNominalLengthInMilliseconds() / state.timeScale);
  }

  @Override
  public void setState(PlayerState state)
  {
    if (state == null)
      disposePlayer();
    // A thread is started only when going from no state to a state; swapping one non-null state
    // for another keeps the running thread. The latch is renewed so that a later disposePlayer
    // waits for this thread.
    if (this.state == null && state != null)
    {
      this.state = state;
      stop = false;
      paused = true;
      disposeLatch = new CountDownLatch(1);
      player = new Thread(this, this.getClass().getName());
      player.setPriority(Thread.MAX_PRIORITY);
      player.setDaemon(true);
      player.start();
    }
    this.state = state;
  }

  @Override
  public PlayerState getState()
  {
    return state;
  }

}
