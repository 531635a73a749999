package com.alreno.arplanlite.plan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Renders a plan into a document image. The PlanData is changed, so callers pass a copy.
 */
public class PlanRenderer {

    // Contour2D's full-size document canvas, drawn with its full-size paints
    private static final int document_size = 2000;

    public static Bitmap renderFloorPlan(PlanData planData) {
        Bitmap bitmap = createDocumentBitmap();
        planData.transform_floor_plan_to_view(document_size, document_size);
        planData.draw_floor_plan(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The walls are drawn in world units, so the contours are not transformed to the view.
     */
    public static Bitmap renderWallsEvolvent(PlanData planData) {
        Bitmap bitmap = createDocumentBitmap();
        planData.draw_walls_evolvent(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap createDocumentBitmap() {
        // The arrowheads are shared by all paint sets and take the last scale, so they are set
        // for the document size here.
        Contour2D.calculate_scaled_paints_params(document_size, document_size);
        Bitmap bitmap = Bitmap.createBitmap(document_size, document_size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
