/*
 * Rotates v by the pose's rotation only, without its translation, through ARCore's array-based
 * rotateVector, and wraps the three results in a new vector.
 */
package com.alreno.arplanlite.util;

import com.google.ar.core.Pose;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;

/**
 * ARCore pose-related math utilities.
 */
public class PoseTransforms {

    public static Vector3f_custom rotateByPose(final Pose pose, final Vector3f_custom v){
        float rotatedArr[] = new float[3];
        pose.rotateVector(v.toArray(), 0, rotatedArr, 0);
        return new Vector3f_custom(rotatedArr);
    }
}
