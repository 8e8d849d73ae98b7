package org.welrano.adapters;

/**
 * Base class of objects whose {@link org.welrano.caf.AdaptableField} fields are edited in the UI.
 */
public abstract class AdaptableHelper {
}
