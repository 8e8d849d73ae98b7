package org.welrano.ui;

import org.welrano.rcp.Log;

/**
 * The UI plug-in's shared instance: its id and its log. It exists from class load.
 */
public class Activator {

	public static final String ID = "org.welrano.ui";

	/**
	 * Created when the class loads, so getDefault never returns null.
	 */
	private static final Activator DEFAULT = new Activator();

	public final Log log = new Log(ID);

	private Activator() {
	}

	public static Activator getDefault() {
		return DEFAULT;
	}
}
