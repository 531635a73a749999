// Stand-in for ARCore's CameraIntrinsics: the size of the camera image, {width, height} as in ARCore (a 1920x1080 sensor here).
package com.google.ar.core;

public class CameraIntrinsics {
    private final int[] dimensions;

    CameraIntrinsics(int width, int height) {
        dimensions = new int[]{width, height};
    }

    public int[] getImageDimensions() {
        return dimensions.clone();
    }
}
