package com.alreno.arplanlite.realtime;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.util.WorldToScreen;

/**
 * Per-wall hooks of a height measurement: while it runs each wall shows its height, on the visible
 * part of the wall (Wall.labelOffset); at the end the label is removed.
 */
public class WallProcessor {

    public void onMeasureStart(final RoomRuler.Wall wall) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        wall.setLabelStyle(new RulerOverlay.Drawer() {
            @Override
            public void draw(Canvas canvas) {
                Vector3f_custom at = wall.center.plusVector(new Vector3f_custom(wall.frame.getZAxis()).scaledCopy(wall.labelOffset(0f)));
                WorldToScreen.ProjectedPoint p = RulerOverlay.projectToScreenResult(at);
                if (!p.visible) return;
                // The label draws in raw canvas pixels, so screen coordinates are scaled to the canvas.
                float scale = (float) canvas.getWidth() / RulerOverlay.screenWidth;
                paint.setTextSize(RulerOverlay.textSize * scale);
                String text = RulerOverlay.formatCurrentValue(wall.height * RulerOverlay.getCurrentUnitScale()) + RulerOverlay.getUnitSuffix(RulerOverlay.unit);
                canvas.drawText(text, p.point.x * scale, p.point.y * scale, paint);
            }
        });
    }

    public void onMeasureEnd(RoomRuler.Wall wall) {
        wall.setLabelStyle(null);
    }
}
