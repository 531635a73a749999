/*
 * Holds a polyline of 2D points with its stored lengths, unit and mode, and draws it on an Android
 * Canvas as a plan: the outline, corner nodes, dimension lines with arrowheads and value labels,
 * and window and door markers on a room's walls. Each drawing method chooses between full-size and
 * downscaled paints by comparing the canvas width with a fixed size, so the static paints must
 * exist before any draw call. reinit_screen_dependable_pars builds the full-size paints through
 * init_paints. calculate_scaled_paints_params builds the downscaled set, or stores it as a
 * one-slot listener if it runs before the full-size paints exist. draw_room is the room entry
 * point; draw_dimensions returns per-edge label sides, which draw_door and draw_window_edges read
 * to put their labels on the opposite side.
 */
package com.alreno.arplanlite.plan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.callbacks.EventCallback;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.AreaRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RectangleRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.util.TextMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Contour2D {
    /**
     * Points in order; drawing code treats each consecutive pair as an edge, and an opening uses
     * only its first two points as its two ends.
     */
    public List<Vector2f_custom> contour;
    /**
     * Read per edge by draw_dimensions (lengths.get(i) for edge i), and for windows and doors
     * through the AreaRuler and RectangleRuler getters; labels show these stored values times the
     * unit scale, never distances measured from the points.
     */
    public List<Float> lengths;
    public RulerOverlay.Mode type;
    /**
     * For an opening, seleted_edge_id is the index i of the room wall it lies on, the edge from
     * room point i to i+1; draw_room matches openings on it, and draw_door reads edges at this
     * index and the next.
     */
    public int id, seleted_edge_id;
    /**
     * Recomputed from the points by RulerOverlay.getBounds after transform_to_view and scale, so
     * it no longer matches if points are moved any other way.
     */
    public float[] bounding_box;
    public RulerOverlay.Unit units;
    public boolean is_closed;
    public boolean is_finished;

    /**
     * Builds new point objects from each source point, clones the bounding box when present and
     * copies lengths into a fresh list, so transform_to_view or scale on the copy leaves the
     * source's points alone. The source's contour and lengths lists must be non-null.
     */
    public Contour2D(Contour2D ct) {
        this.id = ct.id;
        this.contour = new ArrayList<>();
        for (Vector2f_custom v : ct.contour)
            this.contour.add(new Vector2f_custom(v));

        this.type = ct.type;
        this.bounding_box = ct.bounding_box == null ? null : ct.bounding_box.clone();
        this.is_closed = ct.is_closed;
        this.is_finished = ct.is_finished;
        this.units = ct.units;
        this.lengths = new ArrayList<>();
        this.seleted_edge_id = ct.seleted_edge_id;

        for (Float f : ct.lengths)
            this.lengths.add(f);
    }

    /**
     * Stores the given lists and array as they are, without copying, so a caller that reuses them
     * shares them with this contour. id stays 0 until setId is called.
     */
    public Contour2D(RulerOverlay.Mode type, RulerOverlay.Unit units, List<Float> lengths, float[] bounding_box, List<Vector2f_custom> contour, int seleted_edge_id, boolean is_closed, boolean is_finished) {
        this.type = type;
        this.units = units;
        this.lengths = lengths;
        this.bounding_box = bounding_box;
        this.contour = contour;
        this.is_closed = is_closed;
        this.is_finished = is_finished;
        this.seleted_edge_id = seleted_edge_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(RulerOverlay.Mode type){
        this.type = type;
    }

    /**
     * Maps each point to (p - min) * fi + zero_point, in that call order; scaling before
     * subtracting min would shift points by min*fi instead. Example: min (10,20), fi 2, zero_point
     * (5,5) takes (15,30) to (5,10), then (10,20), then (15,25). The bounding box is then rebuilt
     * from the moved points.
     */
    public void transform_to_view(Vector2f_custom min, float fi, Vector2f_custom zero_point){
        for (int i = 0; i < contour.size(); i++) {
            Vector2f_custom p = contour.get(i);
            p.sub(min.x, min.y);
            p.scale(fi, fi);
            p.add(zero_point.x, zero_point.y);
        }
        bounding_box = RulerOverlay.getBounds(contour);
    }

    /**
     * Scales about the canvas origin, not about the bounding box, with separate x and y factors.
     */
    public void scale(float fi_x, float fi_y){
        for (Vector2f_custom p: contour){
            p.scale(fi_x, fi_y);
        }
        bounding_box = RulerOverlay.getBounds(contour);
    }

    public void draw_nodes(Canvas canvas){
        draw_nodes(canvas, contour);
    }

    private void draw_nodes(Canvas canvas, List<Vector2f_custom> contour){
        for (int i = 0; i < contour.size(); i++) {
            draw_node(canvas, contour.get(i));
        }
    }

    /**
     * Exactly contour_under_texture_drawing_size wide uses the fixed full-size radius and paint;
     * any other width uses the downscaled ones, which are null until scale_paints_pars has run.
     */
    public void draw_node(Canvas canvas, Vector2f_custom n){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        canvas.drawCircle(n.x, n.y, full_size ? node_radius : downscaled_node_radius,
                            full_size ? node_circle_border_paint : downscaled_node_circle_border_paint);
    }

    public void draw_path(Canvas canvas){
        draw_path(canvas, contour);
    }

    /**
     * Joins consecutive points with straight segments; the Path is not closed here, and an empty
     * list gives an empty path.
     */
    public void draw_path(Canvas canvas, List<Vector2f_custom> contour){
        Path contour_path = new Path();
        for (int i = 0; i < contour.size(); i++) {
            Vector2f_custom n = contour.get(i);
            if (i==0)
                contour_path.moveTo(n.x, n.y);
            else
                contour_path.lineTo(n.x, n.y);
        }
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        canvas.drawPath(contour_path, full_size ? path_paint : downscaled_path_paint);
    }

    public boolean[] draw_dimensions(Canvas canvas){
        return draw_dimensions(canvas, this.contour, this.lengths);
    }

    /**
     * Draws one label per edge and returns, per edge, whether that label was drawn on the shifted
     * side; draw_door and draw_window_edges index this array by wall. The contour needs at least
     * one point, since the array has contour.size()-1 entries.
     */
    public boolean[] draw_dimensions(Canvas canvas,List<Vector2f_custom> contour,List<Float> lengths){
        boolean[] is_right_side=new boolean[contour.size()-1];
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        Paint paint = full_size ? values_paint : downscaled_values_paint;
        // Starts far outside any canvas so the first label cannot count as close; the i>0 check
        // below also guards this.
        Vector2f_custom last_text_ratio_point=new Vector2f_custom(-10000000,-10000000);
        boolean last_translation_applied=false;
        for (int i = 0; i < contour.size()-1; i++) {
            Vector2f_custom n1 = contour.get(i);
            Vector2f_custom n2 = contour.get(i+1);
            Vector2f_custom ratio_point = Vector2f_custom.ratio_point(n1, n2, 0.5f);
            float scale = RulerOverlay.getUnitScale(units);
            // The stored length is multiplied by the unit scale before formatting, and the suffix
            // is looked up from the mode.
            String text = RulerOverlay.formatCurrentValue(lengths.get(i) * scale) + RulerOverlay.getUnitSuffixForMode(type);

            ratio_point=new Vector2f_custom(ratio_point);
            float x=ratio_point.x,y=ratio_point.y;

            Vector2f_custom dir=Vector2f_custom.dir(n1,n2);
            canvas.save();
            try {
                // Edge angle in degrees, from -180 to 180. Edges beyond ±90 are turned by 180 so
                // the text is never upside down: an edge from (100,0) to (0,0) gives 180, is
                // flagged right_side and is drawn at 0.
                float rotate = (float) (Math.atan2(dir.y, dir.x) *180 / Math.PI);
                final boolean right_side=Math.abs(rotate)>90;
                if (right_side)
                    rotate-=180;

                canvas.rotate(rotate, x, y);
                Rect bounds = new Rect();
                TextMeasure.measureTextBounds(text, paint, bounds);
                // labels too close to the previous one alternate their side
                boolean translation_applied=false;
                // Example: a label 120 wide whose midpoint is 200 from the previous one gives 200
                // < 240, so it takes the side opposite the previous label.
                if ((i>0)&&(last_text_ratio_point.distance(ratio_point)<bounds.width()*2))
                    translation_applied = !last_translation_applied;
                draw_text_with_offset(canvas, TEXT_PLAN_STYLE.FLOOR_VALUES, x, y, n1.distance(n2), translation_applied||right_side, text);
                // Records the side actually used: shifted when the edge was flipped upright or
                // when the label alternated.
                is_right_side[i] = translation_applied || right_side;
                last_translation_applied=translation_applied;
                last_text_ratio_point.set(ratio_point);
            } catch (Exception e){
                e.printStackTrace();
            }
            // Runs after the try even when drawing threw, keeping each save paired with a restore
            // so later edges are not drawn in this edge's rotated frame.
            canvas.restore();

        }
        return is_right_side;
    }
    /**
     * Draws one door on a wall: contour points 0 and 1 are the door ends, edges is the room's wall
     * list and seleted_edge_id the wall index. The door is masked with a white rectangle and a
     * dashed centre line. Three labels follow: the door width from lengths.get(0), and the stored
     * AreaRuler getLength and getHeight values between wall start and door start and between door
     * end and wall end.
     */
    public void draw_door(Canvas canvas, List<Vector2f_custom> edges, boolean[] is_right_side){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        Paint paint = full_size ? values_paint : downscaled_values_paint;
        float l_text_offs_y=full_size ? text_offs_y : downscaled_text_offs_y;

        // Needs at least two door points, and seleted_edge_id+1 must be a valid index into edges.
        Vector2f_custom n1=contour.get(0);
        Vector2f_custom n2=contour.get(1);
        Vector2f_custom edge_node_l=edges.get(seleted_edge_id);
        Vector2f_custom edge_node_r=edges.get(seleted_edge_id+1);

        // These pixel distances only set the span of each dimension line; the printed numbers come
        // from lengths.
        float door_l = n1.distance(n2);
        float l_l = n1.distance(edge_node_l);
        float l_r = n2.distance(edge_node_r);

        Vector2f_custom ratio_point = Vector2f_custom.ratio_point(n1,n2, 0.5f);
        Vector2f_custom ratio_point_l = Vector2f_custom.ratio_point(edge_node_l,n1, 0.5f);
        Vector2f_custom ratio_point_r = Vector2f_custom.ratio_point(edge_node_r,n2, 0.5f);

        Vector2f_custom dir= n2.sub(n1);
        canvas.save();
        try {
            float rotate = (float) (Math.atan2(dir.y, dir.x) *180 / Math.PI);
            final boolean right_side=Math.abs(rotate)>90;
            if (right_side)
                rotate-=180;

            canvas.rotate(rotate, ratio_point.x, ratio_point.y);

            float scale = RulerOverlay.getUnitScale(units);
            String text = RulerOverlay.formatCurrentValue(lengths.get(0) * scale) + RulerOverlay.getUnitSuffixForMode(type);
            String text_l = RulerOverlay.formatCurrentValue(AreaRuler.getLength(lengths) * scale) + RulerOverlay.getUnitSuffixForMode(type);
            String text_r = RulerOverlay.formatCurrentValue(AreaRuler.getHeight(lengths) * scale) + RulerOverlay.getUnitSuffixForMode(type);

            Rect bounds = new Rect();
            TextMeasure.measureTextBounds(text, paint, bounds);


            // The mask is as long as the door and text_offs_y tall, half above and half below the
            // wall line, so it covers the outline stroke under the door.
            float roof_hh=l_text_offs_y*0.5f;
            float roof_hw=door_l*0.5f;
            RectF r=new RectF(ratio_point.x-roof_hw, ratio_point.y-roof_hh, ratio_point.x+roof_hw, ratio_point.y+roof_hh);
            canvas.drawRect(r, white_fill_paint);
            canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), full_size?door_dashed_path_paint: downscaled_door_dashed_path_paint);

            // Labels go on the side opposite the wall's own label as recorded by draw_dimensions,
            // so is_right_side must come from drawing the same wall list.
            draw_text_with_offset(canvas, TEXT_PLAN_STYLE.WINDOW_VALUES, ratio_point.x, ratio_point.y, door_l, !is_right_side[seleted_edge_id], text);
            // Each label rotates about its own midpoint, so the canvas is restored and saved again
            // before the next rotation instead of stacking rotations.
            canvas.restore();
            canvas.save();
            canvas.rotate(rotate, ratio_point_l.x, ratio_point_l.y);

            draw_text_with_offset(canvas, TEXT_PLAN_STYLE.WINDOW_VALUES, ratio_point_l.x, ratio_point_l.y, l_l, !is_right_side[seleted_edge_id], text_l);
            canvas.restore();
            canvas.save();
            canvas.rotate(rotate, ratio_point_r.x, ratio_point_r.y);

            draw_text_with_offset(canvas, TEXT_PLAN_STYLE.WINDOW_VALUES, ratio_point_r.x, ratio_point_r.y, l_r, !is_right_side[seleted_edge_id], text_r);
            canvas.restore();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Window counterpart of draw_door with the same inputs and printed values. The mask is half as
     * tall (text_offs_y/2) and outlined rather than dashed. The two side labels are placed by
     * shifting along the window's rotated axis rather than by rotating about their own midpoints.
     */
    public void draw_window_edges(Canvas canvas, List<Vector2f_custom> edges, boolean[] is_right_side){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        Paint paint = full_size ? values_paint : downscaled_values_paint;
        float l_text_offs_y=full_size ? text_offs_y : downscaled_text_offs_y;

        Vector2f_custom n1=contour.get(0);
        Vector2f_custom n2=contour.get(1);
        Vector2f_custom edge_node_l=edges.get(seleted_edge_id);
        Vector2f_custom edge_node_r=edges.get(seleted_edge_id+1);

        float window_l = n1.distance(n2);
        float l_l = n1.distance(edge_node_l);
        float l_r = n2.distance(edge_node_r);

        Vector2f_custom ratio_point = Vector2f_custom.ratio_point(n1,n2, 0.5f);
        Vector2f_custom ratio_point_l = Vector2f_custom.ratio_point(edge_node_l,n1, 0.5f);
        Vector2f_custom ratio_point_r = Vector2f_custom.ratio_point(edge_node_r,n2, 0.5f);

        Vector2f_custom dir= n2.sub(n1);
        canvas.save();
        try {
            float rotate = (float) (Math.atan2(dir.y, dir.x) *180 / Math.PI);
            final boolean right_side=Math.abs(rotate)>90;
            if (right_side)
                rotate-=180;

            canvas.rotate(rotate, ratio_point.x, ratio_point.y);

            float scale = RulerOverlay.getUnitScale(units);
            String text = RulerOverlay.formatCurrentValue(lengths.get(0) * scale) + RulerOverlay.getUnitSuffixForMode(type);
            String text_l = RulerOverlay.formatCurrentValue(AreaRuler.getLength(lengths) * scale) + RulerOverlay.getUnitSuffixForMode(type);
            String text_r = RulerOverlay.formatCurrentValue(AreaRuler.getHeight(lengths) * scale) + RulerOverlay.getUnitSuffixForMode(type);

            Rect bounds = new Rect();
            TextMeasure.measureTextBounds(text, paint, bounds);

            // Half height of a quarter text_offs_y gives a mask half as tall as the door mask.
            float roof_hh=l_text_offs_y*0.25f;
            float roof_hw=window_l*0.5f;
            RectF r=new RectF(ratio_point.x-roof_hw, ratio_point.y-roof_hh, ratio_point.x+roof_hw, ratio_point.y+roof_hh);
            canvas.drawRect(r, white_fill_paint);
            canvas.drawRect(r, full_size?window_path_paint: downscaled_window_path_paint);

            // Shifts the label centre by half the window plus half the start gap, landing on that
            // gap's middle when the wall start lies on the window's axis. Example: a window 100
            // long with a 60 gap puts the centre 80 from the window midpoint; the sign flips when
            // the wall's label-side flag is set.
            draw_text_with_offset(canvas, TEXT_PLAN_STYLE.WINDOW_VALUES, ratio_point.x+(-window_l*0.5f-l_l*0.5f)*(is_right_side[seleted_edge_id]?-1:1), ratio_point.y, l_l, !is_right_side[seleted_edge_id], text_l);
            // Same on the other end: half the window plus half the end gap.
            draw_text_with_offset(canvas, TEXT_PLAN_STYLE.WINDOW_VALUES, ratio_point.x+(roof_hw+l_r*0.5f) * (is_right_side[seleted_edge_id]?-1:1), ratio_point.y, l_r, !is_right_side[seleted_edge_id], text_r);
        } catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * Masks each window on the already drawn wall outline with a white rectangle text_offs_y/2
     * tall, then outlines it. No upright flip is needed, because the rectangle looks the same
     * after a 180 degree turn.
     */
    private void draw_windows_rects(Canvas canvas, List<Contour2D> windows){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        float text_offs_y=full_size ? Contour2D.text_offs_y : downscaled_text_offs_y;

        for (int i=0;i<windows.size();i++) {
            Contour2D window=windows.get(i);
            Vector2f_custom edge_node_l = window.contour.get(0);
            Vector2f_custom edge_node_r = window.contour.get(1);
            float l = edge_node_l.distance(edge_node_r);
            Vector2f_custom ratio_point = Vector2f_custom.ratio_point(edge_node_l, edge_node_r, 0.5f);
            Vector2f_custom dir = edge_node_r.sub(edge_node_l);
            canvas.save();
            try {
                float rotate = (float) (Math.atan2(dir.y, dir.x) * 180 / Math.PI);
                canvas.rotate(rotate, ratio_point.x, ratio_point.y);
                RectF r = new RectF(ratio_point.x - l * 0.5f, ratio_point.y - 0.25f * text_offs_y, ratio_point.x + l * 0.5f, ratio_point.y + 0.25f * text_offs_y);
                canvas.drawRect(r, white_fill_paint);

                canvas.drawRect(r, full_size ? window_path_paint : downscaled_window_path_paint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.restore();
        }
    }
    /**
     * Door counterpart of draw_windows_rects: a white mask text_offs_y tall with a dashed line
     * along its centre.
     */
    private void draw_doors(Canvas canvas, List<Contour2D> doors){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        float text_offs_y=full_size ? Contour2D.text_offs_y : downscaled_text_offs_y;

        for (int i=0;i<doors.size();i++) {
            Contour2D door=doors.get(i);
            Vector2f_custom edge_node_l = door.contour.get(0);
            Vector2f_custom edge_node_r = door.contour.get(1);
            float l = edge_node_l.distance(edge_node_r);
            Vector2f_custom ratio_point = Vector2f_custom.ratio_point(edge_node_l, edge_node_r, 0.5f);
            Vector2f_custom dir = edge_node_r.sub(edge_node_l);
            canvas.save();
            try {
                float rotate = (float) (Math.atan2(dir.y, dir.x) * 180 / Math.PI);
                canvas.rotate(rotate, ratio_point.x, ratio_point.y);
                RectF r = new RectF(ratio_point.x - l * 0.5f, ratio_point.y - 0.5f * text_offs_y, ratio_point.x + l * 0.5f, ratio_point.y + 0.5f * text_offs_y);
                canvas.drawRect(r, white_fill_paint);

                canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), full_size ? door_dashed_path_paint : downscaled_door_dashed_path_paint);

            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.restore();
        }
    }

    /**
     * Selects the paint and arrowhead layout in draw_text_with_offset, where WINDOW_VALUES and
     * DOOR_VALUES are drawn identically.
     */
    public enum TEXT_PLAN_STYLE{
        FLOOR_VALUES, WINDOW_VALUES, DOOR_VALUES
    }

    /**
     * Draws a room wall by wall. Outline and nodes come first so the opening masks drawn after
     * them cover the wall line under each opening. With no openings at all, each wall gets one
     * label from draw_dimensions; otherwise each wall's dimension is split into segments around
     * its openings.
     */
    public void draw_room(Canvas canvas, List<Contour2D> windows, List<Contour2D> doors){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        Paint paint = full_size ? values_paint : downscaled_values_paint;

        draw_path(canvas, this.contour);
        draw_nodes(canvas, this.contour);
        if (windows.size()==0&&doors.size()==0)
            draw_dimensions(canvas, this.contour, lengths);
        else {
            draw_windows_rects(canvas, windows);
            draw_doors(canvas, doors);

            for(int i=0;i<this.contour.size()-1;i++){
                // Collects openings whose seleted_edge_id equals this wall index; openings on
                // other walls wait for their own pass.
                List<Contour2D> right_edge_perebor=new ArrayList<>();
                for (int j=0;j<windows.size();j++){
                    if (windows.get(j).seleted_edge_id==i)
                        right_edge_perebor.add(windows.get(j));
                }
                for (int j=0;j<doors.size();j++){
                    if (doors.get(j).seleted_edge_id==i)
                        right_edge_perebor.add(doors.get(j));
                }

                final Vector2f_custom edge_node_start=this.contour.get(i);

                // Orders openings by the distance of their first point from the wall start, so the
                // gap values below follow wall order. The comparator reduces the float difference
                // to -1, 0 or 1.
                Collections.sort(right_edge_perebor, new Comparator<Contour2D>() {
                    @Override
                    public int compare(Contour2D o1, Contour2D o2) {
                        float d1 = o1.contour.get(0).distance(edge_node_start) - o2.contour.get(0).distance(edge_node_start);
                        return d1<0 ? -1 : (d1==0 ? 0 : 1);
                    }
                });

                List<Vector2f_custom> nodes = new ArrayList<>();
                List<Float> values=new ArrayList<>();

                // nodes gets the wall start, both nodes of each opening and the wall end. values
                // gets one number per segment between them: a gap before each opening, the
                // opening's width (getBaseLength), and finally the last opening's getHeight. So k
                // openings give 2k+2 nodes and 2k+1 values. A window with offset 100 and width 150
                // is labelled 100, 150, then its stored tail.
                nodes.add(this.contour.get(i));
                for(int j=0;j<right_edge_perebor.size();j++) {
                    Contour2D edge = right_edge_perebor.get(j);
                    // Only WINDOW and DOOR openings contribute; any other mode skips to the next
                    // opening without adding nodes or values, which keeps the two lists aligned.
                    if (edge.type== RulerOverlay.Mode.WINDOW) {
                        if (j==0)
                            values.add(AreaRuler.getLength(edge.lengths));
                        if (j>0) {
                            Contour2D previous_edge = right_edge_perebor.get(j - 1);
                            // getLength is an offset from the wall start, so the gap after the
                            // previous opening is this offset minus the previous offset and width.
                            // Offsets 100 and 300 with a previous width of 150 give 50.
                            values.add(AreaRuler.getLength(edge.lengths) - AreaRuler.getLength(previous_edge.lengths) - AreaRuler.getBaseLength(previous_edge.lengths));
                        }
                    } else if ((edge.type== RulerOverlay.Mode.DOOR)){
                        if (j==0)
                            values.add(RectangleRuler.getLength(edge.lengths));
                        if (j>0) {
                            Contour2D previous_edge = right_edge_perebor.get(j - 1);
                            values.add(RectangleRuler.getLength(edge.lengths) - RectangleRuler.getLength(previous_edge.lengths) - RectangleRuler.getBaseLength(previous_edge.lengths));
                        }
                    } else
                        continue;

                    nodes.add(edge.contour.get(0));
                    nodes.add(edge.contour.get(1));

                    // Width is read through AreaRuler for both windows and doors.
                    values.add(AreaRuler.getBaseLength(edge.lengths));
                }
                nodes.add(this.contour.get(i+1));
                // A wall with no contributing opening has an empty values list and gets its full
                // stored length; otherwise the last segment shows the last opening's getHeight.
                values.add(values.size()==0 ? lengths.get(i) : AreaRuler.getHeight(right_edge_perebor.get(right_edge_perebor.size()-1).lengths));

                // One rotation serves the whole wall, turned by 180 for walls beyond ±90 as in
                // draw_dimensions.
                Vector2f_custom dir=this.contour.get(i+1).sub(this.contour.get(i));
                float rotate = (float) (Math.atan2(dir.y, dir.x) *180 / Math.PI);
                boolean right_side=Math.abs(rotate)>90;
                if (right_side)
                    rotate-=180;

                // One label per consecutive node pair, which matches values one to one when the
                // lists are aligned.
                for (int j=0;j<nodes.size()-1;j++){
                    Vector2f_custom n1=nodes.get(j);
                    Vector2f_custom n2=nodes.get(j+1);
                    Vector2f_custom ratio_point = Vector2f_custom.ratio_point(n1, n2, 0.5f);

                    float l=n1.distance(n2);
                    canvas.save();
                    try {
                        canvas.rotate(rotate, ratio_point.x, ratio_point.y);
                        float scale = RulerOverlay.getUnitScale(units);
                        String text = RulerOverlay.formatCurrentValue(values.get(j) * scale) + RulerOverlay.getUnitSuffixForMode(type);

                        Rect bounds = new Rect();
                        TextMeasure.measureTextBounds(text, paint, bounds);
                        draw_text_with_offset(canvas, TEXT_PLAN_STYLE.FLOOR_VALUES, ratio_point.x, ratio_point.y, n1.distance(n2), right_side, text);
                        // Alternates sides segment by segment so labels of neighbouring short
                        // segments do not overlap; with one window the three labels go on
                        // right_side, then the other side, then right_side again.
                        right_side=!right_side;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    canvas.restore();

                }
            }
        }
    }
    /**
     * Builds the downscaled paints for a w by h target. If init_paints has not run yet
     * (door_dashed_path_paint still null), the scaling is stored as the listener and runs at the
     * end of the next init_paints. Only one deferred request is kept, so a second call before init
     * replaces the first.
     */
    public static void calculate_scaled_paints_params(final int w, final int h){
        synchronized (lock_paints) {
            if (door_dashed_path_paint == null) {
                setOnInitPaintsListener(new EventCallback() {
                    @Override
                    public void event() {
                        scale_paints_pars(w, h);
                    }
                });
            } else
                scale_paints_pars(w, h);
        }
    }
    /**
     * Nulls only the paint used as the ready flag, so the next calculate_scaled_paints_params
     * defers until init_paints rebuilds the set; the other paints keep their values.
     */
    public static void clear_static_data(){
        door_dashed_path_paint=null;
    }

    /**
     * Draws an l by d rectangle with one corner at the canvas origin, so the caller places it with
     * canvas transforms; fill first, then the border and the four corner circles when their paints
     * are non-null.
     */
    public static void draw_rect(Canvas canvas, float l, float d, Paint paint_fill, Paint paint_border, Paint paint_node, float node_radius){
        Path rect_path = new Path();
        rect_path.moveTo(0, 0);
        rect_path.lineTo(l, 0);
        rect_path.lineTo(l, d);
        rect_path.lineTo(0, d);
        rect_path.close();
        canvas.drawPath(rect_path, paint_fill);
        if (paint_border!=null)
            canvas.drawPath(rect_path, paint_border);
        if (paint_node!=null) {
            canvas.drawCircle(0,0,node_radius,paint_node);
            canvas.drawCircle(l,0,node_radius,paint_node);
            canvas.drawCircle(l,d,node_radius,paint_node);
            canvas.drawCircle(0,d,node_radius,paint_node);
        }
    }
    /**
     * Draws a value in a rounded white box with a triangle whose tip is at the anchor point, the
     * box placed in the chosen direction. mirror_vertical flips the canvas about the anchor's
     * horizontal line first. Every size derives from the measured text width tw and height th.
     */
    public static void draw_text_for_wall_evolvent(Canvas canvas, float origin_ratio_x, float origin_ratio_y, boolean mirror_vertical, RulerOverlay.ArrowDirection arrowDirection, Paint paint_text, String text, Paint border){
        canvas.save();
        float mirror_v = mirror_vertical ? -1f : 1f;
        try {
            canvas.scale(1,mirror_v,origin_ratio_x, origin_ratio_y);
            float tw=TextMeasure.measureTextWidth(text, paint_text);
            float th=TextMeasure.measureTextHeight(text, paint_text);
            float tw_h=tw*0.5f;
            float th_h=0.5f*th;
            float r=th_h*0.75f;
            float off=tw/8;
            float o=th/3;
            float wh=tw/4f;
            float wh_=wh/1.75f;
            float wh_s=wh_/0.866f;
            Path arrow_path = new Path();
            // The triangle's other two corners come from the direction vectors scaled by wh_s.
            arrow_path.moveTo(origin_ratio_x, origin_ratio_y);

            switch (arrowDirection){
                case LEFT:
                    arrow_path.lineTo(origin_ratio_x+ triangle_horiz_dir_left_up.scale_ret(wh_s).x, origin_ratio_y+ triangle_horiz_dir_left_up.scale_ret(wh_s).y);
                    arrow_path.lineTo(origin_ratio_x+ triangle_horiz_dir_left_down.scale_ret(wh_s).x, origin_ratio_y+ triangle_horiz_dir_left_down.scale_ret(wh_s).y);
                    arrow_path.close();
                    // For LEFT and RIGHT the baseline moves th/2 below the anchor so the text is
                    // vertically centred on it.
                    origin_ratio_y+= th/2;
                    // Example with tw 80, th 20: off is 10 and wh_ about 11.4, so x becomes
                    // anchor-101.4. The box adds off on each side and ends at anchor-11.4, a gap
                    // of wh_ before the tip; every direction keeps this gap.
                    origin_ratio_x=origin_ratio_x-wh_-off-tw;
                    break;
                case RIGHT:
                    arrow_path.lineTo(origin_ratio_x+ triangle_horiz_dir_right_up.scale_ret(wh_s).x, origin_ratio_y+ triangle_horiz_dir_right_up.scale_ret(wh_s).y);
                    arrow_path.lineTo(origin_ratio_x+ triangle_horiz_dir_right_down.scale_ret(wh_s).x, origin_ratio_y+ triangle_horiz_dir_right_down.scale_ret(wh_s).y);
                    arrow_path.close();
                    origin_ratio_y+= th/2;
                    origin_ratio_x=origin_ratio_x+wh_+off;
                    break;
                case UP:
                    arrow_path.lineTo(origin_ratio_x+ triangle_vert_dir_up_left.scale_ret(wh_s).x, origin_ratio_y+ triangle_vert_dir_up_left.scale_ret(wh_s).y);
                    arrow_path.lineTo(origin_ratio_x+ triangle_vert_dir_up_right.scale_ret(wh_s).x, origin_ratio_y+ triangle_vert_dir_up_right.scale_ret(wh_s).y);
                    arrow_path.close();
                    // The box bottom is y+o, so it lands wh_ above the anchor; tw_h centres the
                    // text horizontally.
                    origin_ratio_y=origin_ratio_y-wh_-o;
                    origin_ratio_x-=tw_h;
                    break;
                case DOWN:
                    arrow_path.lineTo(origin_ratio_x+ triangle_vert_dir_down_left.scale_ret(wh_s).x, origin_ratio_y+ triangle_vert_dir_down_left.scale_ret(wh_s).y);
                    arrow_path.lineTo(origin_ratio_x+ triangle_vert_dir_down_right.scale_ret(wh_s).x, origin_ratio_y+ triangle_vert_dir_down_right.scale_ret(wh_s).y);
                    arrow_path.close();
                    // The box top is y-th-o, so it lands wh_ below the anchor.
                    origin_ratio_y=origin_ratio_y+wh_+th+o;
                    origin_ratio_x-=tw_h;
                    break;
            }
            // Covers the text plus off on each side and o above the text top and below the
            // baseline.
            RectF box=new RectF(origin_ratio_x-off, origin_ratio_y-th-o,origin_ratio_x+tw+off, origin_ratio_y+o);
            canvas.drawRoundRect(box,r,r,white_fill_paint);
            canvas.drawRoundRect(box,r,r,border);

            // The arrow is drawn after the box so the box fill cannot hide it.
            canvas.drawPath(arrow_path, RulerOverlay.fillPaint);

            canvas.drawText(text,origin_ratio_x,origin_ratio_y,paint_text);
        } catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * Overload that keeps the label on the unshifted side.
     */
    public static void draw_text_with_offset(Canvas canvas, TEXT_PLAN_STYLE style, float x, float y, float window_ll, String text){
        draw_text_with_offset(canvas, style, x, y, window_ll, false, text);
    }
    /**
     * Works in the local frame of a canvas already rotated so the edge runs along x through (x,y).
     * It draws two extension lines, a dimension line window_ll long with arrowheads at both ends,
     * and centred text. translate_up moves the line and text to the other side of the edge, by the
     * text height plus 2*text_offs_y.
     */
    public static void draw_text_with_offset(Canvas canvas, TEXT_PLAN_STYLE style, float x, float y, float window_ll, boolean translate_up, String text){
        final boolean full_size=canvas.getWidth()==contour_under_texture_drawing_size;
        float text_offs_y=full_size ? Contour2D.text_offs_y : downscaled_text_offs_y;

        final Paint values_paint = full_size ? Contour2D.values_paint : downscaled_values_paint;
        final Paint values_line_paint = full_size ? Contour2D.values_line_paint : downscaled_values_line_paint;
        final Paint window_path_paint = full_size ? Contour2D.window_path_paint : Contour2D.downscaled_window_path_paint;

        Rect bounds=new Rect();
        TextMeasure.measureTextBounds(text, values_paint, bounds);

        // extension lines start at the edge, the dimension line and the text may be shifted
        final float edge_y=y;
        if (translate_up) {
            y += bounds.height()+2*text_offs_y;
        }

        float x1=x-window_ll*0.5f;
        float x2=x+window_ll*0.5f;

        // Dimension line level; with the baseline later at y - text_offs_y, the text's vertical
        // centre lands on this line. Unshifted, the line sits at y - offs - h/2 and the text spans
        // y - offs - h to y - offs.
        float y1=y-text_offs_y-bounds.height()*0.5f;
        if (style==TEXT_PLAN_STYLE.FLOOR_VALUES) {
            float resh_l=1.5f*bounds.width();

            // leave a gap in the dimension line for the text when it fits
            float line_start=x1;
            // Example: text 100 wide and span 200 give 150 < 200, so the line runs x1 to x-60 and
            // x+60 to x2, leaving a 120 gap for the text; otherwise one unbroken line is drawn.
            if ((resh_l) < window_ll) {
                canvas.drawLine(x1, y1, x - bounds.width()*0.6f, y1, values_line_paint);
                line_start = x + bounds.width()*0.6f;
            }
            canvas.drawLine(line_start, y1, x2, y1, values_line_paint);

            Path triangle_horiz_dir_right = new Path();
            triangle_horiz_dir_right.moveTo(x1 + triangle_horiz_dir_right_up.x, y1 + triangle_horiz_dir_right_up.y);
            triangle_horiz_dir_right.lineTo(x1, y1);
            triangle_horiz_dir_right.lineTo(x1 + triangle_horiz_dir_right_down.x, y1 + triangle_horiz_dir_right_down.y);
            canvas.drawPath(triangle_horiz_dir_right, values_line_paint);

            Path triangle_horiz_dir_left = new Path();
            triangle_horiz_dir_left.moveTo(x2 + triangle_horiz_dir_left_up.x, y1 + triangle_horiz_dir_left_up.y);
            triangle_horiz_dir_left.lineTo(x2, y1);
            triangle_horiz_dir_left.lineTo(x2 + triangle_horiz_dir_left_down.x, y1 + triangle_horiz_dir_left_down.y);
            canvas.drawPath(triangle_horiz_dir_left, values_line_paint);

            // Extension lines run from the edge to text_offs_y past the dimension line, on
            // whichever side the label went.
            canvas.drawLine(x1, edge_y, x1, y1+text_offs_y*(translate_up ? 1 : -1), values_line_paint);
            canvas.drawLine(x2, edge_y, x2, y1+text_offs_y*(translate_up ? 1 : -1), values_line_paint);
        }
        if (style==TEXT_PLAN_STYLE.WINDOW_VALUES) {
            float resh_l=1.5f*bounds.width();

            float line_start=x1;
            if ((resh_l) < window_ll) {
                canvas.drawLine(x1, y1, x - bounds.width()*0.6f, y1, window_path_paint);
                line_start = x + bounds.width()*0.6f;
            }
            canvas.drawLine(line_start, y1, x2, y1, window_path_paint);

            Path triangle_horiz_dir_right = new Path();
            // Uses the opposite direction pair at each end compared with FLOOR_VALUES.
            triangle_horiz_dir_right.moveTo(x1 + triangle_horiz_dir_left_up.x, y1 + triangle_horiz_dir_left_up.y);
            triangle_horiz_dir_right.lineTo(x1, y1);
            triangle_horiz_dir_right.lineTo(x1 + triangle_horiz_dir_left_down.x, y1 + triangle_horiz_dir_left_down.y);
            canvas.drawPath(triangle_horiz_dir_right, window_path_paint);

            Path triangle_horiz_dir_left = new Path();
            triangle_horiz_dir_left.moveTo(x2 + triangle_horiz_dir_right_up.x, y1 + triangle_horiz_dir_right_up.y);
            triangle_horiz_dir_left.lineTo(x2, y1);
            triangle_horiz_dir_left.lineTo(x2 + triangle_horiz_dir_right_down.x, y1 + triangle_horiz_dir_right_down.y);
            canvas.drawPath(triangle_horiz_dir_left, window_path_paint);

            canvas.drawLine(x1, edge_y, x1, y1+text_offs_y*(translate_up ? 1 : -1), window_path_paint);
            canvas.drawLine(x2, edge_y, x2, y1+text_offs_y*(translate_up ? 1 : -1), window_path_paint);
        }
        if (style==TEXT_PLAN_STYLE.DOOR_VALUES) {
            float resh_l=1.5f*bounds.width();

            float line_start=x1;
            if ((resh_l) < window_ll) {
                canvas.drawLine(x1, y1, x - bounds.width()*0.6f, y1, window_path_paint);
                line_start = x + bounds.width()*0.6f;
            }
            canvas.drawLine(line_start, y1, x2, y1, window_path_paint);

            Path triangle_horiz_dir_right = new Path();
            triangle_horiz_dir_right.moveTo(x1 + triangle_horiz_dir_left_up.x, y1 + triangle_horiz_dir_left_up.y);
            triangle_horiz_dir_right.lineTo(x1, y1);
            triangle_horiz_dir_right.lineTo(x1 + triangle_horiz_dir_left_down.x, y1 + triangle_horiz_dir_left_down.y);
            canvas.drawPath(triangle_horiz_dir_right, window_path_paint);

            Path triangle_horiz_dir_left = new Path();
            triangle_horiz_dir_left.moveTo(x2 + triangle_horiz_dir_right_up.x, y1 + triangle_horiz_dir_right_up.y);
            triangle_horiz_dir_left.lineTo(x2, y1);
            triangle_horiz_dir_left.lineTo(x2 + triangle_horiz_dir_right_down.x, y1 + triangle_horiz_dir_right_down.y);
            canvas.drawPath(triangle_horiz_dir_left, window_path_paint);

            canvas.drawLine(x1, edge_y, x1, y1+text_offs_y*(translate_up ? 1 : -1), window_path_paint);
            canvas.drawLine(x2, edge_y, x2, y1+text_offs_y*(translate_up ? 1 : -1), window_path_paint);
        }

        // Text that does not fit 1.5 times into the span moves off the line by h/2 +
        // 1.5*text_offs_y on the label's side, so it sits beside the arrows rather than over them.
        if (bounds.width()*1.5f > window_ll) {
            y += (bounds.height()*0.5f+1.5f*text_offs_y)*(translate_up ? 1 : -1);
        }
        y1=y-text_offs_y;
        // Subtracting half the text width centres the text on x.
        canvas.drawText(text,x-bounds.width()*0.5f,y1,values_paint);
    }

    public static final float square_angle_tolerance=5;
    /**
     * Full-size text size; scale_paints_pars multiplies it for the downscaled set.
     */
    private static final int text_size = 70;
    /**
     * Full-size outline stroke; value lines use 0.3 of it, at least 1.
     */
    private static final int contour_line_width = 11;
    private static final float dashing_door = 23.148148f;
    /**
     * Arrowhead direction vectors, null until scale_paints_pars derives them from the RulerOverlay
     * directions scaled by 30*scale.
     */
    private static Vector2f_custom triangle_vert_dir_up_right;
    private static Vector2f_custom triangle_vert_dir_down_right;
    private static Vector2f_custom triangle_vert_dir_up_left;
    private static Vector2f_custom triangle_vert_dir_down_left;

    private static Vector2f_custom triangle_horiz_dir_right_up;
    private static Vector2f_custom triangle_horiz_dir_right_down;
    private static Vector2f_custom triangle_horiz_dir_left_up;
    private static Vector2f_custom triangle_horiz_dir_left_down;

    /**
     * Stays 0 until reinit_screen_dependable_pars sets it; scale_paints_pars multiplies by it.
     */
    private static float coeff_screen;
    public static Paint path_paint;
    public static Paint id_background_paint;
    public static Paint node_circle_border_paint;
    public static Paint values_paint;
    public static Paint values_line_paint;
    public static Paint window_path_paint;
    public static Paint door_path_paint;
    /**
     * The last paint init_paints assigns before firing the listener;
     * calculate_scaled_paints_params and clear_static_data use its null state as the ready flag.
     */
    public static Paint door_dashed_path_paint;
    /**
     * Built in the static block at class load rather than in init_paints, so masks and boxes have
     * a fill paint before any paint init.
     */
    private static Paint white_fill_paint = new Paint();
    static {
        white_fill_paint.setColor(Color.WHITE);
        white_fill_paint.setAntiAlias(true);
        white_fill_paint.setStyle(Paint.Style.FILL);
    }

    public static Paint downscaled_path_paint;
    public static Paint downscaled_values_paint;
    public static Paint downscaled_values_line_paint;
    public static Paint downscaled_node_circle_border_paint;
    public static Paint downscaled_window_path_paint;
    public static Paint downscaled_door_path_paint;
    public static Paint downscaled_door_dashed_path_paint;

    private static final float coeff_default=1.8518518f;
    /**
     * Computed once at class load from RulerOverlay.verticalPadding; the downscaled value is this
     * times the scale factor.
     */
    private static final float text_offs_y=RulerOverlay.verticalPadding*coeff_default;

    // canvas width at which full-size paints are used
    private static final int contour_under_texture_drawing_size = 2000;

    private static final float node_radius=18.518518f;

    private static float downscaled_node_radius;
    private static float downscaled_text_offs_y;

    /**
     * Guards initPaintsListener and the paint rebuild. init_paints takes it again inside the block
     * held by reinit_screen_dependable_pars; Java monitors are reentrant, so this nesting does not
     * block.
     */
    private static Object lock_paints=new Object();
    private static EventCallback initPaintsListener=null;
    private static void setOnInitPaintsListener(EventCallback onInitPaintsListener){
        synchronized (lock_paints) {
            initPaintsListener = onInitPaintsListener;
        }
    }
    /**
     * Sets the screen coefficient before building paints, so a deferred scale_paints_pars fired
     * from init_paints already sees it.
     */
    public static void reinit_screen_dependable_pars(float sw, float sh){
        coeff_screen=1.25f;

        synchronized (lock_paints) {
            init_paints();
        }
    }
    /**
     * Derives downscaled paints from the full-size ones with scale = coeff_screen * max(w,h) /
     * 2000. Example: 1080 by 1920 with coeff 1.25 gives 1.2, so text size 84, outline 13.2 and
     * node radius about 22.2. It copies the full-size paints, so it must run after init_paints.
     */
    private static void scale_paints_pars(int w,int h){
        float scale = coeff_screen*Math.max(w,h)/contour_under_texture_drawing_size;
        downscaled_path_paint=new Paint(path_paint);
        downscaled_path_paint.setStrokeWidth(contour_line_width*scale);
        downscaled_values_paint = new Paint(values_paint);
        downscaled_values_paint.setTextSize(text_size*scale);
        downscaled_node_circle_border_paint=new Paint(node_circle_border_paint);
        downscaled_node_circle_border_paint.setStrokeWidth(scale*node_circle_border_paint.getStrokeWidth());
        // Copied from the downscaled outline, so the 0.3 ratio applies to the already scaled
        // width.
        downscaled_values_line_paint=new Paint(downscaled_path_paint);
        downscaled_values_line_paint.setStrokeWidth(Math.max(1,0.3f*downscaled_path_paint.getStrokeWidth()));

        downscaled_node_radius=node_radius*scale;
        downscaled_text_offs_y=text_offs_y*scale;

        downscaled_window_path_paint = new Paint(downscaled_path_paint);
        downscaled_window_path_paint.setStrokeWidth(downscaled_values_line_paint.getStrokeWidth());
        downscaled_window_path_paint.setColor(AppData.planDocValuesColor);
        downscaled_door_path_paint = new Paint(downscaled_window_path_paint);
        downscaled_door_path_paint.setStrokeWidth(downscaled_path_paint.getStrokeWidth());
        downscaled_door_path_paint.setColor(AppData.planDocValuesColor);
        downscaled_door_dashed_path_paint = new Paint(downscaled_door_path_paint);
        // Dash and gap lengths scale with the same factor, keeping the pattern proportional to the
        // thinner lines.
        downscaled_door_dashed_path_paint.setPathEffect(new DashPathEffect(new float[]{dashing_door*scale, dashing_door*scale}, 0));

        float arrow_length=30*scale;
        triangle_horiz_dir_right_up = RulerOverlay.arrowDirMinus30.scale_ret(arrow_length);
        triangle_horiz_dir_right_down = RulerOverlay.arrowDir30.scale_ret(arrow_length);
        triangle_vert_dir_up_left = RulerOverlay.arrowDirMinus120.scale_ret(arrow_length);
        triangle_vert_dir_up_right = RulerOverlay.arrowDirMinus60.scale_ret(arrow_length);
        triangle_horiz_dir_left_up = RulerOverlay.arrowDirMinus150.scale_ret(arrow_length);
        triangle_horiz_dir_left_down = RulerOverlay.arrowDir150.scale_ret(arrow_length);
        triangle_vert_dir_down_left = RulerOverlay.arrowDir120.scale_ret(arrow_length);
        triangle_vert_dir_down_right = RulerOverlay.arrowDir60.scale_ret(arrow_length);
    }

    /**
     * Builds the full-size paints from the AppData colours, then runs and clears any scaling
     * request stored while the paints were missing. door_dashed_path_paint is assigned last among
     * the paints, so the ready check only passes once the others are set.
     */
    private static void init_paints(){
        path_paint = new Paint();
        path_paint.setColor(AppData.planDocBorderColor);
        path_paint.setStyle(Paint.Style.STROKE);
        path_paint.setAntiAlias(true);
        path_paint.setStrokeWidth(contour_line_width);
        id_background_paint = new Paint();
        id_background_paint.setColor(Color.WHITE);
        id_background_paint.setStyle(Paint.Style.FILL);
        node_circle_border_paint = new Paint();
        node_circle_border_paint.setColor(AppData.planDocBorderColor);
        node_circle_border_paint.setStyle(Paint.Style.FILL);
        node_circle_border_paint.setAntiAlias(true);
        values_paint = new Paint();
        values_paint.setColor(AppData.planDocValuesColor);
        values_paint.setTextSize(text_size);
        values_paint.setAntiAlias(true);

        values_line_paint = new Paint(path_paint);
        values_line_paint.setStrokeWidth(Math.max(1,0.3f*path_paint.getStrokeWidth()));

        window_path_paint = new Paint(path_paint);
        window_path_paint.setStrokeWidth(values_line_paint.getStrokeWidth());
        window_path_paint.setColor(AppData.planDocValuesColor);
        door_path_paint = new Paint(window_path_paint);
        door_path_paint.setStrokeWidth(path_paint.getStrokeWidth());
        door_path_paint.setColor(AppData.planDocValuesColor);
        door_dashed_path_paint = new Paint(door_path_paint);
        door_dashed_path_paint.setPathEffect(new DashPathEffect(new float[]{dashing_door, dashing_door}, 0));

        synchronized (lock_paints) {
            if (initPaintsListener != null) {
                initPaintsListener.event();
                initPaintsListener = null;
            }
        }
    }

}
