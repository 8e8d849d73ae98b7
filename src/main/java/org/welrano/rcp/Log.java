/*
 * Wraps a java.util.logging Logger fetched by name; the Throwable overloads attach the exception,
 * so its stack trace is logged.
 */
package org.welrano.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging facade over java.util.logging.
 */
public class Log {

	private final Logger logger;

	public Log(final String name) {
		logger = Logger.getLogger(name);
	}

	public void warning(final Throwable t) {
		// The message is the throwable's toString, or "null" when t is null.
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public void warning(final String message) {
		logger.warning(message);
	}

	public void severe(final String message) {
		logger.severe(message);
	}

	public void severe(final String message, final Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
