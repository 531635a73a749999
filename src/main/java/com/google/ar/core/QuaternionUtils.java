package com.google.ar.core;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;

public class QuaternionUtils {
    /**
     * Builds an (x, y, z, w) quaternion from three basis axes, with w stored last.
     */
    public static float[] construct_quaternion_based_on_plane_normal(Vector3f_custom x_vec, Vector3f_custom y_vec, Vector3f_custom z_vec){
        float[] quaternion = new float[4];
        // Requires 1 + trace above zero. As w nears zero, the divisions below grow without bound.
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
        float w = (float) (0.5 * Math.sqrt(rotation_matrix[0] + 1 + rotation_matrix[4] + rotation_matrix[8]));
        quaternion[3] = w;
        quaternion[0] = (rotation_matrix[7] - rotation_matrix[5])/(4 * w);
        quaternion[1] = (rotation_matrix[2] - rotation_matrix[6])/(4 * w);
        quaternion[2] = (rotation_matrix[3] - rotation_matrix[1])/(4 * w);

        return quaternion;
    }
}
