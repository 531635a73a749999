// Stand-in for ARCore's HitResult: where a screen ray met a tracked plane.
package com.google.ar.core;

public class HitResult {
    private final Pose hitPose;
    private final Trackable trackable;
    final float distance;

    HitResult(Pose hitPose, Trackable trackable, float distance) {
        this.hitPose = hitPose;
        this.trackable = trackable;
        this.distance = distance;
    }

    /** Translation: the hit point; rotation: the plane's. */
    public Pose getHitPose() {
        return hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
