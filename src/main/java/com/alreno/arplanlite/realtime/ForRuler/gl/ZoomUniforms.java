/*
 * Holds the state of a magnifier effect for one GL program. fetchUniformLocations looks up the
 * uniform locations once the program is linked. configure computes the zoom flag, zoom centre,
 * magnifier position and width/height ratio from the caller's values and RulerOverlay's static
 * aspect values. applyUniforms uploads those values together with fixed constants. applyUniforms
 * must come after fetchUniformLocations and run while that program is in use, since glUniform
 * calls target the current program.
 */
package com.alreno.arplanlite.realtime.ForRuler.gl;

import android.opengl.GLES20;

import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;

public class ZoomUniforms {
    // Zooming parameters -----
    public int isZoomedLoc;
    public int zoomValueLoc;
    public int zoomPositionLoc;
    public int magnifierPositionLoc;
    public int zoomAreaRLoc;
    public int zoomMaxLoc;
    public int offsetLoc;
    public int whRatioLoc;

    /**
     * Sent as an int uniform: 1 when zoomed and -1 otherwise, and -1 until configure runs.
     */
    public int zoomFlag = -1;
    public float zoomValue = 0.f;
    public float[] zoomPosition = {0.f, 0.f};
    public float[] magnifierPosition = new float[2];
    public float whRatio;

    // Zooming parameters -----

    public void fetchUniformLocations(int programId){
        isZoomedLoc = GLES20.glGetUniformLocation(programId, "is_zoomed");
        zoomValueLoc = GLES20.glGetUniformLocation(programId, "zoom_value");
        zoomPositionLoc = GLES20.glGetUniformLocation(programId, "zoom_position");
        magnifierPositionLoc = GLES20.glGetUniformLocation(programId, "magnifier_position");
        zoomAreaRLoc = GLES20.glGetUniformLocation(programId, "zoom_area_r");
        zoomMaxLoc = GLES20.glGetUniformLocation(programId, "zoom_max");
        offsetLoc = GLES20.glGetUniformLocation(programId, "offset");
        whRatioLoc = GLES20.glGetUniformLocation(programId, "wh_ratio");
    }

    public void configure(boolean is_zoomed, float zoom_value, float[] zoom_position, boolean isOn2DScene){
        zoomFlag = is_zoomed ? 1 : -1;
        this.zoomValue = zoom_value;
        // The caller's array is stored by reference, not copied, so later writes to it reach the
        // next applyUniforms.
        this.zoomPosition = zoom_position;

        if (isOn2DScene) {
            // Example: with aspectCorrection 1.25 and designAspect 0.5, x = 0.11 and y = 0.11 /
            // 0.5 + (1 - 0.8) * 0.5 = 0.22 + 0.1 = 0.32.
            if (RulerOverlay.aspectCorrection > 1.f) {
                magnifierPosition[0] = 0.11f;
                magnifierPosition[1] = 0.11f/RulerOverlay.designAspect
                        + (1.f-1.f/RulerOverlay.aspectCorrection) * 0.5f;
            }
            else {
                magnifierPosition[0] = (1.f-1.f * RulerOverlay.aspectCorrection) * 0.5f
                        + 0.11f;
                magnifierPosition[1] = 0.11f/RulerOverlay.designAspect;
            }
            whRatio = RulerOverlay.designAspect;
        }
        else {
            // On the live scene the magnifier sits 0.11 in from the right edge, scaled by
            // screenAspect. For example, screenAspect 0.5 gives x = 1 - 0.22 = 0.78 and y = 0.11.
            magnifierPosition[0] = 1.f-0.11f/RulerOverlay.screenAspect;
            magnifierPosition[1] = 0.11f;
            whRatio = RulerOverlay.screenAspect;
        }
    }

    public void applyUniforms(){
        GLES20.glUniform1i(isZoomedLoc, zoomFlag);
        GLES20.glUniform2f(zoomPositionLoc, zoomPosition[0], zoomPosition[1]);
        GLES20.glUniform2f(magnifierPositionLoc, magnifierPosition[0], magnifierPosition[1]);
        GLES20.glUniform1f(zoomValueLoc, zoomValue);
        // zoom_max, offset and zoom_area_r are constants sent on every call; configure does not
        // change them.
        GLES20.glUniform1f(zoomMaxLoc, 2.0f);
        GLES20.glUniform1f(offsetLoc, 0.01f);
        GLES20.glUniform1f(zoomAreaRLoc, 0.1f);
        GLES20.glUniform1f(whRatioLoc, whRatio);
    }
}
