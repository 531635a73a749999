package com.alreno.arplanlite.realtime;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.alreno.arplanlite.realtime.ForRuler.gl.ShaderCompiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shader loading from assets and GL error checks for the realtime renderers.
 */
public class ShaderUtils {

    /**
     * Reads the shader source from assets and compiles it. A failed compile is logged, and the
     * handle is returned anyway, so the link that follows reports the failure.
     */
    public static int compileShader(String tag, Context context, int glShaderType, String assetPath) throws IOException {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(assetPath)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) source.write(buffer, 0, n);
        }
        int shader = ShaderCompiler.compileShader(glShaderType, source.toString("UTF-8"));

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(tag, "Compiling " + assetPath + " failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Compiles the two shaders from assets, links them into a program and puts it in use.
     */
    public static int createProgram(String tag, Context context, String vertexAsset, String fragmentAsset) throws IOException {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(tag, context, GLES20.GL_VERTEX_SHADER, vertexAsset));
        GLES20.glAttachShader(program, compileShader(tag, context, GLES20.GL_FRAGMENT_SHADER, fragmentAsset));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        return program;
    }

    /**
     * Logs every pending GL error and then throws if there was any.
     */
    public static void checkGlError(String tag, String label) {
        int lastError = GLES20.GL_NO_ERROR;
        for (int error; (error = GLES20.glGetError()) != GLES20.GL_NO_ERROR; ) {
            Log.e(tag, label + ": glError " + error);
            lastError = error;
        }
        if (lastError != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(label + ": glError " + lastError);
        }
    }
}
