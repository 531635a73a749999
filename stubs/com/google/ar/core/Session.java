// Stand-in for ARCore's Session: a simulated phone in a room whose floor it finds and tracks.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The room's floor is the plane y = -1.4 m (world Y up). A run moves the phone with {@link #setCameraPose}
 * (default: at the origin, pitched 45° down, so the screen centre aims at the floor 1.4 m ahead, (0, -1.4, -1.4))
 * and covers the lens with {@link #setCameraCovered}. Each update() that tracks (lens uncovered) counts: on the
 * first, the floor spot is fixed where the camera's view axis meets the floor (at most 3 m along it; straight
 * below the camera when it looks level or up) and feature points appear there; on the third, a
 * HORIZONTAL_UPWARD_FACING plane 0.5 m square is found, centred on that spot; each later tracked update grows
 * both extents by 0.1 m, up to 6 m. While covered, the camera and the plane are PAUSED, the camera keeps its
 * last tracked pose, the plane stops growing, and frames have no points and no hits.
 */
public class Session {
    private static final float FLOOR_Y = -1.4f;
    private static final int DETECT_AT = 3;
    private static final float START_EXTENT = 0.5f, GROWTH = 0.1f, MAX_EXTENT = 6f, MAX_AIM = 3f;
    private static final long FRAME_NANOS = 33_333_333L;

    private volatile Pose cameraPose = Pose.makeRotation(-0.38268343f, 0, 0, 0.9238795f);
    private volatile boolean covered;
    private Pose trackedPose = cameraPose;
    private int rotation, width = 1080, height = 1920;
    private boolean displayGeometryChanged = true;
    private long timestamp;
    private int trackedUpdates;
    private float[] floorSpot;
    private Plane floor;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
    }

    /** Moves the phone: camera to world, looking along its -Z. */
    public void setCameraPose(Pose pose) {
        cameraPose = pose;
    }

    /** Covers or uncovers the camera lens; covered, tracking pauses. */
    public void setCameraCovered(boolean covered) {
        this.covered = covered;
    }

    /** The stand-in draws no camera image, so the texture is not written. */
    public void setCameraTextureName(int textureId) {
    }

    public boolean isSupported(Config config) {
        return true;
    }

    /** Every setting of Config is what this session does anyway. */
    public void configure(Config config) {
    }

    /** The simulated camera needs no starting. */
    public void resume() throws CameraNotAvailableException {
    }

    /** The simulated camera needs no stopping; the floor found so far is kept, as in ARCore. */
    public void pause() {
    }

    /** Display rotation (ignored: the camera pose is taken as display-oriented) and the viewport size in pixels. */
    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        if (rotation != this.rotation || widthPx != width || heightPx != height)
            displayGeometryChanged = true;
        this.rotation = rotation;
        width = widthPx;
        height = heightPx;
    }

    public Frame update() throws CameraNotAvailableException {
        timestamp += FRAME_NANOS;
        boolean tracking = !covered;
        if (tracking) {
            trackedPose = cameraPose;
            trackedUpdates++;
            if (floorSpot == null)
                floorSpot = aimAtFloor(trackedPose);
            if (trackedUpdates == DETECT_AT)
                floor = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING,
                        Pose.makeTranslation(floorSpot[0], FLOOR_Y, floorSpot[2]), START_EXTENT, START_EXTENT);
            else if (floor != null) {
                floor.extentX = Math.min(MAX_EXTENT, floor.extentX + GROWTH);
                floor.extentZ = Math.min(MAX_EXTENT, floor.extentZ + GROWTH);
            }
        }
        if (floor != null)
            floor.trackingState = tracking ? TrackingState.TRACKING : TrackingState.PAUSED;

        Camera camera = new Camera(trackedPose, tracking ? TrackingState.TRACKING : TrackingState.PAUSED, width, height);
        Frame frame = new Frame(this, camera, timestamp, displayGeometryChanged, tracking ? featurePoints() : new float[0]);
        displayGeometryChanged = false;
        return frame;
    }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> trackables = new ArrayList<>();
        if (floor != null && filterType.isInstance(floor))
            trackables.add((T) floor);
        return trackables;
    }

    /** Where the camera's view axis (-Z) meets the floor, at most MAX_AIM along it; below the camera if it doesn't look down. */
    private static float[] aimAtFloor(Pose pose) {
        float[] z = pose.getZAxis();
        float s = z[1] > 0 ? Math.min((pose.ty() - FLOOR_Y) / z[1], MAX_AIM) : 0;
        return new float[]{pose.tx() - s * z[0], FLOOR_Y, pose.tz() - s * z[2]};
    }

    /** A 3 x 3 grid of points 0.25 m apart on the floor around the spot first looked at. */
    private float[] featurePoints() {
        float[] points = new float[9 * 4];
        for (int i = 0; i < 9; i++) {
            points[i * 4] = floorSpot[0] + 0.25f * (i % 3 - 1);
            points[i * 4 + 1] = FLOOR_Y;
            points[i * 4 + 2] = floorSpot[2] + 0.25f * (i / 3 - 1);
            points[i * 4 + 3] = 0.9f;
        }
        return points;
    }
}
