package com.alreno.arplanlite.plan;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Live plan of the room being measured. Drawn with Contour2D's downscaled paints, which are
 * scaled to this view's size.
 */
public class PlanView extends View {

    // set on the GL thread, read in onDraw
    private volatile List<Contour2D> contours;

    public PlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContours(List<Contour2D> contours) {
        this.contours = contours;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Contour2D.calculate_scaled_paints_params(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Contour2D> contours = this.contours;
        // The floor needs one edge to be aligned and fitted.
        if (contours == null || contours.get(0).contour.size() < 2) return;

        // The transform moves the points in place, so every draw works on copies. Openings not
        // yet placed give null contours and are left out.
        List<Contour2D> copies = new ArrayList<>();
        for (Contour2D contour2D : contours)
            if (contour2D != null) copies.add(new Contour2D(contour2D));
        PlanData planData = new PlanData();
        planData.setData(copies);
        try {
            planData.transform_floor_plan_to_view(getWidth(), getHeight());
            planData.draw_floor_plan(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
