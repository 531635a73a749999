package com.google.ar.core;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;

public class QuaternionUtils {
    /**
     * Builds an (x, y, z, w) quaternion from three basis axes, with w stored last.
     */
    public static float[] construct_quaternion_based_on_plane_normal(Vector3f_custom x_vec, Vector3f_custom y_vec, Vector3f_custom z_vec){
        // The axes are the matrix's columns. With the trace at or below zero (turns of 120 degrees
        // and more) w is small or zero, so the matrix's branch below leads with its largest
        // diagonal element instead.
        if (x_vec.x + y_vec.y + z_vec.z <= 0)
            return from_rotation_matrix_to_quaternion(new float[]{x_vec.x, y_vec.x, z_vec.x, x_vec.y, y_vec.y, z_vec.y, x_vec.z, y_vec.z, z_vec.z});
        float[] quaternion = new float[4];
        float w = (float) (0.5 * Math.sqrt(x_vec.x + 1 + y_vec.y + z_vec.z));
        quaternion[3] = w;
        quaternion[0] = (y_vec.z - z_vec.y)/(4 * w);
        quaternion[1] = (z_vec.x - x_vec.z)/(4 * w);
        quaternion[2] = (x_vec.y - y_vec.x)/(4 * w);

        return quaternion;
    }

    public static float[] from_rotation_matrix_to_quaternion(float[] rotation_matrix){
        // Expects a row-major 3x3 matrix; any other length returns null.
        if(rotation_matrix.length != 9)
            return null;

        float[] quaternion = new float[4];
        float[] m = rotation_matrix;
        // With the trace at or below zero (turns of 120 degrees and more) w is small or zero: the
        // component of the largest diagonal element i leads, with j and k the next axes in turn.
        if (m[0] + m[4] + m[8] <= 0) {
            int i = m[0] >= m[4] && m[0] >= m[8] ? 0 : m[4] >= m[8] ? 1 : 2, j = (i + 1) % 3, k = (i + 2) % 3;
            float s = (float) (2 * Math.sqrt(1 + m[i * 4] - m[j * 4] - m[k * 4]));
            quaternion[i] = s / 4;
            quaternion[j] = (m[j * 3 + i] + m[i * 3 + j]) / s;
            quaternion[k] = (m[k * 3 + i] + m[i * 3 + k]) / s;
            quaternion[3] = (m[k * 3 + j] - m[j * 3 + k]) / s;
            return quaternion;
        }
        float w = (float) (0.5 * Math.sqrt(rotation_matrix[0] + 1 + rotation_matrix[4] + rotation_matrix[8]));
        quaternion[3] = w;
        quaternion[0] = (rotation_matrix[7] - rotation_matrix[5])/(4 * w);
        quaternion[1] = (rotation_matrix[2] - rotation_matrix[6])/(4 * w);
        quaternion[2] = (rotation_matrix[3] - rotation_matrix[1])/(4 * w);

        return quaternion;
    }
}
