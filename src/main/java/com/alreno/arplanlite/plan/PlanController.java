package com.alreno.arplanlite.plan;

import java.util.List;

/**
 * Feeds the plan view from the GL thread. The view is redrawn on the UI thread.
 */
public class PlanController {

    private final PlanView planView;
    private boolean changed;

    public PlanController(PlanView planView) {
        this.planView = planView;
    }

    public PlanView getPlanView() {
        return planView;
    }

    public void setContours(List<Contour2D> contours) {
        planView.setContours(contours);
        changed = true;
    }

    public void refresh() {
        if (!changed) return;
        changed = false;
        planView.postInvalidate();
    }
}
