/*
 * createResources must run on the GL thread before draw: it uploads the grid image as a mipmapped
 * texture, builds the shader program and looks up its attribute and uniform handles. Each draw
 * call computes the view-projection once, then for every plane combines it with that plane's
 * centre-pose matrix. The matrix arrays and the corner buffer are reused for every plane and every
 * call. GL state is changed for the planes and restored afterwards: depth writes are turned off
 * and blending is turned on.
 */
package com.alreno.arplanlite.realtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;

/**
 * Draws the detected planes as grid-textured rectangles of their extents around their centre pose.
 */
public class GridRenderer {
    private static final String TAG = GridRenderer.class.getSimpleName();

    /**
     * RGBA values for u_Color; the selected plane gets the fully opaque colour.
     */
    private static final float[] GRID_COLOR = {1f, 1f, 1f, 0.8f};
    private static final float[] SELECTED_COLOR = {1f, 0.85f, 0.2f, 1f};

    private int program;
    private int textureId;
    private int positionAttrib;
    private int mvpUniform;
    private int colorUniform;

    /**
     * Plane-local x, z of the four corners, as a triangle strip.
     */
    private final FloatBuffer corners =
            ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * model is the plane's centre pose, view the inverse camera pose, viewProjection is projection
     * times view, and mvp is viewProjection times model.
     */
    private final float[] model = new float[16];
    private final float[] view = new float[16];
    private final float[] viewProjection = new float[16];
    private final float[] mvp = new float[16];

    public void createResources(Context context, String textureAsset) throws IOException {
        Bitmap texture;
        try (InputStream in = context.getAssets().open(textureAsset)) {
            texture = BitmapFactory.decodeStream(in);
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // REPEAT wrapping makes texture coordinates outside 0..1 tile the image instead of
        // clamping to its edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
        // Needed by the mipmapped minification filter; without these levels the texture is
        // incomplete and samples as black.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // texImage2D has already copied the pixels into GL, so the Java bitmap can be freed.
        texture.recycle();

        program = ShaderUtils.createProgram(TAG, context, "shaders/grid.vert", "shaders/grid.frag");

        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
        mvpUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        colorUniform = GLES20.glGetUniformLocation(program, "u_Color");

        ShaderUtils.checkGlError(TAG, "Program creation");
    }

    /**
     * Draws each tracked plane of planes (null entries are skipped). The selected plane, if any, is
     * drawn in the highlight colour; with selectedOnly set, the other planes are left out. The view
     * matrix is the inverse of cameraPose.
     */
    public void draw(Plane selected, boolean selectedOnly, Collection<Plane> planes, Pose cameraPose, float[] projection) {
        // The inverse of the camera pose maps world coordinates into camera space.
        cameraPose.inverse().toMatrix(view, 0);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);

        // Depth writes are off so that a translucent plane drawn later is not rejected by an
        // overlapping one drawn earlier.
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending: the fragment is added as is and the destination keeps (1 -
        // alpha); with alpha 0.8, 20% of the camera image shows through.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        for (Plane plane : planes) {
            // Planes that are paused or stopped are skipped.
            if (plane == null || plane.getTrackingState() != TrackingState.TRACKING) continue;
            // With selectedOnly set and selected null, every plane fails this check, so nothing is
            // drawn.
            if (selectedOnly && plane != selected) continue;

            // Extents are the full width and depth, so they are halved for corners centred on the
            // pose; extents of 4 by 3 give corners at ±2, ±1.5.
            float x = plane.getExtentX() * 0.5f, z = plane.getExtentZ() * 0.5f;
            corners.put(new float[]{-x, -z, x, -z, -x, z, x, z});
            // put left the position at 8; rewinding lets the attribute pointer read from the first
            // corner and the next plane overwrite the same floats.
            corners.position(0);
            plane.getCenterPose().toMatrix(model, 0);
            Matrix.multiplyMM(mvp, 0, viewProjection, 0, model, 0);

            GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0);
            // Compared by identity; the selected plane is highlighted even when selectedOnly is
            // false.
            GLES20.glUniform4fv(colorUniform, 1, plane == selected ? SELECTED_COLOR : GRID_COLOR, 0);
            // Only x and z are supplied per vertex, so GL fills the attribute's remaining
            // components with z = 0 and w = 1.
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, corners);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        // Undoes the state set before the loop, so later renderers get blending off and depth
        // writes on.
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);

        ShaderUtils.checkGlError(TAG, "Draw");
    }
}
