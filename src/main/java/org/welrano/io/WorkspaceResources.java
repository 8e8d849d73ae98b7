package org.welrano.io;

import java.io.File;

import org.eclipse.core.resources.IFile;

/**
 * Local files of workspace resources.
 */
public final class WorkspaceResources {

	private WorkspaceResources() {
	}

	/** Returns the local file at the location of a workspace file. */
	public static File toFile(final IFile file) {
		// The result is the resource's location in the local file system.
		return file.getLocation().toFile();
	}
}
