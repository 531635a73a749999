// Stand-in for ARCore's Plane: the floor the stand-in Session finds, a rectangle around its centre pose (local Y = normal).
package com.google.ar.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type;
    private final Pose centerPose;
    float extentX, extentZ;
    TrackingState trackingState = TrackingState.TRACKING;

    Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    @Override
    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    /** Planes here are never merged into others. */
    public Plane getSubsumedBy() {
        return null;
    }

    /** True when the pose's position, taken into the plane's local frame, lies within the extent rectangle (height ignored). */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }

    /** The rectangle's corners as (x, z) pairs in plane-local coordinates, counter-clockwise seen from above. */
    public FloatBuffer getPolygon() {
        float x = extentX / 2, z = extentZ / 2;
        FloatBuffer polygon = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        polygon.put(new float[]{x, z, x, -z, -x, -z, -x, z});
        polygon.rewind();
        return polygon;
    }
}
