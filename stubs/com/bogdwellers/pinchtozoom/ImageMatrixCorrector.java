// Stand-in for pinch-to-zoom's ImageMatrixCorrector: holds the image matrix that
// ImageMatrixTouchHandler edits.
package com.bogdwellers.pinchtozoom;

import android.graphics.Matrix;

public class ImageMatrixCorrector {
    private final Matrix matrix;

    ImageMatrixCorrector(Matrix matrix) {
        this.matrix = matrix;
    }

    public Matrix getMatrix() {
        return matrix;
    }
}
