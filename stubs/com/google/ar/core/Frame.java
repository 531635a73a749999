// Stand-in for ARCore's Frame: one Session.update(): its camera, feature points and hit tests against the tracked planes.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;
    private final long timestamp;
    private final boolean displayGeometryChanged;
    private final float[] points;

    Frame(Session session, Camera camera, long timestamp, boolean displayGeometryChanged, float[] points) {
        this.session = session;
        this.camera = camera;
        this.timestamp = timestamp;
        this.displayGeometryChanged = displayGeometryChanged;
        this.points = points;
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud(points, timestamp);
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /** The stand-in camera image fills the portrait display as it is, so the uv coordinates are copied unchanged. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i < uvCoords.limit(); i++)
            outUvCoords.put(i, uvCoords.get(i));
    }

    /** Cuts the ray from the camera through the display pixel with each tracked plane; hits inside the polygon, nearest first. */
    public List<HitResult> hitTest(float xPx, float yPx) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING) return hits;
        float[] o = camera.getPose().getTranslation();
        float[] d = camera.rayDirection(xPx, yPx);
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getTrackingState() != TrackingState.TRACKING) continue;
            Pose c = plane.getCenterPose();
            float[] n = c.getYAxis();
            float dn = d[0] * n[0] + d[1] * n[1] + d[2] * n[2];
            if (dn == 0) continue;
            float t = ((c.tx() - o[0]) * n[0] + (c.ty() - o[1]) * n[1] + (c.tz() - o[2]) * n[2]) / dn;
            if (t <= 0) continue;
            Pose hitPose = new Pose(new float[]{o[0] + t * d[0], o[1] + t * d[1], o[2] + t * d[2]}, c.getRotationQuaternion());
            if (plane.isPoseInPolygon(hitPose))
                hits.add(new HitResult(hitPose, plane, t * (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])));
        }
        hits.sort((a, b) -> Float.compare(a.distance, b.distance));
        return hits;
    }
}
