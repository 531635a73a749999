package com.alreno.arplanlite.realtime.ForRuler.Utils.Structures;

import javax.vecmath.Vector3f;

/** A ray or segment: origin {@code start} and direction/offset {@code direction} (not an end point). */
public class Segment {

    public Vector3f_custom start;
    public Vector3f_custom direction;

    public Segment(Vector3f start, Vector3f direction) {
        this.start = new Vector3f_custom(start);
        this.direction = new Vector3f_custom(direction);
    }
}
