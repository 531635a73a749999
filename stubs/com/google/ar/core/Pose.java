// Stand-in for ARCore's Pose: a rigid transform, a unit rotation quaternion (x,y,z,w) followed by a translation.
package com.google.ar.core;

public class Pose {
    private final float tx, ty, tz;
    private final float qx, qy, qz, qw;

    /** translation {x,y,z} and rotation quaternion {x,y,z,w}; the quaternion is normalized. */
    public Pose(float[] translation, float[] rotation) {
        this(translation[0], translation[1], translation[2], rotation[0], rotation[1], rotation[2], rotation[3]);
    }

    private Pose(float tx, float ty, float tz, float qx, float qy, float qz, float qw) {
        float n = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.qx = qx / n;
        this.qy = qy / n;
        this.qz = qz / n;
        this.qw = qw / n;
    }

    public static Pose makeRotation(float x, float y, float z, float w) {
        return new Pose(0, 0, 0, x, y, z, w);
    }

    public static Pose makeTranslation(float x, float y, float z) {
        return new Pose(x, y, z, 0, 0, 0, 1);
    }

    /** this.compose(rhs) applies rhs first, then this. */
    public Pose compose(Pose rhs) {
        float[] t = transformPoint(rhs.getTranslation());
        return new Pose(t[0], t[1], t[2],
                qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy,
                qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx,
                qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw,
                qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz);
    }

    public Pose inverse() {
        Pose r = new Pose(0, 0, 0, -qx, -qy, -qz, qw);
        float[] t = r.rotateVector(new float[]{-tx, -ty, -tz});
        return new Pose(t[0], t[1], t[2], -qx, -qy, -qz, qw);
    }

    public float tx() { return tx; }

    public float ty() { return ty; }

    public float tz() { return tz; }

    public float[] getTranslation() {
        return new float[]{tx, ty, tz};
    }

    public float[] getRotationQuaternion() {
        return new float[]{qx, qy, qz, qw};
    }

    public void getRotationQuaternion(float[] dest, int offset) {
        dest[offset] = qx;
        dest[offset + 1] = qy;
        dest[offset + 2] = qz;
        dest[offset + 3] = qw;
    }

    public float[] getXAxis() {
        return rotateVector(new float[]{1, 0, 0});
    }

    public float[] getYAxis() {
        return rotateVector(new float[]{0, 1, 0});
    }

    public float[] getZAxis() {
        return rotateVector(new float[]{0, 0, 1});
    }

    /** R·p + t */
    public float[] transformPoint(float[] point) {
        float[] out = new float[3];
        transformPoint(point, 0, out, 0);
        return out;
    }

    public void transformPoint(float[] in, int inOffset, float[] out, int outOffset) {
        rotateVector(in, inOffset, out, outOffset);
        out[outOffset] += tx;
        out[outOffset + 1] += ty;
        out[outOffset + 2] += tz;
    }

    /** R·v */
    public float[] rotateVector(float[] vector) {
        float[] out = new float[3];
        rotateVector(vector, 0, out, 0);
        return out;
    }

    /** v' = v + 2w(u×v) + 2u×(u×v), with u = (qx,qy,qz); in and out may be the same array. */
    public void rotateVector(float[] in, int inOffset, float[] out, int outOffset) {
        float vx = in[inOffset], vy = in[inOffset + 1], vz = in[inOffset + 2];
        float cx = 2 * (qy * vz - qz * vy);
        float cy = 2 * (qz * vx - qx * vz);
        float cz = 2 * (qx * vy - qy * vx);
        out[outOffset] = vx + qw * cx + (qy * cz - qz * cy);
        out[outOffset + 1] = vy + qw * cy + (qz * cx - qx * cz);
        out[outOffset + 2] = vz + qw * cz + (qx * cy - qy * cx);
    }

    /** Column-major 4x4 model matrix (OpenGL convention). */
    public void toMatrix(float[] dest, int offset) {
        float[] x = getXAxis(), y = getYAxis(), z = getZAxis();
        for (int i = 0; i < 3; i++) {
            dest[offset + i] = x[i];
            dest[offset + 4 + i] = y[i];
            dest[offset + 8 + i] = z[i];
        }
        dest[offset + 3] = 0;
        dest[offset + 7] = 0;
        dest[offset + 11] = 0;
        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
        dest[offset + 15] = 1;
    }
}
