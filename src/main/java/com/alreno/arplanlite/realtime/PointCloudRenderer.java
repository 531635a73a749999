/*
 * createResources makes one vertex buffer and the point shader program on the GL thread. update
 * replaces the buffer's contents with the latest cloud and records how many points it holds. draw
 * binds that buffer and issues one GL_POINTS call with projection times view. The buffer and
 * numPoints persist between calls, so draw repeats the last uploaded cloud until update runs
 * again. Before the first update, numPoints is 0 and nothing is drawn.
 */
package com.alreno.arplanlite.realtime;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.PointCloud;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Draws ARCore's feature points as GL points from a vertex buffer.
 */
public class PointCloudRenderer {
    private static final String TAG = PointCloudRenderer.class.getSimpleName();
    /**
     * x, y, z and confidence per point.
     */
    private static final int BYTES_PER_POINT = 4 * 4;

    private int program;
    private int positionAttrib;
    private int mvpUniform;
    private int vbo;
    private int numPoints;
    private final float[] mvp = new float[16];

    public void createResources(Context context) throws IOException {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vbo = buffers[0];

        program = ShaderUtils.createProgram(TAG, context, "shaders/points.vert", "shaders/points.frag");

        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
        mvpUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");

        ShaderUtils.checkGlError(TAG, "Program creation");
    }

    /**
     * Copies the points into the buffer and releases the point cloud, which the caller acquired
     * for this call only.
     */
    public void update(PointCloud cloud) {
        FloatBuffer points = cloud.getPoints();
        // Four floats per point: 40 remaining floats give 10 points, uploaded as 10 * 16 = 160
        // bytes.
        numPoints = points.remaining() / 4;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // The DYNAMIC_DRAW hint matches contents that are replaced on every update; glBufferData
        // copies the data, which lets the cloud be released next.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numPoints * BYTES_PER_POINT, points, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        cloud.release();
    }

    public void draw(float[] view, float[] proj) {
        // The points are already in world space, so there is no model matrix; multiplyMM puts proj
        // on the left, giving proj times view.
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0);

        GLES20.glUseProgram(program);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // A size of 4 with a 16-byte stride reads x, y, z and confidence as one vec4 from offset 0
        // of the bound buffer.
        GLES20.glVertexAttribPointer(positionAttrib, 4, GLES20.GL_FLOAT, false, BYTES_PER_POINT, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, numPoints);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        // Unbinding matters because later draws that pass client-side FloatBuffers would otherwise
        // be read as offsets into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        ShaderUtils.checkGlError(TAG, "Draw");
    }
}
