package org.welrano.video;

/**
 * The size of a frame in voxels along i, j and k.
 */
public record Dimensions(int i, int j, int k) {
}
