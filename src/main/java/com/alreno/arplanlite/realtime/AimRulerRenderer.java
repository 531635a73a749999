/*
 * Draws the 2D measuring overlays of the AR ruler onto an Android Canvas: the aim reticle at the
 * current hit pose, a direction ruler on the detected plane, a measure line with an optional
 * perpendicular guide, and an arrow pointing toward a target. All paints are static and built once
 * in the static initializer, and updateScale recomputes the size values from the view width.
 * Shared static state carries between frames: lastWallDir and lastFloorDir keep the last connected
 * ruler direction per plane type as a fallback, and lastAimState lets drawAim vibrate only when
 * visibility flips. Points come from RulerOverlay in its screenWidth by screenHeight space, so
 * each draw scales the canvas by canvas size over that size inside a save/restore pair.
 */
package com.alreno.arplanlite.realtime;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.ar.core.PoseCS;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.PointRotation;
import com.alreno.arplanlite.util.Vibrations;
import com.alreno.arplanlite.util.WorldToScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Vector3f;

public class AimRulerRenderer {
    /**
     * Default sizes in pixels, later rescaled by updateScale; the paints in the static block read
     * the values they hold when the class is initialized.
     */
    private static int baseStrokeWidth = 4, guideStrokeWidth = 6;
    private static float dashUnit = 15, lineWidth = 10;
    private static Path trianglePath = new Path();
    private static Paint translucentFillPaint, solidFillPaint, accentFillPaint, translucentAccentFillPaint, dimmedAccentFillPaint,
            strokePaint, dashedLinePaint, longDashPaint, shortDashPaint, fillPaintAlt, redFillPaint, strokeDashPaint, redDashPaint,
            dimStrokePaint, redTranslucentFillPaint, triangleStrokePaint, solidAccentFillPaint, dashedHintPaint, guideLinePaint;

    /**
     * Last normalized ruler direction from a connected placement, kept separately for vertical
     * (wall) and horizontal (floor) planes; null until the first connected call.
     */
    private static Vector3f_custom lastWallDir, lastFloorDir;
    /**
     * Both defaults are unit vectors, since 0.70710677 squared twice sums to 1, so the fallback
     * target point below lies exactly one unit from the origin.
     */
    private static Vector3f_custom defaultWallDir = new Vector3f_custom(0.f, 0.70710677f,  0.70710677f), // 45 deg with origin on wall
            defaultFloorDir = new Vector3f_custom(0.70710677f, 0.f, 0.70710677f); // 45 deg with origin on floor

    /**
     * Visibility result from the previous drawAim call, compared against the current one to detect
     * a change.
     */
    private static RulerOverlay.PoseHit lastAimState = null;

    static {
        // fill paint
        translucentFillPaint = new Paint();
        translucentFillPaint.setColor(AppData.planDocBorderColor);
        translucentFillPaint.setAlpha(150);
        translucentFillPaint.setAntiAlias(true);
        translucentFillPaint.setStyle(Paint.Style.FILL);

        solidFillPaint = new Paint();
        solidFillPaint.setColor(AppData.yellow);
        solidFillPaint.setStyle(Paint.Style.FILL);
        solidFillPaint.setAntiAlias(true);

        accentFillPaint = new Paint(solidFillPaint);
        accentFillPaint.setColor(AppData.planDocBorderColor);

        translucentAccentFillPaint = new Paint(solidFillPaint);
        // A copy of the yellow solid fill, made translucent at alpha 150, not a copy of the accent
        // colour.
        translucentAccentFillPaint.setAlpha(150);

        dimmedAccentFillPaint = new Paint(accentFillPaint);
        dimmedAccentFillPaint.setAlpha(150);

        // stroke paint
        strokePaint = new Paint();
        strokePaint.setColor(AppData.yellow);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        dashedLinePaint = new Paint(strokePaint);
        dashedLinePaint.setColor(AppData.yellowColor);
        dashedLinePaint.setAlpha(200);

        longDashPaint = new Paint(dashedLinePaint);
        // With the default dashUnit of 15 this gives 90 pixels drawn and 15 skipped.
        longDashPaint.setPathEffect(new DashPathEffect(new float[]{6*dashUnit, dashUnit}, 0f));
        longDashPaint.setStrokeWidth(lineWidth);
        longDashPaint.setAlpha(150);

        shortDashPaint = new Paint(longDashPaint);
        shortDashPaint.setPathEffect(new DashPathEffect(new float[]{dashUnit, dashUnit}, 0f));
        // Copies longDashPaint's width of 10 and shrinks it to 8, with an even 15 on, 15 off dash
        // pattern.
        shortDashPaint.setStrokeWidth(shortDashPaint.getStrokeWidth() * 0.8f);

        fillPaintAlt = new Paint(solidFillPaint);

        // red fill + stroke
        redFillPaint = new Paint(solidFillPaint);
        redFillPaint.setColor(Color.RED);
        redFillPaint.setAlpha(150);

        strokeDashPaint = new Paint(strokePaint);
        strokeDashPaint.setColor(AppData.yellow);
        strokeDashPaint.setStyle(Paint.Style.STROKE);
        strokeDashPaint.setStrokeWidth(6f);
        // Pattern of 10 drawn, 10 skipped, in pixels.
        strokeDashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        redDashPaint = new Paint(strokeDashPaint);
        redDashPaint.setColor(Color.RED);
        redDashPaint.setAlpha(130);

        dimStrokePaint = new Paint(strokePaint);
        dimStrokePaint.setAlpha(130);

        redTranslucentFillPaint = new Paint(translucentFillPaint);
        redTranslucentFillPaint.setColor(Color.RED);
        redTranslucentFillPaint.setAlpha(90);

        triangleStrokePaint = new Paint();
        triangleStrokePaint.setColor(AppData.yellow);
        triangleStrokePaint.setStyle(Paint.Style.STROKE);
        triangleStrokePaint.setAntiAlias(true);

        solidAccentFillPaint = new Paint();
        solidAccentFillPaint.setColor(AppData.planDocBorderColor);
        solidAccentFillPaint.setAntiAlias(true);
        solidAccentFillPaint.setStyle(Paint.Style.FILL);

        dashedHintPaint = new Paint();
        dashedHintPaint.setStrokeWidth(baseStrokeWidth);
        dashedHintPaint.setColor(AppData.yellow);
        dashedHintPaint.setStyle(Paint.Style.STROKE);
        dashedHintPaint.setAntiAlias(true);
        dashedHintPaint.setPathEffect(new DashPathEffect(new float[]{10, 20},0));

        guideLinePaint = new Paint(strokePaint);
        guideLinePaint.setStrokeWidth(guideStrokeWidth);
    }

    /**
     * Scales the sizes by width over AppData.screenSize.x; at a ratio of 0.6 the base width
     * becomes (int) 2.4 = 2, so the integer widths truncate while dashUnit and lineWidth keep
     * their fractions.
     */
    public static void updateScale(int width, int height){
        float min_scale_measure = width / AppData.screenSize.x;
        baseStrokeWidth = (int) (4 * min_scale_measure);
        guideStrokeWidth = (int) (6 * min_scale_measure);

        dashUnit = 15 * min_scale_measure;
        lineWidth = 10 * min_scale_measure;
    }

    /**
     * Draws the half-circled aim at the hit pose, switching to the red and dimmed paint set when
     * the pose has no hit or the hit is not visible.
     */
    public static void drawAim(Activity activity, Canvas canvas, RoomRuler.Wall wall, PoseCS pose_cs){
        if(canvas == null) return;
        if(pose_cs == null) return;

        // Pixels per inch if the shorter canvas side spans 8.5 inches; a 1080 by 2340 canvas gives
        // about 127.06.
        float inches_scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 8.5f;

        RulerOverlay.PoseHit pose_with_visibility = RulerOverlay.getPoseWithVisibility(wall);
        boolean isHidden = (pose_with_visibility==null || !pose_with_visibility.visible);

        // Vibration fires on transitions only, so holding the aim on one state for many frames
        // triggers it once.
        if (hasStateChanged(lastAimState, pose_with_visibility)) {
            // vibrate only when state (good<->bad) changes
            Vibrations.vibrateOnUiThread(activity, 3);
        }

        // Remember current state for next frame
        lastAimState = pose_with_visibility;

        // Uses the same 0.15 ruler width and 0.4 ratio as drawAimCore; each paint slot gets either
        // its normal or its hidden variant.
        pose_cs.draw_half_circled_aim(
                activity,
                canvas,
                pose_with_visibility,
                0.15f,
                0.15f * 0.4f,
                Float.MAX_VALUE,
                inches_scale,
                isHidden ? redTranslucentFillPaint : translucentFillPaint,
                isHidden ? dimStrokePaint : strokePaint,
                isHidden ? redDashPaint : strokeDashPaint,
                isHidden ? redFillPaint : fillPaintAlt,
                isHidden ? dimmedAccentFillPaint : accentFillPaint,
                isHidden ? translucentAccentFillPaint : solidFillPaint
        );
    }

    /**
     * Draws the aim along the pose's own X axis, treated as connected and without the vertical
     * dashed line.
     */
    public static void drawPoseAim(Canvas canvas, PoseCS pose_cs){
        if(canvas==null) return;
        if(pose_cs==null) return;
        // A fresh copy is needed because drawAimCore rescales the direction in place.
        Vector3f_custom dir = new Vector3f_custom(pose_cs.getPose().getXAxis());
        drawAimStroke(canvas, pose_cs, dir, true);
    }

    /**
     * Shared body of the aim drawing; the caller picks the paint set, whether to add the vertical
     * dashed line and whether the aim is drawn as connected.
     */
    private static void drawAimCore(Canvas canvas, PoseCS pose_cs, Vector3f_custom dir,
                                    Paint strokePaint, Paint translucentFillPaint, Paint accentFillPaint, Paint solidFillPaint,
                                    boolean renderDashedLine, boolean assume_connected)
    {
        // The origin is copied here, before any drawing, to serve as the start point of the dashed
        // vertical line.
        Vector3f_custom coord = new Vector3f_custom(pose_cs.getOrigin());
        float ruler_width = 0.15f;
        float view_short = Math.min(canvas.getWidth(), canvas.getHeight());
        float inches_scale = view_short / 8.5f;

        // Mutates dir in place to length 0.15, the ruler width, so callers must not rely on its
        // length afterwards.
        dir.normalizeAndScale(ruler_width);

        // skip drawing when the origin does not project onto the screen
        WorldToScreen.ProjectedPoint screenPoint = WorldToScreen.projectToViewport(RulerOverlay.viewProjectionMatrix, pose_cs.getOrigin(), RulerOverlay.screenWidth, RulerOverlay.screenHeight);
        if(!screenPoint.visible) return;

        // The same strokePaint fills both stroke slots; the 0.4 and 0.72 factors give 0.06 and
        // 0.108 for the 0.15 width.
        pose_cs.draw_aim(canvas, pose_cs.getOrigin(), dir, ruler_width, ruler_width * 0.4f, ruler_width * 0.72f, Float.MAX_VALUE,
                inches_scale, translucentFillPaint, strokePaint, strokePaint, accentFillPaint, solidFillPaint, assume_connected);

        // RulerOverlay builds paths in screenWidth by screenHeight space; for a 1080-wide screen
        // drawn on a 540-wide canvas this scale is 0.5.
        Vector2f_custom scale = new Vector2f_custom((float) canvas.getWidth()/RulerOverlay.screenWidth,
                (float) canvas.getHeight()/RulerOverlay.screenHeight);
        canvas.save();
        canvas.scale(scale.x, scale.y);
        if(renderDashedLine) {
            try {
                // The shared dashed paint takes the caller's stroke width each time, so the line
                // matches whichever paint set is active.
                dashedLinePaint.setStrokeWidth(strokePaint.getStrokeWidth());
                // Path from the aim origin to 100 above it along worldUp.
                Path vertical_path = RulerOverlay.buildPath(Arrays.asList(new Vector3f_custom(coord), coord.plusVector(RulerOverlay.worldUp.normalizedScaledCopy(100.f))));

                canvas.drawPath(vertical_path, dashedLinePaint);
            } catch (Exception ex) {ex.printStackTrace();}
        }
        canvas.restore();
    }

    /**
     * Thin wrapper using the normal paint set without the dashed line.
     */
    private static void drawAimStroke(Canvas canvas, PoseCS pose_cs, Vector3f_custom dir, boolean assume_connected){
        drawAimCore(canvas, pose_cs, dir, strokePaint, translucentFillPaint, accentFillPaint, solidFillPaint,
                false, assume_connected);
    }
    /**
     * Thin wrapper using the normal paint set while letting the caller choose the dashed line.
     */
    private static void drawAimWithFlags(Canvas canvas, PoseCS pose_cs, Vector3f_custom dir,
                                         boolean renderDashedLine, boolean assume_connected){
        drawAimCore(canvas, pose_cs, dir, strokePaint, translucentFillPaint, accentFillPaint, solidFillPaint,
                renderDashedLine, assume_connected);
    }

    /**
     * Draws a ruler on the pose's plane, always with the dimmed and red paint set and never as
     * connected, whatever assume_connected is.
     */
    public static void drawDirectionRuler(Canvas canvas, Vector3f_custom dir, PoseCS pose_cs, boolean assume_connected){
        if(canvas == null) return;
        if(pose_cs == null) return;

        final Vector3f_custom coord = new Vector3f_custom(pose_cs.getOrigin());
        // A connected direction is projected onto the plane and remembered for its plane type, so
        // later unconnected calls keep pointing the same way.
        if(dir != null && assume_connected) {
            dir = pose_cs.findDirOnPlaneInWorld(dir, coord);
            if(pose_cs.is_vertical())
                lastWallDir = dir.normalizedCopy();
            else lastFloorDir = dir.normalizedCopy();
        } else {
            // Without a connected direction, falls back to the last remembered direction for this
            // plane type, then to the fixed 45 degree default.
            Vector3f default_direction = pose_cs.is_vertical() ? (lastWallDir ==null? defaultWallDir: lastWallDir) :
                    (lastFloorDir ==null? defaultFloorDir: lastFloorDir);
            // Builds a target point one unit from the origin, against the remembered direction,
            // and lets findDirOnPlaneInWorld turn it into a direction on the plane.
            Vector3f_custom ruler_dir = coord.minusVector(default_direction);
            dir = pose_cs.findDirOnPlaneInWorld(ruler_dir, coord);
        }

        drawAimCore(canvas, pose_cs, dir, dimStrokePaint, redTranslucentFillPaint, dimmedAccentFillPaint, translucentAccentFillPaint, false, false);
    }

    /**
     * Draws the aim at the pose with its vertical dashed line, then, when both positions are
     * given, a long-dashed line from board_position to proj_position and optionally a
     * perpendicular guide through marker.
     */
    public static void drawMeasureLine(Canvas canvas, Vector3f_custom prev_marker, Vector3f_custom marker, Vector3f_custom proj_position,
                                       Vector3f_custom board_position, PoseCS pose_cs, boolean assume_connected){
        if(canvas == null) return;
        if(pose_cs == null) return;

        final Vector3f_custom coord = new Vector3f_custom(pose_cs.getOrigin());
        Vector3f_custom dir;
        // Same choice of direction as drawDirectionRuler, with the marker point as the connected
        // target.
        if(marker != null && assume_connected) {
            dir = pose_cs.findDirOnPlaneInWorld(marker, coord);
            if(pose_cs.is_vertical())
                lastWallDir = dir.normalizedCopy();
            else lastFloorDir = dir.normalizedCopy();
        } else {
            Vector3f default_direction = pose_cs.is_vertical() ? (lastWallDir ==null? defaultWallDir: lastWallDir) :
                    (lastFloorDir ==null? defaultFloorDir: lastFloorDir);
            Vector3f_custom ruler_dir = coord.minusVector(default_direction);
            dir = pose_cs.findDirOnPlaneInWorld(ruler_dir, coord);
        }
        // The aim counts as connected whenever a marker exists, independent of assume_connected.
        drawAimWithFlags(canvas, pose_cs, dir, true, marker!=null);

        if(proj_position != null && board_position != null) {
            final Vector2f_custom scale = new Vector2f_custom((float) canvas.getWidth()/RulerOverlay.screenWidth,
                    (float) canvas.getHeight()/RulerOverlay.screenHeight);
            canvas.save();
            try {
                canvas.scale(scale.x, scale.y);
                // Line from board to projection
                List<Vector3f_custom> coords_list = RulerOverlay.clipToNearPlane(Arrays.asList(board_position, proj_position));
                List<WorldToScreen.ProjectedPoint> projectedPoints = new ArrayList<>();
                for (int i = 0; i < coords_list.size(); ++i)
                    projectedPoints.add(RulerOverlay.projectToScreenResult(coords_list.get(i)));
                canvas.drawLine(projectedPoints.get(0).point.x, projectedPoints.get(0).point.y, projectedPoints.get(1).point.x, projectedPoints.get(1).point.y, longDashPaint);

                // Rotate 90 degrees
                if(prev_marker!=null&& AppSettings.rotate90){
                    ////////////////////////////////////////////
                    Vector3f_custom line_dir = marker.minusVector(prev_marker);
                    // Skips coincident markers, whose zero-length difference could not be turned
                    // into a direction.
                    if(line_dir.length()>0.001) {
                        Vector3f_custom proj_line = proj_position.minusVector(marker);
                        // Rotates the marker-to-marker direction 90 degrees about the vertical
                        // axis and drops its vertical part; for example (1, 0, 0) becomes (0, 0,
                        // 1).
                        line_dir.set(-line_dir.z,0,line_dir.x);
                        // Of the two perpendiculars, keeps the one on the same side as the aim
                        // direction.
                        if(dir.dot(line_dir)<0)
                            line_dir.scale(-1);
                        // The guide's world length equals the marker-to-projection distance.
                        line_dir.normalizeAndScale(proj_line.length());
                        coords_list = RulerOverlay.clipToNearPlane(Arrays.asList(marker, marker.plusVector(line_dir)));
                        // Draws nothing if clipping left fewer than two points.
                        if(coords_list.size()>1) {
                            projectedPoints.clear();
                            for (int i = 0; i < coords_list.size(); ++i)
                                projectedPoints.add(RulerOverlay.projectToScreenResult(coords_list.get(i)));
                            // Screen direction of the guide, passed through normalize_ret(4000) to
                            // set its length for the far-reaching line below.
                            Vector2f_custom dir_2D = projectedPoints.get(1).point.sub(projectedPoints.get(0).point).normalize_ret(4000);
                            // The far endpoint is copied first because point 1 is overwritten
                            // before point 0 is computed from the same centre.
                            Vector2f_custom proj = new Vector2f_custom(projectedPoints.get(1).point);
                            projectedPoints.get(1).point.set(proj.add(dir_2D));
                            projectedPoints.get(0).point.set(proj.sub(dir_2D));

                            canvas.drawLine(projectedPoints.get(0).point.x, projectedPoints.get(0).point.y,
                                    projectedPoints.get(1).point.x, projectedPoints.get(1).point.y, shortDashPaint);
                        }
                    }
                    ////////////////////////////////////////////
                }
            } catch (Exception ex) {ex.printStackTrace();}
            canvas.restore();
        }
    }



    /**
     * Draws an arrowhead and guide line from arrow_coord in the screen direction of planes[1],
     * plus a dashed hint line starting at the screen position of planes[0].
     */
    public static void drawArrow(Canvas canvas, Vector3f_custom arrow_coord, Vector3f_custom[] planes){
        if(canvas == null) return;

        int view_longest = Math.max(canvas.getWidth(), canvas.getHeight());
        int view_shortest = Math.min(canvas.getWidth(), canvas.getHeight());

        WorldToScreen.ProjectedPoint screenProj = WorldToScreen.projectToViewport(RulerOverlay.viewProjectionMatrix, planes[0], RulerOverlay.screenWidth, RulerOverlay.screenHeight);
        // Projects a point a quarter unit along planes[1] so the difference with the projected
        // arrow_coord gives the on-screen direction of planes[1].
        WorldToScreen.ProjectedPoint arrow_onscreen_screen_coordf = WorldToScreen.projectToViewport(RulerOverlay.viewProjectionMatrix, arrow_coord.plusVector(planes[1].scaledCopy(0.25f)), RulerOverlay.screenWidth, RulerOverlay.screenHeight);
        WorldToScreen.ProjectedPoint arrow_coordf = WorldToScreen.projectToViewport(RulerOverlay.viewProjectionMatrix, arrow_coord, RulerOverlay.screenWidth, RulerOverlay.screenHeight);

        Vector2f_custom arrow_vector = arrow_onscreen_screen_coordf.point.sub(arrow_coordf.point);

        // Returns before drawing when arrow_coord itself does not project onto the screen.
        if(!arrow_coordf.visible) return;
        // Arrow length factor from the shorter side; a 1080-pixel side gives 270.
        float k = view_shortest/4.f;
        arrow_onscreen_screen_coordf.point = arrow_coordf.point.add(arrow_vector.scale_ret(k));
        // Places limit_point on the line from the tip back toward the base, as the reference for
        // the two side corners.
        Vector2f_custom limit_point = arrow_coordf.point.sub(arrow_onscreen_screen_coordf.point).scale_ret(k/5).add(arrow_onscreen_screen_coordf.point);

        // 0.5235988 radians is 30 degrees, so rotating limit_point both ways around the tip gives
        // a symmetric arrowhead with a 60 degree opening.
        Vector2f_custom rotated_point_0 = PointRotation.rotatePointCcw(arrow_onscreen_screen_coordf.point, limit_point, 0.5235988f);
        Vector2f_custom rotated_point_1 = PointRotation.rotatePointCcw(arrow_onscreen_screen_coordf.point, limit_point, -0.5235988f);

        // The static path is reset each call, since it is reused for every arrow.
        trianglePath.reset();
        trianglePath.moveTo(arrow_onscreen_screen_coordf.point.x, arrow_onscreen_screen_coordf.point.y);
        trianglePath.lineTo(rotated_point_0.x, rotated_point_0.y);
        trianglePath.lineTo(rotated_point_1.x, rotated_point_1.y);
        trianglePath.close();

        // Stroke width depends on camera distance to arrow_coord through PoseCS.thickness_func,
        // and is written into the shared paints before drawing.
        final float line_thickness = PoseCS.thickness_func(RulerOverlay.cameraPosition.distanceTo(arrow_coord));
        triangleStrokePaint.setStrokeWidth(line_thickness);
        dashedHintPaint.setStrokeWidth(line_thickness);

        Vector2f_custom view_scale = new Vector2f_custom( (float) canvas.getWidth()/RulerOverlay.screenWidth, (float) canvas.getHeight()/RulerOverlay.screenHeight );
        canvas.save();
        canvas.scale(view_scale.x, view_scale.y);
        try{
            Vector2f_custom hint_start = screenProj.point;
            // The huge factor pushes the hint end far past the screen edge along the arrow
            // direction, so the dashed line runs off the canvas.
            Vector2f_custom hint_end = arrow_coordf.point.add(arrow_vector.scale_ret(100000));
            canvas.drawLine(hint_start.x, hint_start.y, hint_end.x, hint_end.y, dashedHintPaint);
            canvas.drawLine(arrow_coordf.point.x, arrow_coordf.point.y, arrow_onscreen_screen_coordf.point.x, arrow_onscreen_screen_coordf.point.y, guideLinePaint);
            // Marks the arrow base with a circle of radius 10 in the scaled screen space.
            canvas.drawCircle(arrow_coordf.point.x, arrow_coordf.point.y, 10, triangleStrokePaint);
            canvas.drawPath(trianglePath, triangleStrokePaint);
        } catch (Exception ex) {ex.printStackTrace();}
        canvas.restore();
    }

    //////////////////////////////////////////////////////////////////////
    private static boolean hasStateChanged(RulerOverlay.PoseHit prev, RulerOverlay.PoseHit curr) {
        // A null state counts as not visible, so null to visible and visible to null are changes,
        // while null to null or null to hidden is not.
        if (prev == null && curr != null)
            return curr.visible;
        if (prev != null && curr == null)
            return prev.visible;
        if (prev == null && curr == null)
            return false;

        return prev.visible != curr.visible;
    }
    //////////////////////////////////////////////////////////////////////
}
