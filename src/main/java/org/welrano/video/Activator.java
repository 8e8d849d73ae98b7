package org.welrano.video;

import org.welrano.rcp.Log;

/**
 * The video plug-in's shared instance: its id, its log and its limits. It exists from class load.
 */
public class Activator {

	public static final String ID = "org.welrano.video";

	private static final Activator DEFAULT = new Activator();

	public final Log log = new Log(ID);

	private Activator() {
	}

	public static Activator getDefault() {
		return DEFAULT;
	}

	/** Returns the largest width or height of a frame in pixels. */
	public static int getMaxFrameSize() {
		// The limit is fixed at 2048 per side. A slice of that size with 4-byte pixels takes 16
		// MiB.
		return 2048;
	}
}
