package com.alreno.arplanlite.realtime.ForRuler.Utils.Structures;

import javax.vecmath.Vector3f;

/** A ray or segment: origin {@code start} and DIRECTION/offset {@code end} (not an end point). */
public class Segment {

    public Vector3f_custom start;
    public Vector3f_custom end;

    public Segment(Vector3f start, Vector3f end) {
        this.start = new Vector3f_custom(start);
        this.end = new Vector3f_custom(end);
    }
}
