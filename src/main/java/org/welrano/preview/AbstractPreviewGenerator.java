package org.welrano.preview;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the generators that make preview images of files and store properties found on the way
 * as the files' persistent properties.
 */
public abstract class AbstractPreviewGenerator {

	/**
	 * Readers of the properties must use this same qualifier, as Convert does.
	 */
	private static final String QUALIFIER = "org.welrano.preview";

	/** The names of the properties this generator stores. */
	protected final String[] propertyNames;

	protected AbstractPreviewGenerator(final String[] propertyNames) {
		// The array is kept as given and is not copied.
		this.propertyNames = propertyNames;
	}

	/**
	 * The content types this generator makes previews of.
	 */
	public abstract String[] getContentTypes();

	/**
	 * Returns a preview of f that fits into w x h, or null when none can be made.
	 */
	public abstract Image preview(IFile f, int w, int h);

	/**
	 * Stores String.valueOf(value) as the file's persistent property name, qualified by
	 * "org.welrano.preview".
	 */
	public static void putProperty(final IFile file, final String name, final Object value) throws CoreException {
		// Values are always stored as text, with null as "null", so readers parse them back.
		file.setPersistentProperty(new QualifiedName(QUALIFIER, name), String.valueOf(value));
	}
}
