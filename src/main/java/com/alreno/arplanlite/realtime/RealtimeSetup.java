package com.alreno.arplanlite.realtime;

import android.graphics.Color;
import android.graphics.Paint;

import com.alreno.arplanlite.AppData;

/**
 * Shared paint and sizes of the realtime overlay markers, created once and rescaled to the surface.
 */
public class RealtimeSetup {
    private static final float baseNodeRadius = 30f;
    private static final float baseNodeStroke = 4f;

    public static float nodeRadius = baseNodeRadius;
    public static Paint nodeRingPaint;

    public static void init() {
        nodeRingPaint = new Paint();
        nodeRingPaint.setAntiAlias(true);
        nodeRingPaint.setColor(Color.WHITE);
        nodeRingPaint.setStyle(Paint.Style.STROKE);
        nodeRingPaint.setStrokeWidth(baseNodeStroke);
    }

    /**
     * Like the other rescale calls, sizes follow the ratio of the width to AppData.screenSize.x.
     */
    public static void rescale(int w, int h) {
        float scale = w / AppData.screenSize.x;
        nodeRadius = scale * baseNodeRadius;
        nodeRingPaint.setStrokeWidth(scale * baseNodeStroke);
    }
}
