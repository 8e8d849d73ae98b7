package org.welrano.threads;

/**
 * Thread helpers.
 */
public final class ThreadUtilities {

	private ThreadUtilities() {
	}

	/**
	 * Sleeps for millis milliseconds. An interrupt ends the sleep early and sets the thread's
	 * interrupt flag again.
	 */
	public static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Setting the flag again lets callers further up still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
