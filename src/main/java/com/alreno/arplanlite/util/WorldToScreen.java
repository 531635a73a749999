/*
 * Projects world points through a column-major view-projection matrix, either to normalized device
 * coordinates or to viewport pixels. Both methods compute into the same static scratchVec and then
 * copy the values into a new ProjectedPoint, so later calls do not change a returned result.
 * visible is true only when the clip-space w is positive.
 */
package com.alreno.arplanlite.util;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class WorldToScreen {
    private static Vector4f scratchVec = new Vector4f();
    private static float[] scratchMatrix = new float[16];

    /**
     * Pairs a projected point with whether its clip-space w was positive.
     */
    public static class ProjectedPoint {
        public Vector2f_custom point;
        public boolean visible;

        public ProjectedPoint() {
            point = new Vector2f_custom();
            visible = false;
        }

        public ProjectedPoint(Vector2f_custom pt, boolean vis) {
            point = pt;
            visible = vis;
        }

        /**
         * Copies the point reference, not its coordinates, so both objects then share one
         * Vector2f_custom.
         */
        public void copyFrom(ProjectedPoint other) {
            point = other.point;
            visible = other.visible;
        }
    }

    public static ProjectedPoint projectToScreen(float[] viewProjMatrix, Vector3f point) {
        // Column-major matrix times (x, y, z, 1).
        scratchVec.set((viewProjMatrix[0] * point.x) + (viewProjMatrix[4] * point.y) + (viewProjMatrix[8] * point.z) + (viewProjMatrix[12]  * 1.0f),
                (viewProjMatrix[1] * point.x) + (viewProjMatrix[5] * point.y) + (viewProjMatrix[9] * point.z) + (viewProjMatrix[13] * 1.0f),
                (viewProjMatrix[2] * point.x) + (viewProjMatrix[6] * point.y) + (viewProjMatrix[10] * point.z) + (viewProjMatrix[14] * 1.0f),
                (viewProjMatrix[3] * point.x) + (viewProjMatrix[7] * point.y) + (viewProjMatrix[11] * point.z) + (viewProjMatrix[15] * 1.0f));

        // Perspective divide
        if (Math.abs(scratchVec.w ) > 0.00001f) {
            scratchVec.x /= scratchVec.w;
            scratchVec.y /= scratchVec.w;
            scratchVec.z /= scratchVec.w;
        }

        // If |w| was 1e-5 or less the divide was skipped, so x and y are raw clip values; with w
        // of 0, visible is false.
        return new ProjectedPoint(new Vector2f_custom(scratchVec.x, scratchVec.y), scratchVec.w > 0);
    }

    public static ProjectedPoint projectToViewport(float[] viewProjMatrix, Vector3f point, int width, int height) {
        // Column-major matrix times (x, y, z, 1).
        scratchVec.set((viewProjMatrix[0] * point.x) + (viewProjMatrix[4] * point.y) + (viewProjMatrix[8] * point.z) + (viewProjMatrix[12]  * 1.0f),
                (viewProjMatrix[1] * point.x) + (viewProjMatrix[5] * point.y) + (viewProjMatrix[9] * point.z) + (viewProjMatrix[13] * 1.0f),
                (viewProjMatrix[2] * point.x) + (viewProjMatrix[6] * point.y) + (viewProjMatrix[10] * point.z) + (viewProjMatrix[14] * 1.0f),
                (viewProjMatrix[3] * point.x) + (viewProjMatrix[7] * point.y) + (viewProjMatrix[11] * point.z) + (viewProjMatrix[15] * 1.0f));

        // Perspective divide
        if (Math.abs(scratchVec.w ) > 0.00001f) {
            scratchVec.x /= scratchVec.w;
            scratchVec.y /= scratchVec.w;
            scratchVec.z /= scratchVec.w;
        }

        // Maps x from −1..1 to 0..width and flips y so 0 is the top row: with 1080×1920 and NDC
        // (0.5, 0.5), x = 540 + 270 = 810 and y = 960 − 480 = 480.
        return new ProjectedPoint(new Vector2f_custom(width*0.5f + (scratchVec.x * 0.5f * width), height*0.5f - (scratchVec.y * 0.5f * height)), scratchVec.w > 0);
    }

}
