package com.alreno.arplanlite.realtime;

import android.graphics.Canvas;

import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.util.WorldToScreen;

/**
 * Draws the marker of a grabbed node on the overlay canvas.
 */
public class NodeRenderer {

    /**
     * A translucent disc in the ruler's colour with a white ring, around the ruler's usual dot.
     */
    public static void drawNode(Canvas canvas, RulerOverlay ruler, int pointIndex) {
        if (canvas == null) return;
        WorldToScreen.ProjectedPoint node = ruler.getScreenPoints().get(pointIndex);
        if (!node.visible) return;

        canvas.drawCircle(node.point.x, node.point.y, RealtimeSetup.nodeRadius, ruler.translucentPaint);
        canvas.drawCircle(node.point.x, node.point.y, RealtimeSetup.nodeRadius, RealtimeSetup.nodeRingPaint);
        ruler.drawDot(canvas, node.point);
    }
}
