/*
 * Callback interface that receives a point and its index whenever that point changes.
 */
package com.alreno.arplanlite.realtime.ForRuler.model;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;

public interface PointListener {
    void onPointChanged(Vector3f_custom point, int index);
}
