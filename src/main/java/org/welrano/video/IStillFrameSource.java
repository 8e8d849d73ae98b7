/*
 * Subtype of IFrameSource that adds no methods of its own.
 */
package org.welrano.video;

public interface IStillFrameSource extends IFrameSource {
}
