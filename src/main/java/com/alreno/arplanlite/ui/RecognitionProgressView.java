/*
 * Draws a square progress dial in layers: a white disc, a theme-coloured wedge growing clockwise
 * from the top with progress, a white ring, and an inner white disc, with the percentage as text
 * on top. Progress is a fraction set through set_progress or resetProgress. It is guarded by
 * progressLock and read by onDraw. The text and ring paints are static and shared by every
 * instance; each constructor rebuilds them from the current base sizes, and rescale resizes them
 * for all views.
 */
package com.alreno.arplanlite.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.util.TextMeasure;

public class RecognitionProgressView extends View {
    private Paint arcPaint, fillPaint, innerPaint;
    private float progress;
    private Object progressLock = new Object();

    /**
     * From the matchWidth attribute, default true. When true the view becomes a square of its
     * measured width; otherwise a square of its measured height.
     */
    private boolean widthMatched;

    private static Object staticLock = new Object();
    private static Paint textPaint, ringPaint;
    /**
     * Base sizes used whenever the shared paints are rebuilt; rescale changes them.
     */
    private static float baseTextSize = 40, baseStrokeWidth = 10;

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every instance reads these statics at draw time, so each new view's paints replace those
        // of all earlier views.
        synchronized (staticLock) {
            textPaint = new Paint();
            textPaint.setColor(AppData.themeColor);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(baseTextSize);

            ringPaint = new Paint();
            ringPaint.setColor(Color.WHITE);
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(baseStrokeWidth);
        }


        arcPaint = new Paint();
        arcPaint.setColor(AppData.themeColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        // A separate copy of the white fill used for the inner disc.
        innerPaint = new Paint(fillPaint);

        progress = 0f;

        TypedArray imageViewAtrs = context.obtainStyledAttributes(attrs, R.styleable.RectangleImageView);
        try {
            widthMatched  = imageViewAtrs.getBoolean(R.styleable.RectangleImageView_matchWidth, true);
            requestLayout();
        } finally {
            imageViewAtrs.recycle();
        }
    }

    /**
     * Scales text size and stroke width by width / screen width; width equal to the screen width
     * keeps 40 and 10. The paints are null until the first view is built.
     */
    public static void rescale(int width, int height) {
        float k = width / AppData.screenSize.x;
        baseTextSize = 40 * k;
        baseStrokeWidth = 10 * k;

        synchronized (staticLock) {
            // textPaint and ringPaint are always assigned together, so checking one covers both.
            if (textPaint != null) {
                textPaint.setTextSize(baseTextSize);
                ringPaint.setStrokeWidth(baseStrokeWidth);
            }
        }
    }

    public void resetProgress(){
        synchronized (progressLock) {
            progress = 0f;
        }
        invalidate();
    }

    public float getProgress(){
        synchronized (progressLock) {
            return progress;
        }
    }


    RectF arcBounds = new RectF();
    @Override
    public void onDraw(Canvas canvas) {
        synchronized (progressLock) {
            // The wedge bounds span 10% to 90% of each side, a radius of 0.4 of the size for a
            // square view.
            arcBounds.set(getWidth() * 0.1f, getHeight() * 0.1f, getWidth() * 0.9f, getHeight() * 0.9f);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getHeight() * 0.4f, fillPaint);
            // Starts at -90 degrees (the top) and sweeps progress times 360 clockwise; for
            // example, 0.25 gives a 90-degree quarter. The true flag draws a wedge to the centre.
            canvas.drawArc(arcBounds, -90, progress * 360, true, arcPaint);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.4f, ringPaint);
            // The inner disc at 0.35 of the width covers the wedge's centre, leaving the wedge
            // visible as a band between 0.35 and 0.4.
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.35f, innerPaint);
            // The percentage is truncated, so 0.657 shows 65%.
            final String text = String.valueOf((int) (progress * 100)) + "%";
            final int w = TextMeasure.measureTextWidth(text, textPaint);
            final int h = TextMeasure.measureTextHeight(text, textPaint);
            // Centres the text: x moves left by half its width, and the baseline moves down by
            // half its measured height.
            canvas.drawText(text, getWidth() * 0.5f - w * 0.5f, getHeight() * 0.5f + h * 0.5f, textPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int curW = getMeasuredWidth();
        final int curH = getMeasuredHeight();

        if (widthMatched) {
            setMeasuredDimension(curW, curW);
        } else {
            setMeasuredDimension(curH, curH);
        }
    }

    public void set_progress(float f){//f in [0.0, 1.0]
        // Written under the same lock that onDraw holds, and then a redraw is requested.
        synchronized (progressLock){
            progress = f;
        }
        invalidate();
    }
}
