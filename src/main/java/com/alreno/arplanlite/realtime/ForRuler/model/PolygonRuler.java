/*
 * Measures a polyline or polygon in AR. Nodes are held in local coordinates, and the last node is
 * a cursor that follows the pose. placeNode fixes the cursor as a vertex and appends a fresh
 * cursor. On each frame, onFrame projects every node into the parallel screenNodes list, rebuilds
 * the outline path, then draws the fill or stroke, the dots and the per-segment length labels.
 * setClosed ends the measurement: an open shape drops its cursor, and a closed one snaps the
 * cursor onto the first node and computes the area. initNodes, reached through attachSession or
 * initFromPose, is what creates both lists, so it must run first.
 */
package com.alreno.arplanlite.realtime.ForRuler.model;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.Log;

import com.google.ar.core.Pose;
import com.alreno.arplanlite.ARBaseActivity;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.callbacks.EventCallback;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.MagnifierTexture;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.PolygonMath;
import com.alreno.arplanlite.util.Toasts;
import com.alreno.arplanlite.util.Vibrations;
import com.alreno.arplanlite.util.WorldToScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PolygonRuler extends RulerOverlay {
    /**
     * Index i here is the projection of nodes at index i. onUpdate refreshes every entry each
     * frame, and onPointMoved refreshes a single entry at once.
     */
    public List<WorldToScreen.ProjectedPoint> screenNodes;
    /**
     * Compared with nodes.size(), which counts the cursor node as well as the placed vertices.
     */
    private int maxNodes = 200;
    /**
     * Stays -1 until the area is computed; after updateArea or setClosed(true) it is non-negative.
     */
    public float area = -1f;
    public List<Vector3f_custom> nodes;
    /**
     * changeListener fires in onReset, startListener after attachSession, and thirdNodeListener
     * when the node list grows to three.
     */
    private EventCallback changeListener, startListener, thirdNodeListener;
    private PointListener nodeChangeListener = null;
    public Path path;
    public Activity activity;
    public boolean closed;
    public boolean drawFill;

    public PolygonRuler(Activity activity, int color) {
        super(color);
        this.activity = activity;
        maxNodes = 200;
        closed = true;
        this.mode = Mode.POLYGON;
        stopped = false;
        drawFill = true;
        this.label = AppData.floorLabel;
    }

    private void initNodes(Vector3f_custom start_pos){
        nodes = new ArrayList<>();
        // The first node is the start point and the second starts as a copy of it. The last node
        // is always the live cursor that moveCursor moves, and screenNodes holds one
        // projected entry per node at the same index.
        nodes.add(new Vector3f_custom(start_pos.x, start_pos.y, start_pos.z)); nodes.add(new Vector3f_custom(nodes.get(nodes.size() - 1)));
        // Both nodes arrive in world coordinates and are converted in place to the local frame
        // used by all later math.
        toLocalInPlace(nodes.get(0));
        toLocalInPlace(nodes.get(1));
        screenNodes = new ArrayList<>(); screenNodes.add(new WorldToScreen.ProjectedPoint()); screenNodes.add(new WorldToScreen.ProjectedPoint());
    }
    public void updateArea(){
        // Taking the absolute value makes the result independent of winding; a unit square traced
        // either way gives 1.
        area = Math.abs(PolygonMath.polygonArea(getVertices2D()));
    }

    public void setMaxNodes(int maxNodes){
        // Values above 200 leave maxNodes unchanged and post a toast on the UI thread; any other
        // value is accepted as is.
        if(maxNodes > 200)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toasts.showToastText(activity, "Cross limit of nodes number");
                }
            });
        else
            this.maxNodes = maxNodes;
    }

    @Override
    public void onPointMoved(int currentIndexMoved, Vector3f_custom worldPoint) {
        // Edits are ignored until the ruler is initialized.
        if(!initialized) return;
        nodes.get(currentIndexMoved).set(toLocalPoint(worldPoint));
        // Reprojected immediately so the screen entry matches the moved node without waiting for
        // the next onUpdate.
        screenNodes.get(currentIndexMoved).copyFrom(projectPointToScreen(nodes.get(currentIndexMoved)));

        // A finished closed polygon stores its first vertex twice, at index 0 and at the last
        // index. Moving either copy moves the other. With five nodes, moving index 4 also rewrites
        // index 0, and the area is then recomputed.
        if(closed && stopped) {
            int last_index = nodes.size() - 1;

            if (currentIndexMoved == last_index) {
                nodes.get(0).set(nodes.get(last_index));
                screenNodes.get(0).copyFrom(screenNodes.get(last_index));
            } else if (currentIndexMoved == 0) {
                nodes.get(last_index).set(nodes.get(0));
                screenNodes.get(last_index).copyFrom(screenNodes.get(0));
            }
            updateArea();
        }

        if(nodeChangeListener!=null)
            nodeChangeListener.onPointChanged(worldPoint, currentIndexMoved);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawSegments(canvas, nodes, screenNodes);
    }
    public void drawSegments(Canvas canvas, List<Vector3f_custom> worldNodes, List<WorldToScreen.ProjectedPoint> screenNodes){
        if (canvas == null)
            return;
        // Maps the screenWidth×screenHeight projection space onto canvas pixels; a 1080-wide
        // screen drawn on a 540-wide canvas gives an x scale of 0.5.
        Vector2f_custom scale = new Vector2f_custom(((float) canvas.getWidth()) / screenWidth, ((float) canvas.getHeight()) / screenHeight);

        // With n nodes there are n-1 segments, and each iteration handles one of them.
        for (int i = 0; i < worldNodes.size() - 1; i++) {

            final Vector3f_custom point_0 = worldNodes.get(i);
            final Vector3f_custom point_1 = worldNodes.get(i + 1);
            final float distance_clear = point_0.distanceTo(point_1);
            // The local distance times the unit scale gives the displayed value.
            final float distance = distance_clear * getCurrentUnitScale();
            WorldToScreen.ProjectedPoint point_0_2d_relative = screenNodes.get(i);
            WorldToScreen.ProjectedPoint point_1_2d_relative = screenNodes.get(i + 1);
            final Vector2f_custom dir = Vector2f_custom.dir(point_0_2d_relative.point, point_1_2d_relative.point);

            boolean isLastSegment = i == worldNodes.size()-2;
            canvas.save();
            canvas.scale(scale.x, scale.y);
            try {
                // The first segment draws both of its end dots, and later segments draw only their
                // start dot. The end dot of a later segment is added only while placing, or at the
                // last node of a finished open polyline. Because of this, the duplicate closing
                // node of a closed polygon is not drawn a second time.
                if (i == 0) {
                    if (point_0_2d_relative.visible) {
                        drawDot(canvas, point_0_2d_relative.point);
                    }
                    if (point_1_2d_relative.visible) {
                        drawDot(canvas, point_1_2d_relative.point);
                    }
                } else {
                    if (point_0_2d_relative.visible) {
                        drawDot(canvas, point_0_2d_relative.point);
                    }
                    if (!stopped) {
                        if (point_1_2d_relative.visible) {
                            drawDot(canvas, point_1_2d_relative.point);
                        }
                    }
                    else if (!closed && stopped && isLastSegment) {
                        if (point_1_2d_relative.visible) {
                            drawDot(canvas, point_1_2d_relative.point);
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            canvas.restore();
            // No label is drawn when neither end is flagged visible.
            if(!(point_0_2d_relative.visible || point_1_2d_relative.visible))
                continue;

            Vector3f_custom label_position = Vector3f_custom.interpolate(point_0, point_1, 0.5f);
            String label = formatCurrentValue(distance) + getCurrentUnitSuffix();
            Vector2f_custom label_position_2d = new Vector2f_custom();

            boolean[] mask = {
                    isOnScreen(point_0_2d_relative),
                    isOnScreen(point_1_2d_relative)
            };
            // If either end falls outside the screen rectangle, the label moves to the midpoint of
            // the on-screen part of the segment.
            if(!(mask[0] && mask[1]) ) {
                Vector3f_custom[] original_points = new Vector3f_custom[]{
                        toOriginPoint(point_0),
                        toOriginPoint(point_1)
                };

                // Ends not flagged visible are first replaced by clipped points, then reprojected
                // so that clipEdgesToScreen works on usable screen positions.
                if(!(point_1_2d_relative.visible && point_0_2d_relative.visible)) {

                    List<Vector3f_custom> correct_points = clipToScreen(Arrays.asList(point_0, point_1), Arrays.asList(point_0_2d_relative, point_1_2d_relative));

                    // replace on original points in pose coordinates
                    for (int k = 0; k < original_points.length; k++)
                        original_points[k].set(toOriginPoint(correct_points.get(k)));
                    // after replacing we need on recalculating screen positions
                    point_0_2d_relative = projectToScreenResult(original_points[0]);
                    point_1_2d_relative = projectToScreenResult(original_points[1]);
                }

                Vector3f_custom[] clippedEnds = clipEdgesToScreen(original_points, new Vector2f_custom[]{point_0_2d_relative.point, point_1_2d_relative.point}, mask);
                // A null result means no part of the segment lies on screen, so the label is
                // skipped.
                if(clippedEnds == null) continue;

                if (clippedEnds[0] != null && clippedEnds[1] != null) {
                    Vector3f_custom mid = Vector3f_custom.interpolate(clippedEnds[0], clippedEnds[1], 0.5f);
                    // The midpoint is converted back to local space because the projection below
                    // uses the same matrix as the local nodes.
                    label_position = toLocalPoint(mid);
                }
            }

            WorldToScreen.ProjectedPoint pts2d_mid = WorldToScreen.projectToViewport(this.mvpMatrix, label_position, this.screenWidth, this.screenHeight);
            label_position_2d.set(pts2d_mid.point);
            float base_x = label_position_2d.x;
            float base_y = label_position_2d.y;

            canvas.save();
            canvas.scale(scale.x, scale.y);
            try {
                // The screen angle in degrees is folded into [-90, 90] so the text is never upside
                // down; for example, 135 becomes -45.
                float angle = (float) (Math.atan2(dir.y, dir.x) * 180 / Math.PI);
                if (Math.abs(angle) > 90)
                    angle = angle > 0 ? angle - 180 : angle + 180;

                // For door or window labels, segments 0 and 3 get no length label.
                boolean is_left_figure = (this.label.contentEquals(AppData.doorLabel) || this.label.contentEquals(AppData.windowLabel))
                        && (i == 0 || i == 3);

                if(!is_left_figure){
                    ArrowDirection direction;
                    // Segments with |angle| ≥ 45 use a RIGHT arrow. Flatter segments use DOWN in
                    // window or door mode and UP otherwise; for example, 30° in polygon mode gives
                    // UP.
                    if(Math.abs(angle)>=45)
                        direction = ArrowDirection.RIGHT;
                    else if(mode==Mode.WINDOW || mode==Mode.DOOR)
                        direction = ArrowDirection.DOWN;
                    else
                        direction = ArrowDirection.UP;

                    // The label is drawn only when visibility is anything other than ON.
                    if(visibility!=Visibility.ON)
                        drawArrowLabel(canvas, base_x, base_y, label, direction);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            canvas.restore();
        }
    }
    public void initFromPose(Pose anchor_pose){
        // Builds the nodes from the pose translation alone, without session setup or
        // startListener.
        Vector3f_custom v = new Vector3f_custom(anchor_pose.tx(), anchor_pose.ty(), anchor_pose.tz());
        initNodes(v);
    }

    @Override
    public void attachSession(ARBaseActivity.PlaneSelection ps, Pose anchor_pose){
        // Base setup runs first; then any previous nodes are discarded and rebuilt at the anchor,
        // and startListener is notified.
        super.attachSession(ps, anchor_pose);
        Vector3f_custom v = new Vector3f_custom(anchor_pose.tx(), anchor_pose.ty(), anchor_pose.tz());
        initNodes(v);
        if(startListener != null)
            startListener.event();
    }

    @Override
    public void moveCursor(Vector3f_custom world_point){
        // Only the cursor moves; its screen entry catches up at the next onUpdate.
        nodes.get(nodes.size()-1).set(toLocalPoint(world_point));
    }

    public void setNodeChangeListener(PointListener newListener){
        nodeChangeListener = newListener;
    }

    @Override
    public void onFrame(MagnifierTexture magnifierTexture){
        // Projection must come before updatePath, which reads screenNodes. The drawer output, the
        // outline and then the dots and labels are layered in that order.
        onUpdate();
        updatePath();

        if(drawer!=null)
            drawer.draw(magnifierTexture.getCanvas());
        drawOutline(magnifierTexture.getCanvas());
        onDraw(magnifierTexture.getCanvas());
    }
    public void setClosed(boolean _closed){
        this.closed = _closed;
        // Opening removes the cursor from both lists, so the polyline ends at the last placed
        // vertex.
        if(!closed){
            nodes.remove(nodes.size()-1);
            screenNodes.remove(screenNodes.size()-1);
        }
        else{
            // Closing snaps the cursor onto node 0. A positive signed area reverses the node
            // order, and a negative one is negated, so area ends non-negative either way. For
            // example, +2.5 and -2.5 both give 2.5. screenNodes is not reversed and realigns at
            // the next onUpdate.
            int last_index = nodes.size()-1;
            nodes.get(last_index).set(nodes.get(0));

            area = PolygonMath.polygonArea(getVertices2D());
            if(AppSettings.debugLogging)
                Log.e("TEST", "Gauss area = "+area);
            if(area>0)
                Collections.reverse(nodes);
            else
                area *= -1f;
        }
        stopped = true;
    }
    public void drawOutline(Canvas canvas){
        if (canvas == null)
            return;
        Vector2f_custom scale = new Vector2f_custom(((float) canvas.getWidth()) / screenWidth, ((float) canvas.getHeight()) / screenHeight);
        canvas.save();
        canvas.scale(scale.x, scale.y);
        try {
            // The fill appears only on a finished closed shape with drawFill set; the stroke is
            // always drawn. path must already have been built by updatePath.
            if (stopped && closed && drawFill)
                canvas.drawPath(path, translucentPaint);
            canvas.drawPath(path, thickStrokePaint);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        canvas.restore();
    }

    @Override
    public void onPoseUpdated(Pose pose){
        moveCursor(new Vector3f_custom(pose.tx(), pose.ty(), pose.tz()));
    }
    public void setDrawFill(boolean _drawFill){
        drawFill = _drawFill;
    }
    @Override
    public boolean placeNode(Vector3f_custom world_center_point){
        // An open polyline at the cap stops without adding a node.
        if(nodes.size() >= maxNodes && !closed){
            stopped = true;
            state = State.END;
            return true;
        }

        // The current cursor stays as a placed vertex, and a copy of it becomes the new cursor.
        Vector3f_custom copy_point = nodes.get(nodes.size() - 1);
        nodes.add(new Vector3f_custom(copy_point));
        screenNodes.add(new WorldToScreen.ProjectedPoint());
        // With maxNodes 4, a closed shape goes from 2 nodes to 3, 4 and then 5, which finishes it.
        // Node 4 is then set equal to node 0, giving four distinct vertices.
        boolean finished = nodes.size() > maxNodes;
        if(closed && finished) {
            stopped = true;
            state = State.END;
            nodes.get(nodes.size()-1).set(nodes.get(0));
        }
        // This happens on the first placement after initNodes, when the list grows from two to
        // three.
        if(nodes.size()==3 && thirdNodeListener!=null)
            thirdNodeListener.event();
        return finished;
    }
    public void setClosedQuiet(boolean closed){
        // Changes only the flag, leaving the nodes, area and stopped state untouched.
        this.closed = closed;
    }
    @Override
    public boolean placeNodeAt(Pose pose){
        return placeNode(new Vector3f_custom(pose.tx(), pose.ty(), pose.tz()));
    }
    public Contour2D toContour(List<Contour2D> contours){
        List<Vector2f_custom> new_nodes = projectToXZ(nodes);
        float[] bbox = getBounds(new_nodes);
        List<Float> edge_lengths = getSegmentLengths(nodes);
        // Area and offset are appended after the edge lengths, so readers take the last two
        // entries. The offset is getLength divided by the unit scale, which gives the length in
        // local units.
        edge_lengths.add(area);
        edge_lengths.add(getOffset()/getCurrentUnitScale());
        return new Contour2D(mode,
                unit,
                edge_lengths,
                bbox,
                new_nodes,
                -1,
                closed,
                stopped);
    }
    public boolean removeLastButOne(){
        // Removes the most recently placed vertex and keeps the cursor. It refuses when only two
        // nodes remain.
        if(nodes.size()<=2) return false;
        Vibrations.vibrateOnUiThread(activity, 3);
        nodes.remove(nodes.size()-2);
        screenNodes.remove(screenNodes.size()-2);
        return true;
    }
    @Override
    public void onReset(){
        if(changeListener != null)
            changeListener.event();
    }
    @Override
    public float getOffset(){
        // The offset equals the unit-scaled total length.
        return getLength();
    }
    public void ensureArea(){
        // The check also catches the initial -1.
        if(area<.00001f)
            updateArea();
    }
    public List<Vector2f_custom> getVertices2D(){
        return toPoseSpace(nodes);
    }
    public float getLength(){
        // The sum includes the segment to the cursor, or the closing segment. For example, nodes
        // (0,0,0), (1,0,0) and (1,0,2) give 3 local units before scaling.
        if(nodes == null) return 0.0f;
        else{
            float sum_length = 0.0f;
            for (int i = 0; i < nodes.size() - 1; i++){
                sum_length += nodes.get(i).distanceTo(nodes.get(i+1));
            }
            return sum_length * getCurrentUnitScale();
        }
    }
    @Override
    public Vector3f_custom getTargetPoint(){
        // While placing, the second-to-last node is the latest placed vertex, returned here in
        // origin space.
        return this.nodes != null
                ?
                toOriginPoint(this.nodes.get(nodes.size() - 2))
                :
                null;
    }
    public void updatePath(){
        path = buildScreenPath(nodes, screenNodes, this.screenWidth, this.screenHeight);
    }
    @Override
    public void onUpdate(){
        if(!initialized) return;
        for (int i = 0; i < nodes.size(); i++) {
            // Each entry is replaced by a new projection object, whereas onPointMoved copies into
            // the existing one.
            screenNodes.set(i, WorldToScreen.projectToViewport(this.mvpMatrix, nodes.get(i), this.screenWidth, this.screenHeight));
        }
    }
    @Override
    public List<Vector3f_custom> getPoints(){
        if(!initialized) return null;

        List<Vector3f_custom> result = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            // Returns new origin-space points, unlike getWorldPoints, which hands out the internal
            // local-space list itself.
            result.add(toOriginPoint(nodes.get(i)));
        }
        return result;
    }
    @Override
    public List<WorldToScreen.ProjectedPoint> getScreenPoints(){
        if(!initialized) return null;
        return screenNodes;
    }
    @Override
    public List<Vector3f_custom> getWorldPoints(){
        if(!initialized) return null;
        return nodes;
    }
    public List<Vector3f_custom> getNodesUnchecked() {
        // Skips the initialized check, so the result is null until initNodes has run.
        return nodes;
    }
}
