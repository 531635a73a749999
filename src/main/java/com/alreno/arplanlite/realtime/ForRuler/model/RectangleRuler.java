/*
 * Measures a door-like rectangle on a room wall. It is drawn live from two diagonal corners and
 * then kept as five wall-aligned nodes. While construction runs, updateAndDraw derives the two
 * missing corners from the wall axes and draws the outline on each frame. setClosed squares the
 * shape with buildRectangle and stores every corner in wall-local form in basePoints. After that,
 * drags (onPointMoved) and wall frame changes (frameListener) both rebuild all nodes from
 * basePoints, so the door follows the wall. getContour packs the measurements into a list that the
 * static accessors read back.
 */
package com.alreno.arplanlite.realtime.ForRuler.model;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.google.ar.core.CustomHitResult;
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
import com.alreno.arplanlite.util.WorldToScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RectangleRuler extends PolygonRuler {


    /**
     * Wall frame axes in world orientation, refreshed by attachFrame and by every wall event;
     * updateAndDraw splits the diagonal along them.
     */
    private Vector3f_custom zAxisVector;
    private Vector3f_custom xAxisVector;


    /**
     * Five entries so the outline closes on itself: index 4 repeats index 0. After setClosed,
     * nodes is a list view over this array.
     */
    private Vector3f_custom[] corners = new Vector3f_custom[5];
    private WorldToScreen.ProjectedPoint[] cornerHits = new WorldToScreen.ProjectedPoint[5];

    /**
     * Wall-local copies of the five corners, filled by setClosed. They stay empty until then, so
     * onPointMoved and frameListener only have data to work from after closing.
     */
    private List<Vector3f_custom> basePoints = new ArrayList<>();

    /**
     * Screen-space outline of the live preview; drawOutline uses it until the ruler is stopped.
     */
    public Path measurePath;

    private EventCallback frameListener = new EventCallback() {
        @Override
        public void event() {

            // The wall frame has moved, so the axes are read again and each node is recomputed
            // from its wall-local base point.
            zAxisVector = new Vector3f_custom(wall.frame.getZAxis());
            xAxisVector = new Vector3f_custom(wall.frame.getXAxis());

            for (int i=0; i<basePoints.size(); i++) {
                nodes.set(i,pointFromLocalCoords(wall.frame.transformPoint(basePoints.get(i).toArray())));
            }
        }
    };
    private RoomRuler.Wall wall;
    private Paint doorFillPaint;

    public RectangleRuler(Activity activity, int color) {
        super(activity,color);
        setMaxNodes(2); // for the beginning of construction
        setClosedQuiet(false);
        setDrawFill(true);
        doorFillPaint = new Paint();
        doorFillPaint.setStyle(Paint.Style.FILL);
        doorFillPaint.setAntiAlias(true);
        doorFillPaint.setColor(AppData.fillDoorPlanColor);
        doorFillPaint.setAlpha(100);

        mode = RulerOverlay.Mode.DOOR;

        // Filled up front because updateAndDraw writes into corners with set, which needs existing
        // objects.
        for (int i = 0; i<corners.length; i++) corners[i] = new Vector3f_custom();
        for (int i = 0; i<cornerHits.length; i++) cornerHits[i] = new WorldToScreen.ProjectedPoint();
    }

    // accessors for the values stored by getContour()
    public static float getBaseLength(List<Float> contour_floats) {
        return contour_floats.get(0);};
    /**
     * Index 1 holds wall.depthAlong of the first corner, not the side length stored at index 5,
     * which getWidth returns.
     */
    public static float getLength(List<Float> contour_floats) {
        return contour_floats.get(1);}
    /**
     * Index 2 holds wall.distanceFromBack of the second corner; indices 3 (area) and 4 (offset)
     * have no accessor.
     */
    public static float getHeight(List<Float> contour_floats) {
        return contour_floats.get(2);}
    public static float getWidth(List<Float> contour_floats) {
        return contour_floats.get(5);}

    /**
     * Preview step in which nodes 0 and 1 are opposite corners. Example in the rotated frame with
     * zAxis (0,0,1), xAxis (1,0,0) and a diagonal of (2,0,1): side1 is (0,0,1) and side3 is
     * (2,0,0), so corners 1 and 3 sit at those offsets from corner 0.
     */
    private void updateAndDraw(Canvas canvas) {
        corners[0].set(nodes.get(0));
        corners[2].set(nodes.get(1));
        // The diagonal is brought into the axes' frame before the dot products, and each side is
        // rotated back before it is added to corner 0.
        Vector3f_custom diag = rotateByOrigin(corners[2].minusVector(corners[0]));
        Vector3f_custom side1 = zAxisVector.scaledCopy(diag.dot(zAxisVector));
        Vector3f_custom side3 = xAxisVector.scaledCopy(diag.dot(xAxisVector));
        corners[1].set(rotateByInverse(side1).plusVector(corners[0]));
        corners[3].set(rotateByInverse(side3).plusVector(corners[0]));
        corners[4].set(corners[0]);

        // Uses the current frame's mvp matrix and screen size; the path and the segment labels are
        // both built from these projections.
        for (int i = 0; i< corners.length; i++){
            cornerHits[i] = WorldToScreen.projectToViewport(mvpMatrix, corners[i], screenWidth, screenHeight);
        }
        measurePath = buildScreenPath(Arrays.asList(corners), Arrays.asList(cornerHits), screenWidth, screenHeight);
        drawOutline(canvas);
        drawSegments(canvas, Arrays.asList(corners), Arrays.asList(cornerHits));
    }

    /**
     * Regularises the corners into an exact rectangle on the wall. Length is the 0–1 distance and
     * width the 0–3 distance, both measured before reordering, and the start corner becomes the
     * node nearest the wall frame's translation. It mutates the passed nodes and, for an
     * array-backed list, reorders the array.
     */
    private List<Vector3f_custom> buildRectangle(List<Vector3f_custom> nodes) {
        float length = nodes.get(0).distanceTo(nodes.get(1));
        float width = nodes.get(0).distanceTo(nodes.get(3));
        // The return value is discarded, so the conversion acts on each node object itself.
        for (Vector3f_custom node : nodes) fromOriginInPlace(node);
        // Sorts by ascending distance to the wall frame origin; the repeated closing node sorts
        // next to its twin.
        Collections.sort(nodes, new Comparator() {
            public int compareDistance(Vector3f_custom a, Vector3f_custom b) {
                float d = a.distanceToPoint(wall.frame.getTranslation()) - b.distanceToPoint(wall.frame.getTranslation());
                return d < 0.0f ? -1 : d == 0.0f ? 0 : 1;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDistance((Vector3f_custom) o1,(Vector3f_custom) o2);
            }
        });
        // Corner 1 runs along the wall z axis by length and corner 3 along the x axis by width.
        // Corner 2 adds both offsets, and corner 4 closes the loop at the start.
        Vector3f_custom[] rect = {
                new Vector3f_custom(nodes.get(0)),
                new Vector3f_custom(nodes.get(0).plusVector(new Vector3f_custom(wall.frame.getZAxis()).scaledCopy(length))),
                new Vector3f_custom(nodes.get(0).plusVector(new Vector3f_custom(wall.frame.getZAxis()).scaledCopy(length).plusVector(new Vector3f_custom(wall.frame.getXAxis()).scaledCopy(width)))),
                new Vector3f_custom(nodes.get(0).plusVector(new Vector3f_custom(wall.frame.getXAxis()).scaledCopy(width))),
                new Vector3f_custom(nodes.get(0))
        };
        // Converted back so the result is in the same space the nodes are stored in.
        for (Vector3f_custom point : rect) toLocalInPlace(point);
        return Arrays.asList(rect);
    }

    /**
     * Hits only the wall's plane; allowHidden is forwarded to the checked pose lookup.
     */
    public CustomHitResult hitTest(Vector2f_custom point, boolean allowHidden) {
        Pose ret = getPoseAtPointChecked(wall, point, allowHidden);

        return new CustomHitResult(ret, null, wall, true);
    }

    @Override
    public void updateArea() {
        // Area is taken in the wall's own XZ plane and may come out negative, which is why
        // setClosed and getArea make it non-negative.
        area = PolygonMath.polygonArea(projectToPoseXZ(nodes, wall.frame));
    }

    @Override
    public void onPointMoved(int index, Vector3f_custom point) {
        super.onPointMoved(index, point);
        // The dragged world node is converted to wall-local coordinates so its neighbours can stay
        // aligned with the wall axes.
        Vector3f_custom localPoint = new Vector3f_custom(wall.inverseFrame.transformPoint(toOriginPoint(nodes.get(index)).toArray()));
        basePoints.get(index).set(localPoint);
        // Corners 0 and 1, and likewise 3 and 2, share x; corners 0 and 3, and likewise 1 and 2,
        // share z; index 4 mirrors 0. Example: dragging corner 2 to local x 1.5, z 2.5 sets corner
        // 1's z to 2.5 and corner 3's x to 1.5.
        switch (index) {
            case 0:
                basePoints.get(3).z  = localPoint.z;
                basePoints.get(1).x  = localPoint.x;
                basePoints.get(4).set(localPoint);
                break;
            case 1:
                basePoints.get(2).z  = localPoint.z;
                basePoints.get(0).x  = localPoint.x;
                basePoints.get(4).x  = localPoint.x;
                break;
            case 2:
                basePoints.get(1).z  = localPoint.z;
                basePoints.get(3).x = localPoint.x;
                break;
            case 3:
                basePoints.get(2).x  = localPoint.x;
                basePoints.get(0).z = localPoint.z;
                basePoints.get(4).z = localPoint.z;
                break;
            case 4 :
                basePoints.get(3).z = localPoint.z;
                basePoints.get(1).x = localPoint.x;
                basePoints.get(0).set(localPoint);
                break;
        }
        // Every node is rebuilt, not only the dragged one, because its neighbours changed too.
        for (int i=0; i<basePoints.size(); i++) {
            nodes.set(i,pointFromLocalCoords(wall.frame.transformPoint(basePoints.get(i).toArray())));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!initialized) return;
        if (canvas == null) return;
        // A stopped ruler draws its stored polygon through the parent; otherwise the live
        // two-corner preview is drawn.
        if (stopped)
            super.onDraw(canvas);
        else
            updateAndDraw(canvas);
    }

    /**
     * Must run before drawing or closing, since wall and both axes are read there.
     */
    public void attachFrame(Pose plane, RoomRuler.Wall wall) {
        // Initialises the base ruler from the plane pose before the wall is stored.
        super.initFromPose(plane);
        this.wall = wall;
        // Subscribing lets frameListener rebuild the nodes whenever the wall signals a change.
        this.wall.addListener(frameListener);

        zAxisVector = new Vector3f_custom(wall.frame.getZAxis());
        xAxisVector = new Vector3f_custom(wall.frame.getXAxis());
    }

    @Override
    public void attachSession(ARBaseActivity.PlaneSelection selection, Pose plane) {
        super.attachSession(selection, plane);
        // Set after the super call so the door label replaces anything the parent assigned.
        label = AppData.doorLabel;
    }


    @Override
    public void onFrame(MagnifierTexture magnifierTexture) {
        // Same split as onDraw, but the preview goes onto the magnifier's canvas, which
        // drawOutline rescales to.
        if (stopped) super.onFrame(magnifierTexture);
        else onDraw(magnifierTexture.getCanvas());
    }

    @Override
    public void setClosed(boolean closed) {
        // The last preview corners become the nodes; both lists are views over the arrays.
        nodes = Arrays.asList(corners);
        screenNodes = Arrays.asList(cornerHits);
        nodes = buildRectangle(nodes);
        Pose localFrame = wall.inverseFrame;
        for (int i = 0; i < nodes.size(); i++) {
            // Each corner is stored relative to the wall frame, which is the form onPointMoved and
            // frameListener work from.
            basePoints.add(new Vector3f_custom(localFrame.transformPoint(toOriginPoint(nodes.get(i)).toArray())));
        }

        // Raises the node limit from the two used during construction.
        setMaxNodes(4);
        setClosedQuiet(true);
        setDrawFill(true);
        state = RulerOverlay.State.END;
        updateArea();
        if(AppSettings.debugLogging) Log.e("TEST", "Gauss area = " + area);

        // Example: an area of -1.2 becomes 1.2, and zero stays zero.
        if (!(area > 0)) area *= -1.0f;
    }

    @Override
    public Contour2D getContour() {
        List<Vector3f_custom> worldNodes;
        if (!initialized) return null;
        // A stopped ruler reports its stored nodes. Otherwise the current preview is squared on
        // the fly, which also converts and reorders corners in place.
        if (stopped) worldNodes = nodes;
        else worldNodes = buildRectangle(Arrays.asList(corners));
        // Only the first edge, which runs along the wall z axis, is projected to give the 2D
        // contour and its bounds.
        List<Vector3f_custom> side = new ArrayList<>();
        side.add(worldNodes.get(0));
        side.add(worldNodes.get(1));
        List<Vector2f_custom> contour = projectToXZ(side);
        float[] bounds = getBounds(contour);

        List<Float> data = new ArrayList<>();
        float wallLength = worldNodes.get(0).distanceTo(worldNodes.get(1));
        float length = worldNodes.get(0).distanceTo(worldNodes.get(3));
        // The order matters because the static accessors read these positions. Index 3 is the area
        // from the two side lengths, and index 4 is the offset in the current unit.
        data.add(wallLength);
        data.add(wall.depthAlong(toOriginPoint(worldNodes.get(0))));
        data.add(wall.distanceFromBack(toOriginPoint(worldNodes.get(1))));
        data.add(wallLength*length);
        data.add(getOffset()/ getCurrentUnitScale());
        data.add(length);
        return new Contour2D(mode, unit, data, bounds, contour, wall.index, closed, stopped);
    }

    @Override
    public void drawOutline(Canvas canvas) {
        if (canvas == null) return;

        // scale from measuring screen coordinates to the size of the passed canvas
        Vector2f_custom canvasScale = new Vector2f_custom((float)canvas.getWidth()  /screenWidth,
                                                   (float)canvas.getHeight()/screenHeight);
        // save and restore keep the scale from leaking into later drawing on this canvas.
        canvas.save();
        canvas.scale(canvasScale.x, canvasScale.y);
        try{
            // Fill is drawn first so the stroke stays on top.
            canvas.drawPath(stopped ? path : measurePath,doorFillPaint);
            canvas.drawPath(stopped ? path : measurePath, thickStrokePaint);
        } catch (Exception e) {e.printStackTrace();}
        canvas.restore();
    }

    public CustomHitResult hitTestCenter() {
        // Unlike hitTest, this uses the unchecked lookup at the screen centre.
        Pose ret = getPoseAtPoint(wall, RulerOverlay.screenCenter);

        return new CustomHitResult(ret, null, wall, true);
    }

    public RoomRuler.Wall getWall() {
        return wall;
    }

    @Override
    public Pose getCurrentPose() {
        // Poses are reported in the wall's frame, not the plane pose given to attachFrame.
        return wall.frame;
    }

    public float getArea() {
        // Absolute value because updateArea can leave the stored area negative.
        return Math.abs(area);
    }
}
