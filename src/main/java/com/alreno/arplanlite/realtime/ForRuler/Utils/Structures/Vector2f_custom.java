package com.alreno.arplanlite.realtime.ForRuler.Utils.Structures;

import javax.vecmath.Vector2f;

/**
 * vecmath vector with value-returning helpers. add/sub with a Vector2f_custom return a new vector;
 * the (float, float) variants change this one.
 */
public class Vector2f_custom extends Vector2f {

    public Vector2f_custom() {
        super();
    }

    public Vector2f_custom(float x, float y) {
        super(x, y);
    }

    public Vector2f_custom(Vector2f_custom v) {
        super(v);
    }

    public Vector2f_custom add(Vector2f_custom v) {
        return new Vector2f_custom(x + v.x, y + v.y);
    }

    public Vector2f_custom sub(Vector2f_custom v) {
        return new Vector2f_custom(x - v.x, y - v.y);
    }

    public void add(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void sub(float dx, float dy) {
        x -= dx;
        y -= dy;
    }

    public void scale(float sx, float sy) {
        x *= sx;
        y *= sy;
    }

    /** Sets the length to len, keeping the direction. */
    public void normalize(float len) {
        normalize();
        scale(len);
    }

    public Vector2f_custom scale_ret(float s) {
        return new Vector2f_custom(x * s, y * s);
    }

    public Vector2f_custom scalar_mult_ret(float s) {
        return scale_ret(s);
    }

    public Vector2f_custom normalize_ret() {
        Vector2f_custom res = new Vector2f_custom(this);
        res.normalize();
        return res;
    }

    public Vector2f_custom normalize_ret(float len) {
        return normalize_ret().scale_ret(len);
    }

    /**
     * This turned 90 degrees counter-clockwise, (-y, x). Every caller uses it only as a line
     * direction or up to sign (abs, ± ticks, flipped toward a point), so either sign is right.
     */
    public Vector2f_custom get_normal_to_this() {
        return new Vector2f_custom(-y, x);
    }

    public Vector2f_custom get_negative() {
        return new Vector2f_custom(-x, -y);
    }

    public float distance(Vector2f_custom v) {
        return distance(v.x, v.y);
    }

    public float distance(float px, float py) {
        return (float) Math.hypot(x - px, y - py);
    }

    /** a + (b - a) * t */
    public static Vector2f_custom ratio_point(Vector2f_custom a, Vector2f_custom b, float t) {
        return a.add(b.sub(a).scale_ret(t));
    }

    /** Direction from a to b (not normalized). */
    public static Vector2f_custom dir(Vector2f_custom a, Vector2f_custom b) {
        return b.sub(a);
    }

    /**
     * Angle at b in degrees, [0, 360), turning counter-clockwise from (c - b) to (a - b). Closed
     * floor contours run counter-clockwise (PolygonRuler.setClosed reverses them to a non-positive
     * PolygonMath.polygonArea; the plan's x/z mapping and turns keep that), so a convex corner gives
     * its interior angle, 90 for a right one.
     */
    public static float angle_2PI(Vector2f_custom a, Vector2f_custom b, Vector2f_custom c) {
        double deg = Math.toDegrees(Math.atan2(a.y - b.y, a.x - b.x) - Math.atan2(c.y - b.y, c.x - b.x));
        return (float) (deg < 0 ? deg + 360 : deg);
    }
}
