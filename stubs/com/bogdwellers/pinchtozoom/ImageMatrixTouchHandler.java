// Stand-in for pinch-to-zoom's ImageMatrixTouchHandler: a one-finger drag moves an ImageView's
// image and a two-finger pinch scales it about the fingers' midpoint, through its image matrix.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private final Matrix matrix = new Matrix();
    private final ImageMatrixCorrector corrector = new ImageMatrixCorrector(matrix);
    private float focusX, focusY, spacing;

    public ImageMatrixTouchHandler(Context context) {
    }

    public ImageMatrixCorrector getImageMatrixCorrector() {
        return corrector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView imageView = (ImageView) view;
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Starts from what is shown now, so the image does not jump.
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                track(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                track(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                float lastX = focusX, lastY = focusY, lastSpacing = spacing;
                track(event, -1);
                matrix.postTranslate(focusX - lastX, focusY - lastY);
                if (lastSpacing > 0 && spacing > 0) {
                    float scale = spacing / lastSpacing;
                    matrix.postScale(scale, scale, focusX, focusY);
                }
                break;
            default:
                break;
        }
        imageView.setImageMatrix(matrix);
        return true;
    }

    /**
     * Takes the midpoint of the pointers still down (all but skip) and the spacing of the first
     * two of them, or 0 with fewer than two.
     */
    private void track(MotionEvent event, int skip) {
        float sumX = 0, sumY = 0;
        float[] first = new float[4];
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            if (n < 2) {
                first[n * 2] = event.getX(i);
                first[n * 2 + 1] = event.getY(i);
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            n++;
        }
        focusX = n > 0 ? sumX / n : focusX;
        focusY = n > 0 ? sumY / n : focusY;
        spacing = n >= 2 ? (float) Math.hypot(first[2] - first[0], first[3] - first[1]) : 0;
    }
}
