/*
 * Extends vecmath's Vector3f with conversions to and from three-element float arrays and with
 * arithmetic that returns new vectors. Calls can therefore be chained without temporaries:
 * distanceTo, interpolate and the aliases are all built on minusVector, plusVector and scaledCopy.
 * Of the methods declared here, only normalizeAndScale changes this vector.
 */
package com.alreno.arplanlite.realtime.ForRuler.Utils.Structures;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * vecmath vector with value-returning helpers; the *Copy and *Vector methods leave this unchanged.
 */
public class Vector3f_custom extends Vector3f {

    public Vector3f_custom() {
        super();
    }

    public Vector3f_custom(float x, float y, float z) {
        super(x, y, z);
    }

    /**
     * Reads only indices 0 to 2: a shorter array throws ArrayIndexOutOfBoundsException, and any
     * extra elements are ignored.
     */
    public Vector3f_custom(float[] xyz) {
        super(xyz[0], xyz[1], xyz[2]);
    }

    public Vector3f_custom(Tuple3f v) {
        super(v);
    }

    public float[] toArray() {
        return new float[]{x, y, z};
    }

    public Vector3f_custom scaledCopy(float s) {
        return new Vector3f_custom(x * s, y * s, z * s);
    }

    /**
     * A zero-length vector has no direction; vecmath's normalize divides by the length, so its
     * copy comes out with NaN components.
     */
    public Vector3f_custom normalizedCopy() {
        Vector3f_custom res = new Vector3f_custom(this);
        res.normalize();
        return res;
    }

    /**
     * Example: (3, 0, 4) has length 5, so with len 10 the result is (6, 0, 8).
     */
    public Vector3f_custom normalizedScaledCopy(float len) {
        Vector3f_custom res = normalizedCopy();
        res.scale(len);
        return res;
    }

    public void normalizeAndScale(float len) {
        normalize();
        scale(len);
    }

    /** this - v */
    public Vector3f_custom minusVector(Vector3f v) {
        return new Vector3f_custom(x - v.x, y - v.y, z - v.z);
    }

    /** this + v */
    public Vector3f_custom plusVector(Vector3f v) {
        return new Vector3f_custom(x + v.x, y + v.y, z + v.z);
    }

    public Vector3f_custom addVector(Vector3f v) {
        return plusVector(v);
    }

    /**
     * Euclidean distance, e.g. from (1, 2, 2) to the origin gives 3.
     */
    public float distanceTo(Vector3f v) {
        return minusVector(v).length();
    }

    public float distance(Vector3f v) {
        return distanceTo(v);
    }

    public float distanceToPoint(float[] p) {
        return distanceTo(new Vector3f_custom(p));
    }

    /**
     * Like the float[] constructor, this reads only the first three elements.
     */
    public float dotArray(float[] v) {
        return x * v[0] + y * v[1] + z * v[2];
    }

    public float dot(float[] v) {
        return dotArray(v);
    }

    /** a + (b - a) * t as a new vector. */
    public static Vector3f_custom interpolate(Vector3f_custom a, Vector3f_custom b, float t) {
        // t = 0 gives a, t = 1 gives b and t = 0.5 the midpoint; t outside [0, 1] extrapolates
        // along the line.
        return a.plusVector(b.minusVector(a).scaledCopy(t));
    }
}
