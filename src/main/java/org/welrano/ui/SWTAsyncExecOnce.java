package org.welrano.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;

/**
 * A task for the SWT thread that is queued at most once at a time: calls to asyncExec while it
 * waits to run add nothing, so bursts of requests from other threads collapse into one run.
 */
public abstract class SWTAsyncExecOnce {

	private final AtomicBoolean queued = new AtomicBoolean();

	/**
	 * The work, run on the SWT thread.
	 */
	public abstract void runOnSWTThread();

	/**
	 * Queues runOnSWTThread on the default Display unless it is already queued. The flag is
	 * cleared just before the run, so a call during the run queues it again.
	 */
	public void asyncExec() {
		// Only the caller that flips the flag from false to true queues the task. Concurrent
		// callers see true and add nothing.
		if (queued.compareAndSet(false, true))
			Display.getDefault().asyncExec(() -> {
				// The flag is cleared before the run, not after it, so a request made during the
				// run is not lost.
				queued.set(false);
				runOnSWTThread();
			});
	}
}
