// Stand-in for Sceneform's Quaternion: a rotation (x, y, z, w) built by lookRotation.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x, y, z, w;

    /**
     * The rotation that turns (0,0,-1) onto forward and, about that axis, (0,1,0) as close as possible onto up.
     * Its matrix has the columns X = up × Z, Y = Z × X, Z = -forward (normalized).
     */
    public static Quaternion lookRotation(Vector3 forward, Vector3 up) {
        float[] zc = normalize(-forward.x, -forward.y, -forward.z);
        float[] xc = normalize(up.y * zc[2] - up.z * zc[1], up.z * zc[0] - up.x * zc[2], up.x * zc[1] - up.y * zc[0]);
        float[] yc = {zc[1] * xc[2] - zc[2] * xc[1], zc[2] * xc[0] - zc[0] * xc[2], zc[0] * xc[1] - zc[1] * xc[0]};
        // Rotation matrix m[row][col] with those columns, turned into a quaternion.
        float m00 = xc[0], m11 = yc[1], m22 = zc[2];
        float m01 = yc[0], m02 = zc[0], m10 = xc[1], m12 = zc[1], m20 = xc[2], m21 = yc[2];
        Quaternion q = new Quaternion();
        float trace = m00 + m11 + m22;
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            q.w = s / 4;
            q.x = (m21 - m12) / s;
            q.y = (m02 - m20) / s;
            q.z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            q.w = (m21 - m12) / s;
            q.x = s / 4;
            q.y = (m01 + m10) / s;
            q.z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            q.w = (m02 - m20) / s;
            q.x = (m01 + m10) / s;
            q.y = s / 4;
            q.z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            q.w = (m10 - m01) / s;
            q.x = (m02 + m20) / s;
            q.y = (m12 + m21) / s;
            q.z = s / 4;
        }
        return q;
    }

    private static float[] normalize(float x, float y, float z) {
        float n = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / n, y / n, z / n};
    }
}
