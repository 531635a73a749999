/*
 * Creates a GL shader object of the given type, attaches the source text to it, compiles it and
 * returns its handle.
 */
package com.alreno.arplanlite.realtime.ForRuler.gl;

import android.opengl.GLES20;

public class ShaderCompiler {
    public static int compileShader(final int type, final String shaderCode) {

        final int shaderHandle = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shaderHandle, shaderCode);
        GLES20.glCompileShader(shaderHandle);

        return shaderHandle;
    }
}
