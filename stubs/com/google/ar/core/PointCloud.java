// Stand-in for ARCore's PointCloud: the feature points of one frame, as x,y,z,confidence in world coordinates.
package com.google.ar.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PointCloud {
    private final FloatBuffer points;
    private final long timestamp;

    PointCloud(float[] points, long timestamp) {
        this.points = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.points.put(points);
        this.points.rewind();
        this.timestamp = timestamp;
    }

    public FloatBuffer getPoints() {
        return points;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Nothing is held outside this object, so there is nothing to free. */
    public void release() {
    }
}
