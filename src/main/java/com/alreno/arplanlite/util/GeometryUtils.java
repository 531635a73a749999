/*
 * Returns the absolute dot product of p minus p0 with get_normal_to_this of the normalized dir, so
 * the result is non-negative on either side.
 */
package com.alreno.arplanlite.util;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;

/**
 * Pure geometry algorithms - no 3D-engine types involved.
 */
public class GeometryUtils {

    public static float distanceAlongNormal(final Vector2f_custom p, final Vector2f_custom p0, final Vector2f_custom dir){
        return Math.abs(p.sub(p0).dot(dir.normalize_ret().get_normal_to_this()));
    }
}
