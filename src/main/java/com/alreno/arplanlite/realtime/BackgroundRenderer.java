/*
 * Draws the camera image as a full-screen background quad, sampling the external OES texture
 * through the screenquad vertex and zoom fragment shaders. createResources must run first, on the
 * GL thread, to create the texture, the vertex buffers and the program; draw then uses them every
 * frame. draw refreshes the quad's texture coordinates through ARCore whenever the display
 * geometry changes, skips frames without a camera image, and draws with depth test and depth
 * writes turned off so later content draws over the background. The zoom uniform locations are
 * looked up through the ZoomUniforms base after linking and applied on each draw.
 */
package com.alreno.arplanlite.realtime;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Frame;
import com.alreno.arplanlite.realtime.ForRuler.gl.ZoomUniforms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BackgroundRenderer extends ZoomUniforms
{
  private static final String TAG = "b";

  private int program;

  private int positionAttrib;
  private int texCoordAttrib;

  /**
   * Four clip-space corners, three floats each, ordered for a triangle strip: bottom-left,
   * top-left, bottom-right, top-right.
   */
  private static final float[] QUAD_COORDS =
    new float[] {
      -1.0f, -1.0f, 0.0f, -1.0f, +1.0f, 0.0f, +1.0f, -1.0f, 0.0f, +1.0f, +1.0f, 0.0f,
    };

  /**
   * UV for each corner in the same order, with v flipped, so clip bottom-left maps to (0, 1);
   * these are only the input to the display transform.
   */
  private static final float[] TEX_COORDS =
    new float[] {
      0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f,
    };

  private FloatBuffer quadCoords;
  private FloatBuffer texCoords;
  /**
   * Receives the display-corrected UVs from transformDisplayUvCoords and is the buffer actually
   * bound for drawing.
   */
  private FloatBuffer transformedTexCoords;

  /**
   * Stays -1 until createResources generates the texture.
   */
  private int textureId = -1;

  public int getTextureId()
  {
    return textureId;
  }

  /**
   * Allocates and initializes OpenGL resources needed by the background renderer.
   */
  public void createResources(Context context) throws IOException
  {
    // Generate the background texture.
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    textureId = textures[0];
    int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    GLES20.glBindTexture(textureTarget, textureId);
    // External OES textures only support clamp-to-edge wrapping.
    GLES20.glTexParameteri(
      textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(
      textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    int numVertices = 4;
    // Guards the triangle strip draw below, which hard-codes four vertices; 12 floats over 3 per
    // vertex gives 4.
    if (numVertices != QUAD_COORDS.length / 3)
    {
      throw new RuntimeException("Unexpected number of vertices in BackgroundRenderer.");
    }

    // Direct buffers in native byte order are what glVertexAttribPointer reads from client memory;
    // 12 floats times 4 bytes gives 48 bytes.
    ByteBuffer bbVertices = ByteBuffer.allocateDirect(QUAD_COORDS.length * FLOAT_SIZE);
    bbVertices.order(ByteOrder.nativeOrder());
    quadCoords = bbVertices.asFloatBuffer();
    quadCoords.put(QUAD_COORDS);
    // Rewinds to the start so GL reads from the first float.
    quadCoords.position(0);

    ByteBuffer bbTexCoords = ByteBuffer.allocateDirect(TEX_COORDS.length * FLOAT_SIZE);
    bbTexCoords.order(ByteOrder.nativeOrder());
    texCoords = bbTexCoords.asFloatBuffer();
    texCoords.put(TEX_COORDS);
    texCoords.position(0);

    ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(TEX_COORDS.length * FLOAT_SIZE);
    bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
    transformedTexCoords = bbTexCoordsTransformed.asFloatBuffer();

    int vertexShader =
            ShaderUtils.compileShader(TAG, context, GLES20.GL_VERTEX_SHADER, "shaders/screenquad.vert");
    int fragmentShader =
            ShaderUtils.compileShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, "shaders/zoom.frag");

    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);

    GLES20.glUseProgram(program);

    ShaderUtils.checkGlError(TAG, "Program creation");

    positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
    texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord");

    // Must come after linking, since uniform locations exist only on a linked program.
    fetchUniformLocations(program);

    ShaderUtils.checkGlError(TAG, "Program parameters");
  }

  /**
   * Bytes per float, used to size the direct buffers.
   */
  private static final int FLOAT_SIZE = 4;
  /**
   * Draws the AR background image.
   */
  public void draw(Frame frame){
    // If display rotation changed (also includes view size change), we need to re-query the uv
    // coordinates for the screen rect, as they may have changed as well.
    if(frame != null) {
      if (frame.hasDisplayGeometryChanged())
        frame.transformDisplayUvCoords(texCoords, transformedTexCoords);
      // A zero timestamp means no camera image yet, so nothing is drawn; a null frame skips both
      // checks and draws with the current coordinates.
      if (frame.getTimestamp() == 0) return;// If there is no frame, just return.
    }

    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    // The background writes no depth, so geometry drawn afterwards is not hidden behind it.
    GLES20.glDepthMask(false);

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

    GLES20.glUseProgram(program);

    // Set the vertex positions and texture coordinates.
    GLES20.glVertexAttribPointer(
      positionAttrib, 3, GLES20.GL_FLOAT, false, 0, quadCoords);
    GLES20.glVertexAttribPointer(
        texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, transformedTexCoords);
    // Applied after glUseProgram, since uniforms are set on the program in use.
    applyUniforms();
    GLES20.glEnableVertexAttribArray(positionAttrib);
    GLES20.glEnableVertexAttribArray(texCoordAttrib);

    // Draw the quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    // Restore the depth state for further drawing.
    GLES20.glDisableVertexAttribArray(positionAttrib);
    GLES20.glDisableVertexAttribArray(texCoordAttrib);

    // Restores the depth state that was turned off above.
    GLES20.glDepthMask(true);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

    ShaderUtils.checkGlError(TAG, "Draw");
  }
}
