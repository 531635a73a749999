/*
 * Turns a touch point in view pixels into a world-space ray. The point is unprojected at the near
 * and far planes with the inverse of the combined matrix, and the result is a Segment of the near
 * point and the unit direction toward the far point.
 */
package com.alreno.arplanlite.util;

import android.opengl.Matrix;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Segment;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class ScreenRayCaster {

    private static Vector4f scratchVecA = new Vector4f();
    private static Vector4f scratchVecB = new Vector4f();
    private static float[] scratchMatrix = new float[16];

    public static Segment unprojectRay(Vector2f_custom winCoord, Vector2f viewSize, float[] combinedProjMatrix) {
        // Flips y to GL's bottom-up convention and writes it back into winCoord, so the caller's
        // point is changed.
        winCoord.y = viewSize.y - winCoord.y;

        // With a 1080×1920 view, pixel (540, 960) maps to normalized (0, 0), the view center.
        float ndcX = 2.0f * winCoord.x / viewSize.x - 1.0f;
        float ndcY = 2.0f * winCoord.y / viewSize.y - 1.0f;

        float[] farCoords = new float[]{ ndcX, ndcY, 1.f, 1.f };
        float[] nearCoords = new float[]{ ndcX, ndcY, -1.f, 1.f };
        float[] nearPoint = new float[4];
        float[] farPoint = new float[4];
        float[] combinedInvertedProjMatrix = new float[16];

        Matrix.setIdentityM(combinedInvertedProjMatrix, 0);

        // This func uses col-major order too so no need to transpose matrix
        Matrix.invertM(combinedInvertedProjMatrix, 0, combinedProjMatrix, 0);

        // Vertex is a column vector,
        // vertex stands on the right side of the matrix during multiplication.
        // Multiplication in the GL order.
        Matrix.multiplyMV(nearPoint, 0, combinedInvertedProjMatrix, 0, nearCoords, 0);
        Matrix.multiplyMV(farPoint, 0, combinedInvertedProjMatrix, 0, farCoords, 0);

        // Dividing by w turns both clip-space results into 3D points; far minus near, normalized,
        // is the ray direction.
        Vector3f point = new Vector3f(farPoint[0] / farPoint[3], farPoint[1] / farPoint[3], farPoint[2] / farPoint[3]);

        Vector3f origin = new Vector3f(nearPoint[0] / nearPoint[3], nearPoint[1] / nearPoint[3], nearPoint[2] / nearPoint[3]);

        point.sub(origin);
        point.normalize();

        return new Segment(origin, point);
    }

}
