// Stand-in for ARCore's Camera: the phone camera of one frame, with a 60° vertical field of view over the display set on the Session.
package com.google.ar.core;

import java.util.Arrays;

public class Camera {
    private static final double FOV_Y = Math.toRadians(60);

    private final Pose pose;
    private final TrackingState trackingState;
    private final int width, height;

    Camera(Pose pose, TrackingState trackingState, int width, int height) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.width = width;
        this.height = height;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** Camera to world; the camera looks along its -Z with +Y up on the screen. While not tracking, the last tracked pose. */
    public Pose getPose() {
        return pose;
    }

    /** The same as getPose(): the stand-in camera pose is already oriented to the (portrait) display. */
    public Pose getDisplayOrientedPose() {
        return pose;
    }

    /** Column-major OpenGL perspective matrix, as android.opengl.Matrix.perspectiveM(60°, width/height, near, far). */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float f = (float) (1 / Math.tan(FOV_Y / 2));
        Arrays.fill(dest, offset, offset + 16, 0);
        dest[offset] = f * height / width;
        dest[offset + 5] = f;
        dest[offset + 10] = (far + near) / (near - far);
        dest[offset + 11] = -1;
        dest[offset + 14] = 2 * far * near / (near - far);
    }

    /** Column-major world-to-camera matrix, the inverse of getPose(). */
    public void getViewMatrix(float[] dest, int offset) {
        pose.inverse().toMatrix(dest, offset);
    }

    public CameraIntrinsics getTextureIntrinsics() {
        return new CameraIntrinsics(1920, 1080);
    }

    /** World direction of the ray from the camera through a display pixel, matching the projection above. */
    float[] rayDirection(float xPx, float yPx) {
        float tanHalf = (float) Math.tan(FOV_Y / 2);
        float ndcX = 2 * xPx / width - 1, ndcY = 1 - 2 * yPx / height;
        return pose.rotateVector(new float[]{ndcX * tanHalf * width / height, ndcY * tanHalf, -1});
    }
}
