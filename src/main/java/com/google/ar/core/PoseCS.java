/*
 * Wraps an ARCore Pose as the frame of a plane: the local Y axis is the plane normal and the local
 * X–Z plane is the surface. The class uses that frame to project world points onto the plane and
 * to draw plane-aligned aim markers on an Android Canvas. Each outline is built by rotating a
 * point around a center in local 2D (x, z), mapping every sample to world with LocalToWorld, then
 * to screen pixels with RulerOverlay.projectToScreen, so perspective turns circles into ellipses.
 * get_circle_path, draw_half_circled_aim, get_ring_paths and draw_aim then rescale the screen
 * outline about the projected center so its largest radius lies between screen_radius_min and
 * screen_radius_max. The drawing methods paint in RulerOverlay's screen space on a canvas scaled
 * to its real size, using stroke widths from static distance functions whose limits are shared by
 * all instances and reset by reinit_screen_dependable_pars.
 */
package com.google.ar.core;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.util.PointRotation;
import com.alreno.arplanlite.util.WorldToScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Both transforms, the normal and the origin are set only in the constructor, so a PoseCS
 * describes one fixed plane for its whole life.
 */
public class PoseCS {
    /**
     * Number of angular steps per full circle: 360/6 = 60, so each step turns the sample point by
     * 2π/60, which is 6 degrees.
     */
    private final static int resolution = 360/6;
    private boolean is_vertical;
    private Vector3f_custom normal;
    private Vector3f_custom origin;
    /**
     * Inverse of LocalToWorld, computed once in the constructor and reused for every
     * world-to-local conversion instead of being inverted per call.
     */
    private Pose WorldToLocal;
    private Pose LocalToWorld;
    /**
     * The *_default constants are the base values; the three mutable statics below start equal to
     * them and are shared by every instance and by the static size functions.
     */
    private final static int aim_line_width_max_default = 8;
    private final static int aim_center_radius_max_default = 12;
    private final static int aim_line_width_min_default = 5;
    private static int aim_line_width_max = aim_line_width_max_default;
    private static int aim_center_radius_max = aim_center_radius_max_default;
    private static int aim_line_width_min = aim_line_width_min_default;

    /**
     * Must run before drawing for the sizes to match the output picture, because thickness_func
     * and center_aim_func read the static limits it sets.
     */
    public static void reinit_screen_dependable_pars(int pic_width, int pic_height){
        // The ratio of picture width to screen width scales the line and dot sizes. Example:
        // pic_width 2160 on a 1080 screen gives scale 2, so the limits become 16, 24 and 10.
        float scale = pic_width / AppData.screenSize.x;
        // Each limit is recomputed from its constant default, not from its current value, so
        // repeated calls do not compound the scaling.
        aim_line_width_max = (int)(aim_line_width_max_default * scale);
        aim_center_radius_max = (int)(aim_center_radius_max_default * scale);
        aim_line_width_min = (int)(aim_line_width_min_default * scale);
    }

    public PoseCS(Pose _world_pose, boolean _is_vertical){
        is_vertical = _is_vertical;
        LocalToWorld = _world_pose;
        // Stored as the plane normal because the local Y axis is the direction that
        // getProjectionLocal removes.
        normal = new Vector3f_custom(_world_pose.getYAxis());
        WorldToLocal = LocalToWorld.inverse();
        // World position of the frame origin; draw_half_circled_aim centers its aim here, and both
        // draw methods measure camera distance from it.
        origin = new Vector3f_custom(_world_pose.tx(), _world_pose.ty(), _world_pose.tz());
    }
    public Vector3f_custom getNormal() {
        return normal;
    }

    public Vector3f_custom getOrigin() {
        return origin;
    }

    public Pose getPose() {
        return LocalToWorld;
    }

    /**
     * Returns the foot of the perpendicular from point_world to the plane, still in local
     * coordinates, as an {x, 0, z} array.
     */
    public float[] getProjectionLocal(Vector3f_custom point_world){
        float[] point = WorldToLocal.transformPoint(point_world.toArray());
        // Zeroing local y drops the component along the normal. Example: local (0.2, 0.5, -0.1)
        // becomes (0.2, 0, -0.1).
        point[1] = 0;
        return point;
    }

    /**
     * Same projection as getProjectionLocal, mapped back through LocalToWorld so that the result
     * is a world point on the plane.
     */
    public Vector3f_custom findProjectionOnPlaneInWorld(Vector3f_custom point_world){
        float[] point_local = this.getProjectionLocal(point_world);
        return new Vector3f_custom(LocalToWorld.transformPoint(point_local));
    }

    /**
     * Difference of the two plane projections: a world vector lying in the plane, not normalized,
     * whose length is the in-plane distance between the points.
     */
    public Vector3f_custom findDirOnPlaneInWorld(Vector3f_custom origin, Vector3f_custom dest){
        return findProjectionOnPlaneInWorld(dest).minusVector(findProjectionOnPlaneInWorld(origin));
    }

    /**
     * Returns a world vector in the plane perpendicular to the in-plane direction from origin to
     * dest. Its length equals that in-plane distance, because only a rotation is applied.
     */
    public Vector3f_custom findNormDirOnPlaneInWorld(Vector3f_custom origin, Vector3f_custom dest){
        float[] origin_local = this.getProjectionLocal(origin);
        float[] dest_local = this.getProjectionLocal(dest);
        float[] source = new float[]{dest_local[0] - origin_local[0],
                0,
                dest_local[2] - origin_local[2]};
        // (dx, dz) becomes (-dz, dx), a 90-degree turn within the plane. The dot product -dx·dz +
        // dz·dx is 0. Example: (1, 0) gives (0, 1).
        float[] result_local = new float[]{-source[2],
                0,
                source[0]};
        float[] result_world = new float[3];
        // rotateVector is used rather than transformPoint because a direction must not pick up the
        // pose translation.
        LocalToWorld.rotateVector(result_local, 0, result_world, 0);
        return new Vector3f_custom(result_world);
    }

    /**
     * Builds the screen outline of a circle of the given world radius lying on the plane around
     * center_pos. The outline is rescaled so its largest screen radius falls within
     * [screen_radius_min, screen_radius_max].
     */
    public Path get_circle_path(final Vector3f_custom center_pos, final float radius, final float screen_radius_max, final float screen_radius_min){
        // The local y of the center is discarded when the 2D center is formed, so the circle lies
        // on the plane under center_pos. The screen center, by contrast, projects center_pos
        // itself.
        float[] center_local = WorldToLocal.transformPoint(center_pos.toArray());
        Vector2f_custom center_local_2d = new Vector2f_custom(center_local[0], center_local[2]);
        Vector2f_custom center_screen = RulerOverlay.projectToScreen(center_pos);
        // The first sample sits at +radius along local x. Every later sample is produced by
        // rotating the previous one, not by computing it from an absolute angle.
        Vector2f_custom start_local_2d = center_local_2d.add(new Vector2f_custom(radius, 0));
        float[] circle_pos_local = new float[3];
        circle_pos_local[0] = start_local_2d.x;
        circle_pos_local[1] = 0;
        circle_pos_local[2] = start_local_2d.y;
        float[] circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
        Vector2f_custom start_center_screen = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));

        List<Vector2f_custom> start_screen = new ArrayList<>();
        start_screen.add(start_center_screen);

        // The largest screen distance from the projected center to any sample; it measures how big
        // the ellipse currently appears.
        float max_dist = start_screen.get(0).distance(center_screen);
        // The float angle advances by 2π/resolution until it passes a full turn. The last sample
        // therefore lands back at or near the starting point.
        for(float i = 0; i < 2*Math.PI; i += (float)(2*Math.PI/resolution)) {
            start_local_2d = PointRotation.rotatePointCw(center_local_2d, start_local_2d, (float)(2*Math.PI/resolution));
            circle_pos_local = new float[]{start_local_2d.x, 0, start_local_2d.y};
            circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
            Vector2f_custom start_screen_current = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));

            float current_dist = start_screen_current.distance(center_screen);
            if(max_dist < current_dist)
                max_dist = current_dist;
            start_screen.add(start_screen_current);
        }

        //scaling if we should
        boolean is_scaling_needed = (max_dist > screen_radius_max || max_dist < screen_radius_min);
        // Shrinks the outline when it is too big, enlarges it when it is too small. Example:
        // max_dist 300 with screen_radius_max 200 gives scale 2/3, so the farthest sample ends
        // exactly 200 px from the center.
        if(is_scaling_needed) {
            float scale = 0;
            if (max_dist > screen_radius_max)
                scale = screen_radius_max / max_dist;
            else scale = screen_radius_min / max_dist;
            // Each point moves along its own ray from center_screen, so the ellipse keeps its
            // shape and orientation and only its size changes.
            for (Vector2f_custom point : start_screen) {
                Vector2f_custom offset = point.sub(center_screen);
                offset.scale(scale);
                point.set(center_screen.add(offset));
            }
        }
        android.graphics.Path outer = new android.graphics.Path();
        // The first point opens the path and the rest are joined by straight segments. The path is
        // not closed explicitly.
        for (int i = 0; i < start_screen.size(); i++) {
            Vector2f_custom start_current = start_screen.get(i);
            if (i == 0) {
                outer.moveTo(start_current.x, start_current.y);
            } else {
                outer.lineTo(start_current.x, start_current.y);
            }
        }
        return outer;
    }

    /**
     * Draws a half-ring aim at the plane origin, with a bracket stroke and a short tick along
     * local x. It also draws a center dot and, when poseHit is given, a marker for the hit's
     * offset along the local X axis.
     */
    public void draw_half_circled_aim(Activity activity, final Canvas canvas,  RulerOverlay.PoseHit poseHit, final float circle_radius_max,final float circle_radius_min, final float screen_radius_max, final float screen_radius_min, final Paint fill_paint, final Paint stroke_paint, final Paint hit_line_paint, final Paint paint_center, final Paint center_inner_paint, final Paint paint_center_orig){
        // The aim is always centered at local (0, 0, 0), which is the pose origin, rather than at
        // a caller-supplied point.
        final float[] world_origin_center_local = new float[]{0, 0, 0};
        Vector2f_custom center_screen = RulerOverlay.projectToScreen(origin);
        Vector2f_custom center_local_2d = new Vector2f_custom(world_origin_center_local[0], world_origin_center_local[2]);
        // The outer arc starts at local z = -circle_radius_max; the inner arc at the next step
        // starts on the opposite side, at z = +circle_radius_min.
        Vector2f_custom center_start_local_2d = center_local_2d.add(new Vector2f_custom(0, -circle_radius_max));
        Vector2f_custom center_end_local_2d = center_local_2d.add(new Vector2f_custom(0, circle_radius_min));
        float[] center_start_world = LocalToWorld.transformPoint(new float[]{center_start_local_2d.x, 0, center_start_local_2d.y});
        float[] center_end_world = LocalToWorld.transformPoint(new float[]{center_end_local_2d.x, 0, center_end_local_2d.y});
        new Vector3f_custom(LocalToWorld.transformPoint(new float[]{0, 0, -circle_radius_min}));
        List<Vector2f_custom> start_screen = new ArrayList<>();
        Vector2f_custom center_start_screen = RulerOverlay.projectToScreen(new Vector3f_custom(center_start_world));
        Vector2f_custom center_end_screen = RulerOverlay.projectToScreen(new Vector3f_custom(center_end_world));
        start_screen.add(center_start_screen);
        float max_dist = center_start_screen.distance(center_screen);
        final int res_half = 30;
        // 30 steps of π/30 sweep exactly 180 degrees, carrying the outer arc from z = -rmax to z =
        // +rmax.
        for(int i = 0; i < res_half; i += 1) {
            center_start_local_2d = PointRotation.rotatePointCcw(center_local_2d, center_start_local_2d, (float)(Math.PI/res_half));
            float[] start_local_3d = new float[]{center_start_local_2d.x, 0, center_start_local_2d.y};
            float[] center_world = LocalToWorld.transformPoint(start_local_3d);
            Vector2f_custom start_screen_current = RulerOverlay.projectToScreen(new Vector3f_custom(center_world));

            float current_dist = start_screen_current.distance(center_screen);
            if(max_dist < current_dist)
                max_dist = current_dist;
            start_screen.add(start_screen_current);
        }

        // The inner arc's start is appended right after the outer arc's end, so the outline jumps
        // radially inward at the +z end.
        start_screen.add(center_end_screen);
        // only the first half of the outline determines the screen radius
        for(int i = 0; i < res_half; i += 1) {
            // The negative angle reverses the sense of rotation. The inner arc therefore runs from
            // +z back to -z on the same side as the outer arc, and the outline encloses a
            // half-ring.
            center_end_local_2d = PointRotation.rotatePointCcw(center_local_2d, center_end_local_2d, -(float)(Math.PI/res_half));
            float[] start_local_3d = new float[]{center_end_local_2d.x, 0, center_end_local_2d.y};
            float[] center_world = LocalToWorld.transformPoint(start_local_3d);
            start_screen.add(RulerOverlay.projectToScreen(new Vector3f_custom(center_world)));
        }
        //scaling if we should
        boolean is_scaling_needed = (max_dist > screen_radius_max || max_dist < screen_radius_min);
        final float perc_of_yaw = 1.30f;
        // With perc_of_yaw above 1, this radius falls inside circle_radius_min. Example: rmax
        // 0.10, rmin 0.08 gives 0.10 - 0.02·1.3 = 0.074.
        float start_aim_radius = circle_radius_max - (circle_radius_max - circle_radius_min) * perc_of_yaw;
        // The bracket ends sit at ±start_aim_radius along local z; the tick at the next steps runs
        // along local x from start_aim_radius out to circle_radius_max.
        Vector2f_custom aim_start_screen = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(new float[] {0, 0, -start_aim_radius})));
        Vector2f_custom aim_end_screen_p = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(new float[] {0, 0, start_aim_radius})));
        Vector2f_custom aim_line_start = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(new float[] {start_aim_radius, 0, 0})));
        Vector2f_custom aim_line_end = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(new float[] {circle_radius_max, 0, 0})));
        // The bracket ends and the tick are scaled by the same factor as the outline, so they stay
        // aligned with it after resizing.
        if(is_scaling_needed) {
            float scale = 0;
            if (max_dist > screen_radius_max)
                scale = screen_radius_max / max_dist;
            else scale = screen_radius_min / max_dist;
            for (Vector2f_custom point : start_screen) {
                Vector2f_custom offset = point.sub(center_screen);
                offset.scale(scale);
                point.set(center_screen.add(offset));
            }
            Vector2f_custom aim_start_offset = aim_start_screen.sub(center_screen);
            aim_start_offset.scale(scale);
            aim_start_screen.set(center_screen.add(aim_start_offset));
            Vector2f_custom aim_end_offset = aim_end_screen_p.sub(center_screen);
            aim_end_offset.scale(scale);
            aim_end_screen_p.set(center_screen.add(aim_end_offset));
            Vector2f_custom line_start_offset = aim_line_start.sub(center_screen);
            line_start_offset.scale(scale);
            aim_line_start.set(center_screen.add(line_start_offset));
            Vector2f_custom line_end_offset = aim_line_end.sub(center_screen);
            line_end_offset.scale(scale);
            aim_line_end.set(center_screen.add(line_end_offset));
        }
        android.graphics.Path outer = new android.graphics.Path();
        android.graphics.Path inner = new android.graphics.Path();
        // The stroke starts at the -z bracket end, then follows outline indices 0 to size/2. With
        // 1+30+1+30 = 62 points, that covers 0–31: the whole outer arc plus the inner arc's first
        // point at z = +rmin.
        inner.moveTo(aim_start_screen.x, aim_start_screen.y);
        for (int i = 0; i < start_screen.size(); i++) {
            Vector2f_custom start_current = start_screen.get(i);
            if (i == 0) {
                outer.moveTo(start_current.x, start_current.y);
                inner.lineTo(start_current.x, start_current.y);
            } else {
                outer.lineTo(start_current.x, start_current.y);
                if(i <= start_screen.size() / 2)
                    inner.lineTo(start_current.x, start_current.y);
            }
        }
        inner.lineTo(aim_end_screen_p.x, aim_end_screen_p.y);
        // Closing joins the inner arc's end at z = -rmin back to the outer arc's start at z =
        // -rmax, sealing the filled half-ring.
        outer.close();
        // Stroke width shrinks with camera distance to the plane origin, using the static limits
        // set by reinit_screen_dependable_pars.
        float dist = RulerOverlay.cameraPosition.distance(origin);
        float stroke_thickness = thickness_func(dist);
        stroke_paint.setStrokeWidth(stroke_thickness);
        hit_line_paint.setStrokeWidth(stroke_thickness);
        // Points are in RulerOverlay's screen space; this factor maps them to canvas pixels.
        // Example: a 540-wide canvas over a 1080 screen width gives 0.5.
        final Vector2f_custom mask_scaling = new Vector2f_custom(((float) canvas.getWidth()) / RulerOverlay.screenWidth, ((float) canvas.getHeight()) / RulerOverlay.screenHeight);
        // Each save is paired with a restore placed after its try/catch, so the canvas scale and
        // state are undone even when a draw call throws.
        canvas.save();
        canvas.scale(mask_scaling.x, mask_scaling.y);
        try {
            // Framed-mask
            {
                canvas.save();
                try {
                    canvas.drawPath(outer, fill_paint);
                    canvas.drawPath(inner, stroke_paint);
                    canvas.drawLine(aim_line_start.x, aim_line_start.y, aim_line_end.x, aim_line_end.y, stroke_paint);
                    //aim_pos
                    float aim_radius = center_aim_func(dist);
                    // The center dot is a full-radius circle in paint_center_orig with a
                    // half-radius circle in center_inner_paint over it.
                    canvas.drawCircle(center_screen.x, center_screen.y, aim_radius, paint_center_orig);
                    canvas.drawCircle(center_screen.x, center_screen.y, aim_radius * 0.5f, center_inner_paint);
                    if(poseHit != null) {
                        // The dot product of the hit offset with the pose X axis gives the
                        // offset's length along that axis. Example: offset (0.3, 0, 0.4) with axis
                        // (1, 0, 0) gives 0.3.
                        Vector3f_custom dir_ab = new Vector3f_custom(poseHit.pose.getTranslation()).minusVector(origin);
                        Vector3f_custom real_ax = new Vector3f_custom(getPose().getXAxis());
                        Vector3f_custom on_vec = real_ax.normalizedScaledCopy(dir_ab.dot(real_ax));
                        // The marker sits at origin plus that component. It is drawn only when
                        // the projection reports it visible.
                        WorldToScreen.ProjectedPoint proj_point = RulerOverlay.projectToScreenResult(origin.plusVector(on_vec));
                        if(proj_point.visible){
                            canvas.drawLine(center_screen.x, center_screen.y, proj_point.point.x, proj_point.point.y, hit_line_paint);
                            canvas.drawCircle(proj_point.point.x, proj_point.point.y, aim_radius, paint_center);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                canvas.restore();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * Builds two concentric screen outlines on the plane around center_pos, at circle_radius_min
     * and circle_radius_max. Both are resized by one shared factor so the ring keeps its
     * proportions.
     */
    public Path[] get_ring_paths(final Vector3f_custom center_pos, final float circle_radius_min, final float circle_radius_max, final float screen_radius_max, final float screen_radius_min){
        float[] center_local = WorldToLocal.transformPoint(center_pos.toArray());
        Vector2f_custom center_local_2d = new Vector2f_custom(center_local[0], center_local[2]);
        Vector2f_custom center_screen = RulerOverlay.projectToScreen(center_pos);
        Vector2f_custom start_local_2d = center_local_2d.add(new Vector2f_custom(circle_radius_min, 0));
        Vector2f_custom start_local_2d_max = center_local_2d.add(new Vector2f_custom(circle_radius_max, 0));
        float[] circle_pos_local = new float[3];
        float[] circle_pos_local_max = new float[3];
        circle_pos_local[0] = start_local_2d.x;
        circle_pos_local[1] = 0;
        circle_pos_local[2] = start_local_2d.y;
        circle_pos_local_max[0] = start_local_2d_max.x;
        circle_pos_local_max[1] = 0;
        circle_pos_local_max[2] = start_local_2d_max.y;
        float[] circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
        float[] circle_pos_world_max = LocalToWorld.transformPoint(circle_pos_local_max);
        Vector2f_custom start_center_screen = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));
        Vector2f_custom start_center_screen_max = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world_max));

        List<Vector2f_custom> start_screen = new ArrayList<>();
        List<Vector2f_custom> start_screen_max = new ArrayList<>();

        start_screen.add(start_center_screen);
        start_screen_max.add(start_center_screen_max);

        // Only the smaller circle decides the scale, so screen_radius_max and screen_radius_min
        // bound the inner edge of the ring.
        float max_dist = start_screen.get(0).distance(center_screen);
        for(float i = 0; i < 2*Math.PI; i += (float)(2*Math.PI/resolution)) {
            start_local_2d = PointRotation.rotatePointCw(center_local_2d, start_local_2d, (float)(2*Math.PI/resolution));
            start_local_2d_max = PointRotation.rotatePointCw(center_local_2d, start_local_2d_max, (float)(2*Math.PI/resolution));
            circle_pos_local = new float[]{start_local_2d.x, 0, start_local_2d.y};
            circle_pos_local_max = new float[]{start_local_2d_max.x, 0, start_local_2d_max.y};
            circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
            circle_pos_world_max = LocalToWorld.transformPoint(circle_pos_local_max);
            Vector2f_custom start_screen_current = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));
            Vector2f_custom start_screen_max_current = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world_max));
            float current_dist = start_screen_current.distance(center_screen);
            if(max_dist < current_dist)
                max_dist = current_dist;
            start_screen.add(start_screen_current);
            // Both lists grow in lockstep, one point each per step, so equal indices refer to the
            // same angle on both circles.
            start_screen_max.add(start_screen_max_current);
        }

        //scaling if we should
        boolean is_scaling_needed = (max_dist > screen_radius_max || max_dist < screen_radius_min);
        // The factor is applied to both circles about the same screen center, preserving the ratio
        // of the two radii on screen.
        if(is_scaling_needed) {
            float scale = 0;
            if (max_dist > screen_radius_max)
                scale = screen_radius_max / max_dist;
            else scale = screen_radius_min / max_dist;
            for (Vector2f_custom point : start_screen) {
                Vector2f_custom offset = point.sub(center_screen);
                offset.scale(scale);
                point.set(center_screen.add(offset));
            }
            for (Vector2f_custom point : start_screen_max) {
                Vector2f_custom offset = point.sub(center_screen);
                offset.scale(scale);
                point.set(center_screen.add(offset));
            }
        }
        Path inner = new Path();
        Path outer = new Path();
        for (int i = 0; i < start_screen.size(); i++) {
            Vector2f_custom start_current = start_screen.get(i);
            Vector2f_custom start_current_max = start_screen_max.get(i);
            if (i == 0) {
                inner.moveTo(start_current.x, start_current.y);
                outer.moveTo(start_current_max.x, start_current_max.y);
            } else {
                inner.lineTo(start_current.x, start_current.y);
                outer.lineTo(start_current_max.x, start_current_max.y);
            }
        }
        // The inner (circle_radius_min) path comes first and the outer (circle_radius_max) path
        // second.
        return new Path[] {inner, outer};
    }

    /**
     * Draws an aim centered at world_origin_center: a ring between two circles on the plane, four
     * tick marks along ±world_direction_face and its normal, and a center dot.
     */
    public void draw_aim(final Canvas canvas, final Vector3f_custom world_origin_center, final Vector3f_custom world_direction_face, final float aim_radius_max, final float ring_width, final float center_radius, final float screen_radius_max, final float screen_radius_min, final Paint fill_paint, final Paint stroke_paint, final Paint circle_paint, final Paint paint_center, final Paint paint_center_orig, boolean is_need_scale){
        float[] center_pos_local = WorldToLocal.transformPoint(world_origin_center.toArray());
        // The facing direction is brought into local space with rotation only, then flattened to
        // its (x, z) components on the next lines.
        Vector3f_custom direction_local = new Vector3f_custom(WorldToLocal.rotateVector(world_direction_face.toArray()));
        Vector2f_custom center_pos_local_2d = new Vector2f_custom(center_pos_local[0], center_pos_local[2]);
        Vector2f_custom direction_local_2d = new Vector2f_custom(direction_local.x, direction_local.z);
        // The in-plane direction and the vector from get_normal_to_this give the two tick axes;
        // both then pass through normalize(aim_radius_max) before being added to the center.
        Vector2f_custom normal_local_2d = direction_local_2d.get_normal_to_this();
        direction_local_2d.normalize(aim_radius_max);
        normal_local_2d.normalize(aim_radius_max);
        Vector2f_custom center_direction_outer = center_pos_local_2d.add(direction_local_2d);
        // Each inner tick end comes from ratio_point between the outer end and the center, with
        // factor center_radius / aim_radius_max. Example: 0.02 / 0.10 gives 0.2.
        Vector2f_custom center_direction_inner = Vector2f_custom.ratio_point(center_direction_outer, center_pos_local_2d, center_radius / aim_radius_max);
        Vector2f_custom center_direction_negative_outer = center_pos_local_2d.add(direction_local_2d.get_negative());
        Vector2f_custom center_direction_negative_inner = Vector2f_custom.ratio_point(center_direction_negative_outer, center_pos_local_2d, center_radius / aim_radius_max);
        Vector2f_custom center_direction_normal_outer = center_pos_local_2d.add(normal_local_2d);
        Vector2f_custom center_direction_normal_inner = Vector2f_custom.ratio_point(center_direction_normal_outer, center_pos_local_2d, center_radius / aim_radius_max);
        Vector2f_custom center_direction_normal_negative_outer = center_pos_local_2d.add(normal_local_2d.get_negative());
        Vector2f_custom center_direction_normal_negative_inner = Vector2f_custom.ratio_point(center_direction_normal_negative_outer, center_pos_local_2d, center_radius / aim_radius_max);
        // Tick order is +direction, -direction, +normal, -normal. The outer and inner arrays share
        // this order, so index i pairs the two ends of one tick.
        Vector2f_custom[] local_poses_2d_outer = new Vector2f_custom[] {center_direction_outer, center_direction_negative_outer, center_direction_normal_outer, center_direction_normal_negative_outer};
        Vector2f_custom[] local_poses_2d_inner = new Vector2f_custom[] {center_direction_inner, center_direction_negative_inner, center_direction_normal_inner, center_direction_normal_negative_inner};
        Vector3f_custom[] world_poses_outer = new Vector3f_custom[local_poses_2d_outer.length];
        Vector3f_custom[] world_poses_inner = new Vector3f_custom[local_poses_2d_inner.length];
        for(int i = 0; i < world_poses_outer.length; ++i)
            world_poses_outer[i] = new Vector3f_custom(LocalToWorld.transformPoint(new float[] {local_poses_2d_outer[i].x, 0, local_poses_2d_outer[i].y}));
        for(int i = 0; i < world_poses_inner.length; ++i)
            world_poses_inner[i] = new Vector3f_custom(LocalToWorld.transformPoint(new float[] {local_poses_2d_inner[i].x, 0, local_poses_2d_inner[i].y}));
        Vector2f_custom[] screen_poses_outer = new Vector2f_custom[world_poses_outer.length];
        Vector2f_custom[] screen_poses_inner = new Vector2f_custom[world_poses_inner.length];
        for(int i = 0; i < screen_poses_outer.length; ++i)
            screen_poses_outer[i] = RulerOverlay.projectToScreen(world_poses_outer[i]);
        for(int i = 0; i < screen_poses_inner.length; ++i)
            screen_poses_inner[i] = RulerOverlay.projectToScreen(world_poses_inner[i]);

        Vector2f_custom center_screen = RulerOverlay.projectToScreen(world_origin_center);
        // The inner list samples a circle of radius aim_radius_max and the outer list one of
        // radius ring_width, both around the projected center.
        Vector2f_custom center_local_2d_start = center_pos_local_2d.add(new Vector2f_custom(aim_radius_max, 0));
        float[] circle_local_pos_start = new float[]{center_local_2d_start.x, 0, center_local_2d_start.y};
        Vector2f_custom start_center_screen = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(circle_local_pos_start)));
        Vector2f_custom center_local_2d_start_max = center_pos_local_2d.add(new Vector2f_custom(ring_width, 0));
        float[] circle_local_pos_start_max = new float[]{center_local_2d_start_max.x, 0, center_local_2d_start_max.y};
        Vector2f_custom start_center_screen_max = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(circle_local_pos_start_max)));
        List<Vector2f_custom> start_screen = new ArrayList<>();
        List<Vector2f_custom> start_screen_max = new ArrayList<>();
        start_screen.add(start_center_screen);
        start_screen_max.add(start_center_screen_max);
        // Only the aim_radius_max circle decides the screen scale.
        float max_dist = start_screen.get(0).distance(center_screen);
        for(float i = 0; i < 2*Math.PI; i += (float)(2*Math.PI/resolution)) {
            center_local_2d_start = PointRotation.rotatePointCw(center_pos_local_2d, center_local_2d_start, (float)(2*Math.PI/resolution));
            circle_local_pos_start = new float[]{center_local_2d_start.x, 0, center_local_2d_start.y};
            center_local_2d_start_max = PointRotation.rotatePointCw(center_pos_local_2d, center_local_2d_start_max, (float)(2*Math.PI/resolution));
            circle_local_pos_start_max = new float[]{center_local_2d_start_max.x, 0, center_local_2d_start_max.y};
            start_center_screen = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(circle_local_pos_start)));
            start_center_screen_max = RulerOverlay.projectToScreen(new Vector3f_custom(LocalToWorld.transformPoint(circle_local_pos_start_max)));
            float current_dist = start_center_screen.distance(center_screen);
            if(max_dist < current_dist)
                max_dist = current_dist;
            start_screen.add(start_center_screen);
            start_screen_max.add(start_center_screen_max);
        }
        //scaling if we should
        boolean is_scaling_needed = (max_dist > screen_radius_max || max_dist < screen_radius_min);
        // The same factor moves both circles and all eight tick endpoints, so ticks stay attached
        // to the ring after resizing.
        if(is_scaling_needed) {
            float scale = 0;
            if (max_dist > screen_radius_max)
                scale = screen_radius_max / max_dist;
            else scale = screen_radius_min / max_dist;
            for (Vector2f_custom point : start_screen) {
                Vector2f_custom offset = point.sub(center_screen);
                offset.scale(scale);
                point.set(center_screen.add(offset));
            }
            for (Vector2f_custom point : start_screen_max) {
                Vector2f_custom offset = point.sub(center_screen);
                offset.scale(scale);
                point.set(center_screen.add(offset));
            }
            for(int i = 0; i < screen_poses_outer.length; ++i) {
                Vector2f_custom offset = screen_poses_outer[i].sub(center_screen);
                offset.scale(scale);
                screen_poses_outer[i].set(center_screen.add(offset));
            }
            for(int i = 0; i < screen_poses_inner.length; ++i) {
                Vector2f_custom offset = screen_poses_inner[i].sub(center_screen);
                offset.scale(scale);
                screen_poses_inner[i].set(center_screen.add(offset));
            }
        }
        Path inner = new Path();
        Path outer = new Path();
        for (int i = 0; i < start_screen.size(); i++) {
            Vector2f_custom start_current = start_screen.get(i);
            Vector2f_custom start_current_max = start_screen_max.get(i);
            if (i == 0) {
                inner.moveTo(start_current.x, start_current.y);
                outer.moveTo(start_current_max.x, start_current_max.y);
            } else {
                inner.lineTo(start_current.x, start_current.y);
                outer.lineTo(start_current_max.x, start_current_max.y);
            }
        }
        float dist = RulerOverlay.cameraPosition.distance(origin);
        final float stroke_thickness = thickness_func(dist);
        stroke_paint.setStrokeWidth(stroke_thickness);
        circle_paint.setStrokeWidth(stroke_thickness);
        final Vector2f_custom mask_scaling = new Vector2f_custom(((float) canvas.getWidth()) / RulerOverlay.screenWidth, ((float) canvas.getHeight()) / RulerOverlay.screenHeight);
        canvas.save();
        canvas.scale(mask_scaling.x, mask_scaling.y);
        try {
            // Framed-mask
            {
                canvas.save();
                try {
                    // DIFFERENCE clipping removes the ring_width circle's area. The fill and
                    // stroke of the aim_radius_max circle then show only outside it, forming a
                    // ring when ring_width is the smaller radius.
                    canvas.clipPath(outer,Region.Op.DIFFERENCE);
                    canvas.drawPath(inner, fill_paint);
                    canvas.drawPath(inner, stroke_paint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Restoring here drops the clip, so the ticks and center dot below are not cut by
                // the ring_width circle.
                canvas.restore();
                //Lines and side circles
                for(int i = 0; i < screen_poses_outer.length; ++i){
                    // The tick's own direction from its inner to its outer end. With
                    // is_need_scale, normalize(10000) pushes the drawn outer end far out along it;
                    // otherwise it is zeroed and the line ends at the outer point.
                    Vector2f_custom pp = screen_poses_outer[i].sub(screen_poses_inner[i]);
                    if(is_need_scale) pp.normalize(10000);
                    else pp.set(0,0);
                    canvas.drawLine(screen_poses_outer[i].x + pp.x, screen_poses_outer[i].y + pp.y, screen_poses_inner[i].x, screen_poses_inner[i].y, circle_paint);
                }
                //aim_pos
                float aim_radius = center_aim_func(dist);
                canvas.drawCircle(center_screen.x, center_screen.y, aim_radius, paint_center_orig);
                canvas.drawCircle(center_screen.x, center_screen.y, aim_radius * 0.5f, paint_center);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * Tests in screen pixels, not world units: true when point projects strictly less than radius
     * pixels from the projected center.
     */
    private boolean check_circle_point(Vector3f_custom center, Vector3f_custom point, float radius){
        Vector2f_custom center_screen = RulerOverlay.projectToScreen(center);
        Vector2f_custom point_screen = RulerOverlay.projectToScreen(point);
        return point_screen.sub(center_screen).length() < radius;
    }

    public boolean is_vertical() {
        return is_vertical;
    }

    /**
     * Strokes or fills one circle of world radius radius lying on the plane around center_pos,
     * with no screen-size clamping.
     */
    public void draw_circle(final Canvas canvas, final Vector3f_custom center_pos, final float radius, final Paint paint){
        float[] center_local = WorldToLocal.transformPoint(center_pos.toArray());
        Vector2f_custom center_local_2d = new Vector2f_custom(center_local[0], center_local[2]);
        Vector2f_custom start_local_2d = center_local_2d.add(new Vector2f_custom(radius, 0));
        float[] circle_pos_local = new float[3];
        circle_pos_local[0] = start_local_2d.x;
        circle_pos_local[1] = 0;
        circle_pos_local[2] = start_local_2d.y;
        float[] circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
        Vector2f_custom start_center_screen = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));

        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(start_center_screen.x, start_center_screen.y);

        // Same 6-degree stepping as get_circle_path, but each projected sample is appended
        // straight to the path.
        for(float i = 0; i < 2*Math.PI; i += (float)(2*Math.PI/resolution)){
            start_local_2d = PointRotation.rotatePointCw(center_local_2d, start_local_2d, (float)(2*Math.PI/resolution));
            circle_pos_local = new float[]{start_local_2d.x, 0, start_local_2d.y};
            circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
            Vector2f_custom _pt = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));
            path.lineTo(_pt.x, _pt.y);
        }
        // Maps RulerOverlay screen coordinates to canvas pixels, as in draw_aim.
        final Vector2f_custom mask_scaling = new Vector2f_custom(((float) canvas.getWidth()) / RulerOverlay.screenWidth, ((float) canvas.getHeight()) / RulerOverlay.screenHeight);
        canvas.save();
        canvas.scale(mask_scaling.x, mask_scaling.y);
        try {
            canvas.drawPath(path, paint);
        }catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * Draws a ring lying on the plane between radius_min and radius_max around center_pos, using
     * the two paints over the same outer outline.
     */
    public void draw_circle_segmented(float std_aim_size, final Canvas canvas, final Vector3f_custom center_pos, final float radius_min, final float radius_max, final Paint paint_inner, final Paint paint_outer){
        float[] center_local = WorldToLocal.transformPoint(center_pos.toArray());
        Vector2f_custom center_local_2d = new Vector2f_custom(center_local[0], center_local[2]);
        Vector2f_custom start_local_2d = center_local_2d.add(new Vector2f_custom(radius_min, 0));
        Vector2f_custom start_local_2d_max = center_local_2d.add(new Vector2f_custom(radius_max, 0));
        float[] circle_pos_local = new float[]{
                start_local_2d.x,
                0,
                start_local_2d.y
        };
        float[] circle_pos_local_max = new float[]{
                start_local_2d_max.x,
                0,
                start_local_2d_max.y
        };
        float[] circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
        float[] circle_pos_world_max = LocalToWorld.transformPoint(circle_pos_local_max);
        Vector2f_custom start_center_screen = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));
        Vector2f_custom start_center_screen_max = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world_max));

        android.graphics.Path outer = new android.graphics.Path();
        outer.moveTo(start_center_screen_max.x, start_center_screen_max.y);

        android.graphics.Path inner = new android.graphics.Path();
        inner.moveTo(start_center_screen.x, start_center_screen.y);

        // Both circles rotate by the same step, so the inner and outer paths get matching sample
        // angles.
        for(float i = 0; i < 2*Math.PI; i += (float)(2*Math.PI/resolution)){
            start_local_2d = PointRotation.rotatePointCw(center_local_2d, start_local_2d, (float)(2*Math.PI/resolution));
            start_local_2d_max = PointRotation.rotatePointCw(center_local_2d, start_local_2d_max, (float)(2*Math.PI/resolution));
            circle_pos_local = new float[]{start_local_2d.x, 0, start_local_2d.y};
            circle_pos_local_max = new float[]{start_local_2d_max.x, 0, start_local_2d_max.y};
            circle_pos_world = LocalToWorld.transformPoint(circle_pos_local);
            circle_pos_world_max = LocalToWorld.transformPoint(circle_pos_local_max);
            Vector2f_custom start_center_screen_current = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world));
            Vector2f_custom start_center_screen_current_max = RulerOverlay.projectToScreen(new Vector3f_custom(circle_pos_world_max));
            inner.lineTo(start_center_screen_current.x, start_center_screen_current.y);
            outer.lineTo(start_center_screen_current_max.x, start_center_screen_current_max.y);
        }

        final Vector2f_custom mask_scaling = new Vector2f_custom(((float) canvas.getWidth()) / RulerOverlay.screenWidth, ((float) canvas.getHeight()) / RulerOverlay.screenHeight);
        // This single save covers both the scale and the clip set inside the try; the restore at
        // the end removes both.
        canvas.save();
        canvas.scale(mask_scaling.x, mask_scaling.y);
        try {
            // Framed-mask
            {
                // As in draw_aim, the smaller circle is clipped out and the larger one drawn: a
                // fill gives the ring between radius_min and radius_max.
                canvas.clipPath(inner,Region.Op.DIFFERENCE);
                canvas.drawPath(outer, paint_inner);
                // Both paints draw the same outer path, so paint_outer is drawn over
                // paint_inner.
                canvas.drawPath(outer, paint_outer);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * Line width falls off as the max width divided by distance, with a floor at the min width.
     * Example with defaults 8 and 5: dist 1.2 gives 6.67, dist 2 gives 4 raised to 5, dist 0.5
     * gives 8.
     */
    public static float thickness_func(float dist){
        // Below 1 the width is capped at the max; at exactly 1 the formula also gives the max, so
        // the curve has no jump.
        if(dist < 1)
            return aim_line_width_max;
        else return Math.max((float)aim_line_width_max / dist, aim_line_width_min);
    }

    /**
     * The center-dot radius follows the same falloff from aim_center_radius_max, floored at 1.5
     * times the min line width. Example with defaults: dist 2 gives 12/2 = 6, raised to 7.5.
     */
    public static float center_aim_func(float dist){
        if(dist < 1)
            return aim_center_radius_max;
        else return Math.max((float)aim_center_radius_max / dist, aim_line_width_min * 1.5f);
    }
}
