/*
 * Measures a rectangle lying on a wall. While it is being placed, two nodes mark opposite corners.
 * Each frame the other two corners are derived by splitting the diagonal along the wall's X and Z
 * axes, and the five-point loop is projected and drawn. When the second node lands, placeNodeAt
 * calls setClosed, which rebuilds the corners from the one nearest the wall origin, stores their
 * wall-local coordinates and switches to four editable nodes. Drags, height adjustments and wall
 * transform events then work through those local coordinates, and getContour packs the
 * measurements into a fixed-index list that the static getters read.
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

public class AreaRuler extends PolygonRuler {


    /**
     * Receives the origin-frame heights of corner 0 and corner 3 after a drag, but only while the
     * left or right side is flagged as touched.
     */
    public interface AreaListener {
        void onValuesChanged(float firstHeight, float fourthHeight);
    }

    public RoomRuler.Wall wall;
    public Path rulerPath;

    private Paint windowFillPaint;
    private boolean leftTouched, rightTouched;
    /**
     * Five entries: four corners plus a fifth that repeats corner 0 so the drawn loop closes.
     */
    private Vector3f_custom [] cornerPoints = new Vector3f_custom[5];
    /**
     * Screen projections of cornerPoints, kept at the same indices.
     */
    private WorldToScreen.ProjectedPoint[] cornerHits = new WorldToScreen.ProjectedPoint[5];
    /**
     * Nodes expressed in the wall's own frame (through wall.inverseFrame), with one entry per
     * node. This list is what keeps edits and wall moves rectangular.
     */
    private List<Vector3f_custom> localPoints = new ArrayList<>();
    private Vector3f_custom axisZ, axisX;

    /**
     * Static, so one listener is shared by every AreaRuler instance.
     */
    private static AreaListener listener;

    public AreaRuler(Activity activity, int color) {
        super(activity, color);
        // Two nodes while placing: the first and second taps are opposite corners of the
        // rectangle.
        setMaxNodes(2);
        setClosedQuiet(false);
        setDrawFill(true);

        windowFillPaint = new Paint();
        windowFillPaint.setColor(AppData.fillWindowPlanColor);
        windowFillPaint.setStyle(Paint.Style.FILL);
        windowFillPaint.setAlpha(100);
        windowFillPaint.setAntiAlias(true);

        mode = RulerOverlay.Mode.WINDOW;

        for(int i = 0; i < cornerPoints.length;++i)
            cornerPoints[i] = new Vector3f_custom();
        for(int i = 0; i < cornerHits.length;++i)
            cornerHits[i] = new WorldToScreen.ProjectedPoint();

        leftTouched = false;
        rightTouched = false;
    }

    public static void setListener(AreaListener listener) {
        AreaRuler.listener = listener;
    }

    /**
     * Indices match the order getContour adds values: 0 side from corner 0 to 1, 1 depthAlong of
     * corner 0, 2 distanceFromBack of corner 1, 5 side from corner 0 to 3, 6 wall-local x of
     * corner 0.
     */
    public static float getBaseLength(List<Float> distances) { return distances.get(0); }
    public static float getLength(List<Float> distances) { return distances.get(1); }
    public static float getHeight(List<Float> distances) { return distances.get(2); }
    public static float getWidth(List<Float> distances) { return distances.get(5); }
    public static float getSillHeight(List<Float> distances) { return distances.get(6); }

    /**
     * Must run before drawing or editing, because axisZ, axisX and wall are read by updateAndDraw
     * and by every coordinate conversion.
     */
    public void setup(Pose pose, RoomRuler.Wall wall) {
        super.initFromPose(pose);
        this.wall = wall;
        // Registers transformCallback so the nodes are rebuilt from localPoints whenever the wall
        // reports a change.
        this.wall.addListener(transformCallback);
        this.axisZ = new Vector3f_custom(wall.frame.getZAxis());
        this.axisX = new Vector3f_custom(wall.frame.getXAxis());
    }

    @Override
    public void attachSession(ARBaseActivity.PlaneSelection plane, Pose pose) {
        super.attachSession(plane, pose);
        label = AppData.windowLabel;
    }

    //region logic
    @Override
    public void onFrame(MagnifierTexture magnifierTexture) {
        // While placing, the live rectangle is drawn straight into the magnifier canvas instead of
        // taking the base class path.
        if (stopped) {
            super.onFrame(magnifierTexture);
        } else {
            onDraw(magnifierTexture.getCanvas());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!initialized || canvas == null) return;
        if (stopped) {
            super.onDraw(canvas);
            return;
        }
        updateAndDraw(canvas);
    }

    @Override
    public void moveCursor(Vector3f_custom startPoint) {
        super.moveCursor(startPoint);
        // Rebuilt from scratch so localPoints keeps one entry per node, as adjustHeights and
        // onPointMoved expect.
        localPoints.clear();
        for (int i = 0; i < nodes.size(); ++i) {
            Vector3f_custom local = toOriginPoint(nodes.get(i));
            local = new Vector3f_custom(wall.inverseFrame.transformPoint(local.toArray()));
            localPoints.add(local);
        }

    }

    private void updateAndDraw(Canvas canvas) {
        // Only nodes 0 and 1 exist while placing, so they fill the diagonal corners 0 and 2.
        cornerPoints[0].set(nodes.get(0));
        cornerPoints[2].set(nodes.get(1));

        // The diagonal is rotated into the origin frame, and its dot products with the wall axes
        // split it into a Z part and an X part. For example, a diagonal of (0.8, 1.2) along (Z, X)
        // puts corner 1 at 0.8 along Z and corner 3 at 1.2 along X from corner 0.
        Vector3f_custom firstToSecond = cornerPoints[2].minusVector(cornerPoints[0]);
        firstToSecond = rotateByOrigin(firstToSecond);
        Vector3f_custom alongZ = axisZ.scaledCopy(firstToSecond.dot(axisZ));
        Vector3f_custom alongX = axisX.scaledCopy(firstToSecond.dot(axisX));
        Vector3f_custom third = rotateByInverse(alongZ).plusVector(cornerPoints[0]);
        Vector3f_custom fourth = rotateByInverse(alongX).plusVector(cornerPoints[0]);
        cornerPoints[1].set(third);
        cornerPoints[3].set(fourth);
        // Closing point, so the path and the segment labels wrap back to the start.
        cornerPoints[4].set(cornerPoints[0]);

        for (int i = 0; i < cornerPoints.length; ++i) {
            cornerHits[i] = WorldToScreen.projectToViewport(mvpMatrix, cornerPoints[i], screenWidth, screenHeight);
        }

        rulerPath = buildScreenPath(Arrays.asList(cornerPoints), Arrays.asList(cornerHits), screenWidth, screenHeight);
        drawOutline(canvas);
        drawSegments(canvas, Arrays.asList(cornerPoints), Arrays.asList(cornerHits));
    }

    public void adjustHeights(float startHeight) {
        // Corner 4 duplicates corner 0, so both are moved together with corner 1 to keep the start
        // side level. Corners 2 and 3 are left to adjustRightHeights.
        setPointHeight(nodes.get(0), startHeight);
        setPointHeight(nodes.get(4), startHeight);
        setPointHeight(nodes.get(1), startHeight);

        // Uses set, so localPoints must already hold one entry per node, as filled by setClosed or
        // moveCursor.
        for (int i = 0; i < nodes.size(); ++i) {
            Vector3f_custom local = toOriginPoint(nodes.get(i));
            localPoints.set(i, new Vector3f_custom(wall.inverseFrame.transformPoint(local.toArray())));
        }
    }

    public void adjustRightHeights(float endHeight) {
        setPointHeight(nodes.get(2), endHeight);
        setPointHeight(nodes.get(3), endHeight);

        for (int i = 0; i < nodes.size(); ++i) {
            Vector3f_custom local = toOriginPoint(nodes.get(i));
            localPoints.set(i, new Vector3f_custom(wall.inverseFrame.transformPoint(local.toArray())));
        }
    }

    @Override
    public void onPointMoved(int index, Vector3f_custom pos) {
        super.onPointMoved(index, pos);
        // The moved node is converted to wall-local space. The switch then copies its x or z to
        // the neighbouring corners so that every edge stays parallel to a wall axis. Indices 0 and
        // 4 are the same corner, so moving one overwrites the other fully.
        Vector3f_custom local = new Vector3f_custom(wall.inverseFrame.transformPoint(toOriginPoint(nodes.get(index)).toArray()));
        localPoints.get(index).set(local);
        switch (index) {
            case 0:
                localPoints.get(3).z = local.z;
                localPoints.get(1).x = local.x;
                localPoints.get(4).set(local);
                break;
            case 1:
                localPoints.get(2).z = local.z;
                localPoints.get(0).x = local.x;
                localPoints.get(4).x = local.x;
                break;
            case 2:
                localPoints.get(1).z = local.z;
                localPoints.get(3).x = local.x;
                break;
            case 3:
                localPoints.get(2).x = local.x;
                localPoints.get(0).z = local.z;
                localPoints.get(4).z = local.z;
                break;
            case 4:
                localPoints.get(3).z = local.z;
                localPoints.get(1).x = local.x;
                localPoints.get(0).set(local);
                break;
        }

        // Writes all corners back to world space from the corrected local values. Nodes other than
        // the one dragged can shift here.
        for (int i = 0; i < localPoints.size(); ++i) {
            nodes.set(i, pointFromLocalCoords(wall.frame.transformPoint(localPoints.get(i).toArray())));
        }

        if ((leftTouched || rightTouched) && listener != null) {
            listener.onValuesChanged(getFirstHeight(), getFourthHeight());
        }
    }

    @Override
    public void setClosed(boolean closed) {
        // The array clone is a new array holding the same vector objects as cornerPoints.
        // Arrays.asList wraps it as a fixed-size list, so later code can set entries but cannot
        // add or remove them.
        nodes = Arrays.asList(cornerPoints.clone());
        screenNodes = Arrays.asList(cornerHits.clone());

        // Reordering makes index 0 the corner nearest the wall origin, which the local-coordinate
        // switch in onPointMoved and the height setters rely on.
        nodes = orderCorners(nodes);

        Pose poseInverse = wall.inverseFrame;
        localPoints.clear();
        for (int i = 0; i < nodes.size(); ++i) {
            Vector3f_custom local = toOriginPoint(nodes.get(i));
            localPoints.add(new Vector3f_custom(poseInverse.transformPoint(local.toArray())));
        }

        // From here the ruler edits the four distinct corners instead of placing two.
        setMaxNodes(4);
        setClosedQuiet(true);
        setDrawFill(true);
        state = RulerOverlay.State.END;

        updateArea();

        if (AppSettings.debugLogging)
            Log.e("TEST", "Gauss area = " + area);
        // The polygon area is signed by winding order, so it is made positive here. A value of
        // -2.5 becomes 2.5.
        area = area > 0 ? area : -1 * area;

    }

    @Override
    public boolean placeNodeAt(Pose pose) {
        boolean finished = super.placeNodeAt(pose);
        // The base class reports finished once the last of the two nodes is placed, and only then
        // is the rectangle built.
        if (finished) {
            setClosed(true);
        }
        return finished;
    }
    //endregion

    //region callbacks
    private EventCallback transformCallback = new EventCallback() {

        @Override
        public void event() {
            // Keeps the rectangle fixed relative to the wall: when the wall frame moves, world
            // positions are recomputed from unchanged local coordinates.
            for (int i = 0; i < localPoints.size(); ++i) {
                nodes.set(i, pointFromLocalCoords(wall.frame.transformPoint(localPoints.get(i).toArray())));
            }
        }
    };
    //endregion

    //region getters
    @Override
    public Pose getCurrentPose() {
        return wall.frame;
    }

    public CustomHitResult hitTest(Vector2f_custom screenPos, boolean allowHidden) {
        // Hits are taken against the wall plane itself. The returned result carries the wall as
        // its trackable.
        Pose hitPose = getPoseAtPointChecked(wall, screenPos, allowHidden);
        return new CustomHitResult(hitPose, null, wall, true);
    }

    public CustomHitResult createHitResult() {
        Pose hitPose = getPoseAtPoint(wall, RulerOverlay.screenCenter);
        return new CustomHitResult(hitPose, null, wall, true);
    }

    public CustomHitResult hitTestHeights(float firstHeight, float fourthHeight) {
        Pose hitPose = getPoseAtPoint(wall, RulerOverlay.screenCenter);
        // A null pose from the center hit is passed on unsnapped.
        if (hitPose != null)
            hitPose = snapPose(wall, hitPose, firstHeight, fourthHeight);
        return new CustomHitResult(hitPose, null, wall, true);
    }

    public boolean isRightTouched() {
        return rightTouched;
    }

    public boolean isLeftTouched() {
        return leftTouched;
    }

    public float getFourthHeight() {
        // Reads the live cornerPoints while placing and the edited nodes once stopped. The y value
        // is in the origin frame.
        List<Vector3f_custom> pointsList = stopped ? nodes : Arrays.asList(cornerPoints);
        return toOriginPoint(pointsList.get(3)).y;
    }

    public float getFirstHeight() {
        List<Vector3f_custom> pointsList = stopped ? nodes : Arrays.asList(cornerPoints);
        return toOriginPoint(pointsList.get(0)).y;
    }

    public boolean isFirstAtHeight(float height) {
        List<Vector3f_custom> pointsList = stopped ? nodes : Arrays.asList(cornerPoints);
        // The tolerance is 0.03 in the same units as the origin-frame y, the same threshold
        // snapPose uses.
        return Math.abs(toOriginPoint(pointsList.get(0)).y - height) < 0.03f;
    }

    public boolean isFourthAtHeight(float height) {
        List<Vector3f_custom> pointsList = stopped ? nodes : Arrays.asList(cornerPoints);
        return Math.abs(toOriginPoint(pointsList.get(3)).y - height) < 0.03f;
    }
    //endregion

    //region setters
    public void setLeftTouched(boolean leftTouched) {
        this.leftTouched = leftTouched;
    }

    public void setRightTouched(boolean rightTouched) {
        this.rightTouched = rightTouched;
    }
    //endregion

    //region helpers
    @Override
    public void drawOutline(Canvas canvas) {
        if (null == canvas)
            return;
        // scale to bitmap space.
        Vector2f_custom scale = new Vector2f_custom((float) canvas.getWidth() / screenWidth,
                (float) canvas.getHeight() / screenHeight);
        canvas.save();
        canvas.scale(scale.x, scale.y);

        try {
            // Once stopped, the base class path is drawn. Before that, the rulerPath built in
            // updateAndDraw is drawn. Any drawing exception is printed and the canvas is still
            // restored.
            canvas.drawPath(stopped ? path : rulerPath, windowFillPaint);
            canvas.drawPath(stopped ? path : rulerPath, thickStrokePaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();
    }

    private Pose snapPose(RoomRuler.Wall wall, Pose pose, float firstHeight, float fourthHeight) {
        Vector3f_custom posTranslation = new Vector3f_custom(pose.getTranslation());
        // First height wins: y snaps to firstHeight when within 0.03, and only otherwise to
        // fourthHeight. The rotation is replaced by the wall frame's.
        if (Math.abs(posTranslation.y - firstHeight) < 0.03f)
            posTranslation.y = firstHeight;
        else if (Math.abs(posTranslation.y - fourthHeight) < 0.03f)
            posTranslation.y = fourthHeight;

        return new Pose(posTranslation.toArray(), wall.frame.getRotationQuaternion());
    }

    private void setPointHeight(Vector3f_custom toMove, float height) {
        // Changes only the origin-frame y, then converts back, so the horizontal position of the
        // point is kept.
        Vector3f_custom local = toOriginPoint(toMove);
        local.y = height;
        toMove.set(toLocalPoint(local));
    }
    //endregion

    //region utils
    @Override
    public void updateArea() {
        // The nodes are projected into the wall frame's XZ plane before the polygon area is taken.
        // The result can be negative depending on winding.
        area = PolygonMath.polygonArea(projectToPoseXZ(nodes, wall.frame));
    }

    // Rebuilds the rectangle along the wall axes, starting from the corner closest to the wall origin.
    private List<Vector3f_custom> orderCorners(List<Vector3f_custom> corners) {
        // Both side lengths are measured before the in-place conversion below, which mutates the
        // passed vectors.
        float ab = corners.get(0).distanceTo(corners.get(1));
        float ac = corners.get(0).distanceTo(corners.get(3));
        for (Vector3f_custom corner : corners) {
            fromOriginInPlace(corner);
        }
        Collections.sort(corners, new Comparator<Vector3f_custom>() {
            public int compareDistance(Vector3f_custom v1, Vector3f_custom v2) {
                // The sort key is the distance to the wall frame translation. Ties keep their
                // order because the list sort is stable.
                float distance1 = v1.distanceToPoint(wall.frame.getTranslation());
                float distance2 = v2.distanceToPoint(wall.frame.getTranslation());
                float diff = distance1 - distance2;
                if (diff < 0) return -1;
                else if (diff == 0) return 0;
                else return 1;
            }

            @Override
            public int compare(Vector3f_custom lhs, Vector3f_custom rhs) {
                return compareDistance(lhs, rhs);
            }
        });
        // The corner nearest the wall origin becomes the start. The rest are rebuilt by stepping
        // along the wall Z axis by ab and the X axis by ac. The fifth entry closes the loop.
        Vector3f_custom[] ordered = new Vector3f_custom[]{
            new Vector3f_custom(corners.get(0)),
            new Vector3f_custom(corners.get(0).plusVector(new Vector3f_custom(wall.frame.getZAxis()).scaledCopy(ab))),
            new Vector3f_custom(corners.get(0).plusVector(new Vector3f_custom(wall.frame.getZAxis()).scaledCopy(ab).plusVector(new Vector3f_custom(wall.frame.getXAxis()).scaledCopy(ac)))),
            new Vector3f_custom(corners.get(0).plusVector(new Vector3f_custom(wall.frame.getXAxis()).scaledCopy(ac))),
            new Vector3f_custom(corners.get(0))
        };
        // Converted back from the origin frame so that the returned points match the frame the
        // input used.
        for (Vector3f_custom corner : ordered) {
            toLocalInPlace(corner);
        }
        return Arrays.asList(ordered);
    }

    public float getAbsArea() {
        return Math.abs(area);
    }
    //endregion

    @Override
    public Contour2D getContour() {
        if (!initialized) return null;
        List<Vector3f_custom> pointsList;
        // While placing, the corners are ordered on the fly. Because the conversions there work in
        // place, this also rewrites the vectors held in cornerPoints.
        if (stopped) pointsList = nodes;
        else pointsList = orderCorners(Arrays.asList(cornerPoints));

        List<Vector3f_custom> selectedCorners = new ArrayList<>();
        // Bounds and the 2D vertices come from corners 0 and 1 only, the edge along the wall Z
        // axis.
        selectedCorners.add(pointsList.get(0));
        selectedCorners.add(pointsList.get(1));
        List<Vector2f_custom> vertices2D = projectToXZ(selectedCorners);
        float[] bounds = getBounds(vertices2D);

        List<Float> distances = new ArrayList<>();
        float sideA = pointsList.get(0).distanceTo(pointsList.get(1));
        float sideB = pointsList.get(0).distanceTo(pointsList.get(3));
        distances.add(sideA);
        distances.add(wall.depthAlong(toOriginPoint(pointsList.get(0))));
        distances.add(wall.distanceFromBack(toOriginPoint(pointsList.get(1))));
        // The entry at index 3 is the rectangle area as the product of the two side lengths. The
        // entry at index 4 is the offset divided by the current unit scale.
        distances.add(Math.abs(sideA * sideB));
        distances.add(getOffset() / getCurrentUnitScale());
        distances.add(sideB);
        // Corner 0 in wall-local space. Its x becomes the last entry, at index 6, which
        // getSillHeight reads.
        Vector3f_custom startLocal = new Vector3f_custom(wall.frame.inverse().transformPoint(toOriginPoint(pointsList.get(0)).toArray()));
        distances.add(startLocal.x);

        return new Contour2D(
                mode,
                unit,
                distances,
                bounds,
                vertices2D,
                wall.index,
                closed,
                stopped);
    }

}
