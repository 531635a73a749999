package com.alreno.arplanlite.realtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.alreno.arplanlite.realtime.ForRuler.gl.ZoomUniforms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The overlay the rulers and aims draw on: a screen-sized bitmap with its Canvas, drawn on the GL
 * thread each frame, then uploaded as a texture and blended over the camera image, with the
 * magnifier applied.
 */
public class MagnifierTexture extends ZoomUniforms {
    private static final String TAG = MagnifierTexture.class.getSimpleName();

    /**
     * Triangle-strip quad over clip space; v is flipped so that bitmap row 0 lands at the top.
     */
    private static final float[] QUAD_COORDS = {-1f, -1f, 0f, -1f, +1f, 0f, +1f, -1f, 0f, +1f, +1f, 0f};
    private static final float[] TEX_COORDS = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Set by finishCanvas, cleared when draw uploads the bitmap.
     */
    private boolean uploadPending;

    private int program;
    private int textureId;
    private int positionAttrib;
    private int texCoordAttrib;
    private FloatBuffer quadCoords;
    private FloatBuffer texCoords;

    public void initGl(Context context) throws IOException {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        quadCoords = toBuffer(QUAD_COORDS);
        texCoords = toBuffer(TEX_COORDS);

        program = ShaderUtils.createProgram(TAG, context, "shaders/screenquad.vert", "shaders/overlay.frag");

        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord");
        fetchUniformLocations(program);

        ShaderUtils.checkGlError(TAG, "Program creation");
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Rulers draw in surface pixels, so the bitmap has the surface size.
     */
    public void allocate(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        uploadPending = false;
    }

    /**
     * Null until allocate has run.
     */
    public Canvas getCanvas() {
        return canvas;
    }

    public boolean isReady() {
        return bitmap != null;
    }

    public void prepareCanvas() {
        bitmap.eraseColor(Color.TRANSPARENT);
    }

    public void finishCanvas() {
        uploadPending = true;
    }

    /**
     * The uv is the normalized screen position (x / width, y / height) shown in the magnifier.
     */
    public void updateZoom(boolean zoomed, float zoomValue, float[] uv) {
        configure(zoomed, zoomValue, uv, false);
    }

    /**
     * Uploads the last finished canvas, if any, and blends the overlay over the frame.
     */
    public void draw() {
        if (bitmap == null) return;

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (uploadPending) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            uploadPending = false;
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        // Bitmap pixels are premultiplied by alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(program);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, quadCoords);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        applyUniforms();
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        ShaderUtils.checkGlError(TAG, "Draw");
    }
}
