/*
 * Builds an AR room measurement from a floor polygon, walls raised from its edges, a room height,
 * and doors and windows placed on those walls. A DrawMode picks which part receives cursor moves,
 * node placements, hit tests and deletions. getHitResult either selects a wall or floor spot or
 * tracks the part being edited, depending on the ruler state. Walls are rebuilt from consecutive
 * floor nodes and recomputed on floor node changes, height changes and refresh. Once the first
 * window is stopped, its start and end heights form a band drawn across walls and matched by later
 * windows. allObjects keeps creation order for undo, and onFrame draws every part plus a summary
 * box of perimeter, area, volume and height.
 */
package com.alreno.arplanlite.realtime.ForRuler.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.ar.core.CustomHitResult;
import com.google.ar.core.CustomPlaneTestHit;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.alreno.arplanlite.ARBaseActivity;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.realtime.MagnifierTexture;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Segment;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.Dialogs;
import com.alreno.arplanlite.util.Easing;
import com.alreno.arplanlite.util.GeometryUtils;
import com.alreno.arplanlite.util.Intersections;
import com.alreno.arplanlite.util.ListStack;
import com.alreno.arplanlite.util.ScreenRayCaster;
import com.alreno.arplanlite.util.TextMeasure;
import com.alreno.arplanlite.util.Vibrations;
import com.alreno.arplanlite.util.WorldToScreen;
import com.alreno.arplanlite.callbacks.EventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Vector2f;

/**
 * Many methods here dereference floor without a null check, so setMode(FLOOR) followed by
 * attachSession must create the floor before walls, height, doors or windows are used.
 */
public class RoomRuler extends RulerOverlay {
    /**
     * Static, so it is shared by every RoomRuler; it draws the dashed window band across walls,
     * and updateLinePaint sets its width and dashes.
     */
    private static Paint linePaint = new Paint();
    private static float lineStrokeWidth = 3.0f;

    //3D stuff
    ListStack<Wall> walls = new ListStack<>();
    /**
     * Wall i spans floor nodes i and i + 1. The floor is created in attachSession and set to null
     * when it is deleted.
     */
    PolygonRuler floor;
    //3D Listeners
    EventCallback onHeightRemoved;
    /**
     * The removal callbacks are fired by deleteSelected and confirmDeleteLast just before or as
     * the matching part leaves its list.
     */
    EventCallback onFloorRemoved;
    EventCallback onDoorRemoved;
    EventCallback onWindowRemoved;
    /**
     * Fired by onReset before drawMode returns to NONE.
     */
    EventCallback onModeReset;

    /**
     * Null until a height is started or set; hasHeightMeasure gates volume, wall area, wall
     * drawing and the summary box on it.
     */
    private HeightMeasure heightMeasure;
    /**
     * The newest door is the one being edited: moveCursor, placeNodeAt, hitDoorLast and
     * deleteSelected all use the last element in DOOR mode.
     */
    private ListStack<RectangleRuler> doors = new ListStack<>();
    /**
     * Element 0 is the reference window: once it is stopped, its first and fourth heights become
     * the band that walls draw and later windows align to.
     */
    private ListStack<AreaRuler> windows = new ListStack<>();

    /**
     * Holds the floor, height measures, doors and windows in creation order; confirmDeleteLast
     * pops its top, while deleteSelected and setRoomHeight remove specific entries.
     */
    private ListStack<Object> allObjects = new ListStack<>();
    /**
     * Relays the first window's height changes, h1 for the left side and h2 for the right, to
     * every window flagged as touching that side. It is registered through the static
     * AreaRuler.setListener in the constructor.
     */
    private AreaRuler.AreaListener sizeListener = new AreaRuler.AreaListener() {
        @Override
        public void onValuesChanged(float h1, float h2) {
            for (AreaRuler area : windows) {
                // A window can carry both flags, in which case both of its sides follow the
                // reference window.
                if (area.isLeftTouched()) {
                    area.adjustHeights(h1);
                }
                if (area.isRightTouched()) {
                    area.adjustRightHeights(h2);
                }
            }
        }
    };

    /**
     * Any floor node change recomputes every wall, not only the two touching the moved node, so
     * cached frames, corners and band edges stay in step.
     */
    private PointListener floorListener = new PointListener() {
        @Override
        public void onPointChanged(Vector3f_custom point, int index) {
            for (Wall wall : walls) {
                wall.recompute();
            }
        }
    };

    /**
     * Selects which part receives moveCursor, placeNodeAt, getHitResult and deleteSelected; NONE
     * ignores these and is the only mode in which the summary box appears.
     */
    public static enum DrawMode {
        FLOOR,
        HEIGHT,
        DOOR,
        WINDOW,
        NONE
    }


    static {
        // Starts as a solid white antialiased stroke; updateLinePaint later adds the width and the
        // dash pattern.
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Starts in DrawMode.NONE, so no floor exists yet. The caller must call setMode(FLOOR) before
     * attachSession for the floor to be built.
     */
    public RoomRuler(Activity activity, int id) {
        super(activity, id);
        mode = RulerOverlay.Mode.ROOM;
        drawMode = DrawMode.NONE;
        stopped = false;
        AreaRuler.setListener(sizeListener);
    }

    /**
     * Scales a 3 px stroke and 12.5 px dashes and gaps by width over the stored screen width. A
     * width equal to the screen width keeps 3 and 12.5.
     */
    public static void updateLinePaint(int width, int height) {
        float scale = width / AppData.screenSize.x;
        lineStrokeWidth = 3.0f * scale;
        linePaint.setStrokeWidth(lineStrokeWidth);
        float dash = scale * 12.5f;
        linePaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0f));
    }


    /**
     * One vertical wall over a floor edge, with a pose frame whose z axis runs along the edge and
     * whose x axis the code treats as height (see isOutside and center). recompute derives the
     * corners, frame, length and band edges. It must run again after the floor, the height or the
     * reference window changes.
     */
    public class Wall {
        /**
         * Each of these is called at the end of every recompute.
         */
        public List<EventCallback> listeners = new ArrayList<>();
        public int index;
        public float height = 0;
        public float width; // x-size
        public float depth; // z-size
        /**
         * Sits at the edge start in origin space; inverseFrame maps world points into it, where z
         * is the distance along the wall from its start.
         */
        public Pose frame;
        public Pose inverseFrame;
        /**
         * Five points that close the outline: bottomStart, bottomEnd, topEnd, topStart,
         * bottomStart. Index 3, the top start, feeds the height ring, the corner markers and the
         * auxiliary points.
         */
        public List<Vector3f_custom> corners = new ArrayList<>(4);
        public Vector3f_custom start, end;
        public Vector3f_custom center;
        public Vector2f_custom halfSize;
        /**
         * Frame-space (x, z) of each corner, refilled on every recompute.
         */
        private List<Vector2f_custom> corners2D = new ArrayList<>(4);
        /**
         * Projections of corners, refreshed by updateScreenCorners from onUpdate.
         */
        private List<WorldToScreen.ProjectedPoint> screenCorners = new ArrayList<>(4);
        /**
         * Two-point horizontal lines at the reference window's start and end heights; recompute
         * fills them only while the first window is locked.
         */
        private List<Vector3f_custom> upperEdge = new ArrayList<>(2);
        private List<Vector3f_custom> lowerEdge = new ArrayList<>(2);
        private Paint fillPaint;
        private Paint strokePaint;
        private boolean selected;
        /**
         * Optional drawer run after the outline, outside the canvas scaling.
         */
        public RulerOverlay.Drawer labelStyle;

        /**
         * A negative index means the last edge: with 5 floor nodes it becomes 3, spanning nodes 3
         * and 4. The floor must already hold index + 2 nodes, because recompute reads both ends
         * right here.
         */
        public Wall(int index) {
            this.index = index < 0 ? floor.nodes.size() - 2 : index;

            // init start-end and corners list
            upperEdge.add(new Vector3f_custom());
            // Both edge lists need two slots, because recompute replaces them with set(0) and
            // set(1) instead of adding.
            upperEdge.add(new Vector3f_custom());

            lowerEdge.add(new Vector3f_custom());
            lowerEdge.add(new Vector3f_custom());


            fillPaint = new Paint();
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAlpha(60);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(6f);

            // Called last, after the paints exist, so corners and frame are valid as soon as the
            // wall is constructed.
            recompute();
        }
        /**
         * True when any window's visibility is ON; drawWall then shows the band even outside
         * WINDOW mode.
         */
        private boolean hasWindowOn(){
            for (AreaRuler window:windows){
                if (window.visibility == Visibility.ON)
                    return true;
            }
            return false;
        }
        public void updateScreenCorners() {
            screenCorners.clear();
            for (int i = 0; i < corners.size(); ++i) {
                screenCorners.add(projectToScreenResult(corners.get(i)));
            }
        }

        /**
         * Paths are built in screen coordinates, so the canvas is scaled by canvas size over
         * screen size; a 540 px canvas on a 1080 px screen halves x. The outline and the band sit
         * in separate try blocks, so a failure in one still draws the other.
         */
        public void drawWall(Canvas canvas) {
            if (canvas==null) return;

            Vector2f_custom canvasScale = new Vector2f_custom((float) canvas.getWidth() / screenWidth,
                    (float) canvas.getHeight() / screenHeight);
            canvas.save();
            canvas.scale(canvasScale.x, canvasScale.y);
            // ---- Actual Drawing ---

            try {
                Path wallPath = buildPath(corners);
                // The translucent fill marks the selected wall only in FLOOR, DOOR and WINDOW
                // modes; HEIGHT and NONE show just the outline.
                boolean isActiveMode = (getMode() == DrawMode.HEIGHT || getMode() == DrawMode.NONE);

                if (selected && !isActiveMode)
                    canvas.drawPath(wallPath, fillPaint);
                canvas.drawPath(wallPath, strokePaint);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Requires a locked first window, because upperEdge and lowerEdge hold real points
                // only after recompute ran in that state.
                if (isFirstWindowLocked() && (getMode() == DrawMode.WINDOW || hasWindowOn())) {
                    Path windowTopPath = buildPath(upperEdge);
                    Path windowBottomPath = buildPath(lowerEdge);
                    canvas.drawPath(windowTopPath, linePaint);
                    canvas.drawPath(windowBottomPath, linePaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // ---- end Actual Drawing ---
            canvas.restore();

            // Drawn after restore, so the label drawer works in canvas pixels rather than screen
            // units.
            if (labelStyle != null) {
                labelStyle.draw(canvas);
            }
        }

        public void addListener(EventCallback callback) {
            listeners.add(callback);
        }


        public void setLabelStyle(RulerOverlay.Drawer style) {
            labelStyle = style;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Uses a 0.00001 margin, so a point lying exactly on an edge counts as outside. Frame z is
         * checked against the wall length and frame x against the wall height.
         */
        public boolean isOutside(Vector3f_custom point3D) {
            float[] frameSpacePoint = inverseFrame.transformPoint(point3D.toArray());
            return (frameSpacePoint[2] < 0.00001f || frameSpacePoint[2] > depth - 0.00001f ||
                    frameSpacePoint[0] < 0.00001f || frameSpacePoint[0] > height - 0.00001f);
        }

        /**
         * Frame-space z: negative before the wall start, larger than depth past its end.
         */
        public float depthAlong(Vector3f_custom p) {
            float[] frameSpacePoint = inverseFrame.transformPoint(p.toArray());
            return frameSpacePoint[2];
        }

        /**
         * Gives how far from the wall's middle, along its length, a label of length labelDepth
         * should sit to follow where the screen center ray meets the wall, keeping 0.1 clear of
         * each end. With depth 4 and labelDepth 1, free1 is 0.6 and free2 is 3.4. A hit at z 2.5
         * then returns 0.5, and a hit at 0.3 returns -1.4. A label longer than half the wall
         * returns 0.
         */
        public float labelOffset(float labelDepth) {
            if (labelDepth > depth * .5f) {
                return 0f;
            }
            Pose poseOnCornerRay = getPoseAtCenterChecked(this, true);
            if (poseOnCornerRay == null) {
                return 0f;
            }
            labelDepth *= .5f;
            float free1 = labelDepth + .1f;
            float free2 = depth - labelDepth - .1f;
            float offset1 = free1 - depth * .5f;
            float offset2 = free2 - depth * .5f;
            float[] frameSpacePoint = inverseFrame.transformPoint(poseOnCornerRay.getTranslation());
            if (frameSpacePoint[2] > 0 && frameSpacePoint[2] < depth) {
                if (free1 < frameSpacePoint[2] && frameSpacePoint[2] < free2) {
                    // Actual area
                    return frameSpacePoint[2] - depth * .5f;
                } else if (frameSpacePoint[2] <= free1) {
                    return offset1;
                } else if (frameSpacePoint[2] >= free2) {
                    return offset2;
                }
            } else {
                // When the center ray misses the span, the bottom corner rays look for the visible
                // part. A left hit at z centers the label between z and the far end; a right hit
                // centers it between the start and z.
                Pose leftRay = getPoseOnRay(this, bottomLeftRay, true);
                Pose rightRay = getPoseOnRay(this, bottomRightRay, true);

                if (leftRay != null) {
                    float[] leftFrameSpaceRay = inverseFrame.transformPoint(leftRay.getTranslation());
                    if (leftFrameSpaceRay[2] > 0 && leftFrameSpaceRay[2] < depth) {
                        // Works out to half the hit depth. With depth 4 and a hit at 1, the
                        // midpoint of 1 to 4 is 2.5, which lies 0.5 past the middle.
                        float leftOffset = ((leftFrameSpaceRay[2] + depth) * .5f) - depth * .5f;
                        return minValue(leftOffset, offset2);
                    }
                }

                if (rightRay != null) {
                    float[] rightFrameSpaceRay = inverseFrame.transformPoint(rightRay.getTranslation());
                    if (rightFrameSpaceRay[2] > 0 && rightFrameSpaceRay[2] < depth) {
                        // With depth 4 and a hit at 3, the midpoint of 0 to 3 is 1.5, which lies
                        // 0.5 before the middle, giving -0.5.
                        float rightOffset = ((rightFrameSpaceRay[2]) * .5f) - depth * .5f;
                        return maxValue(rightOffset, offset1);
                    }
                }
            }
            return 0f;
        }


        /**
         * Reads its edge from the floor nodes on every call, so moved nodes are picked up without
         * rebuilding the Wall object.
         */
        public void recompute() {
            this.start = floor.getNodesUnchecked().get(index);
            this.end = floor.getNodesUnchecked().get(index + 1);

            // The top corners rise from the edge's y = 0 level, while the bottom corners keep the
            // nodes' own y. Height is therefore measured from the local floor level, not from each
            // node.
            Vector3f_custom flatStart = new Vector3f_custom(start.x, 0f, start.z);
            Vector3f_custom flatEnd = new Vector3f_custom(end.x, 0f, end.z);

            // explicitly generate corners
            Vector3f_custom flatStartWorld = toOriginPoint(flatStart);
            Vector3f_custom topEnd = toOriginPoint(flatEnd).addVector(worldUp.scaledCopy(height));
            Vector3f_custom topStart = flatStartWorld.addVector(worldUp.scaledCopy(height));

            Vector3f_custom bottomStart = toOriginPoint(start);
            Vector3f_custom bottomEnd = toOriginPoint(end);

            // The first corner is repeated at the end so the list itself closes the outline.
            corners = Arrays.asList(bottomStart, bottomEnd, topEnd, topStart, bottomStart);

            // Builds the frame axes. z follows the edge with its vertical part removed, and
            // crossing z with up gives a horizontal axis across the wall. lookRotation receives -z
            // as forward and that horizontal axis as up.
            Vector3f_custom originStart = floor.toOriginPoint(start);
            Vector3f_custom dir = floor.toOriginPoint(end).minusVector(originStart);
            Vector3f_custom zAxis = dir.normalizedCopy();
            zAxis.y = 0;
            zAxis.normalize();
            Vector3f_custom up = new Vector3f_custom(0, 1, 0);
            Vector3f_custom xAxis = new Vector3f_custom();
            xAxis.cross(zAxis, up);

            Quaternion rotationQuaternion = Quaternion.lookRotation(
                    new Vector3(-zAxis.x, -zAxis.y, -zAxis.z),
                    new Vector3(xAxis.x, xAxis.y, xAxis.z)
            );
            float[] qd = new float[]{rotationQuaternion.x, rotationQuaternion.y, rotationQuaternion.z, rotationQuaternion.w};
            frame = new Pose(originStart.toArray(), qd);

            frame.getXAxis();
            frame.getYAxis();
            frame.getZAxis();

            inverseFrame = frame.inverse();

            // cache the 2d corners
            corners2D.clear();
            for (Vector3f_custom corner3D : corners) {
                Vector3f_custom frameSpacePoint = new Vector3f_custom(inverseFrame.transformPoint(corner3D.toArray()));
                corners2D.add(new Vector2f_custom(frameSpacePoint.x, frameSpacePoint.z));
            }
            // cache the bounds
            Vector3f_custom measuredBounds = new Vector3f_custom(inverseFrame.rotateVector(dir.toArray()));
            // Rotating the edge vector into frame space gives its extent per axis. depth is the
            // wall length along z; nodes 3 apart on a level floor give depth 3.
            width = measuredBounds.x;
            depth = measuredBounds.z;

            // Middle of the wall face: the frame origin plus half the length along frame z and
            // half the height along frame x. halfSize stores (height/2, depth/2) in that x, z
            // order.
            center = (new Vector3f_custom(frame.getTranslation()))
                    .addVector(new Vector3f_custom(frame.getZAxis()).scaledCopy(0.5f * depth))
                    .addVector(new Vector3f_custom(frame.getXAxis()).scaledCopy(0.5f * height));
            halfSize = new Vector2f_custom(0.5f * height, 0.5f * depth);

            // The band heights are written straight into world y, with x and z taken from the
            // bottom corners. A start height of 0.9 puts upperEdge at y 0.9 at both wall ends.
            if (isFirstWindowLocked()) {
                float firstBorder = getWindowStartHeight();
                float secondBorder = getWindowEndHeight();
                // set window edges top & bottom
                upperEdge.set(0, new Vector3f_custom(bottomStart.x, firstBorder, bottomStart.z));
                upperEdge.set(1, new Vector3f_custom(bottomEnd.x, firstBorder, bottomEnd.z));

                lowerEdge.set(0, new Vector3f_custom(bottomStart.x, secondBorder, bottomStart.z));
                lowerEdge.set(1, new Vector3f_custom(bottomEnd.x, secondBorder, bottomEnd.z));
            }

            // notify all observers
            for (EventCallback listener : listeners) {
                // Runs after every cache is updated, so listeners read the new corners and frame.
                listener.event();
            }
        }

        /**
         * Remaining distance to the wall's end: depth 4 and a point at z 1 give 3.
         */
        public float distanceFromBack(Vector3f_custom p) {
            float[] frameSpacePoint = inverseFrame.transformPoint(p.toArray());
            return depth - frameSpacePoint[2];
        }

        /**
         * Every height change rebuilds the corners, frame and center through recompute.
         */
        public void setHeight(float height) {
            this.height = height;
            recompute();
        }
    }


    /**
     * Pairs a candidate pose with the wall it lies on, so hitWindow can sort by camera distance
     * and still know which wall won.
     */
    public class HitCandidate {
        public Pose pose;
        public Wall wall;

        public HitCandidate(Pose pose, Wall wall) {
            this.pose = pose;
            this.wall = wall;
        }
    }

    /**
     * Holds the room height as the distance from basePoint to heightPoint, both in local space,
     * and draws the "H =" label on the ring of wall top corners. Once measuring ends, the label's
     * screen position animates from the center toward the upper right.
     */
    public class HeightMeasure {
        /**
         * Normalized screen position, 0 to 1 on each axis, of the ray used to place the label.
         */
        private Vector2f_custom anchor;

        private final Vector2f_custom targetAnchor = new Vector2f_custom(0.75f, 0.25f);
        private final Vector2f_custom startAnchor = new Vector2f_custom(0.5f, 0.5f);
        private long startTime;
        /**
         * Set by hitHeight from the floor point and the camera heading.
         */
        public Pose pose;
        public Vector3f_custom heightPoint = new Vector3f_custom();
        public Vector3f_custom basePoint = new Vector3f_custom();
        float height;

        /**
         * While reset is true, the anchor stays at the center and the timer restarts on every
         * call. After that, Easing.easeOut blends it toward (0.75, 0.25) over one second and then
         * holds it there.
         */
        private SegmentHit hitAnimated(List<Vector3f_custom> wallPoints, boolean reset) {
            if (reset) {
                anchor = startAnchor;
                startTime = System.currentTimeMillis();
            } else {
                float duration = (System.currentTimeMillis() - startTime) / 1000f;
                if (duration >= 1.0f) {
                    anchor = targetAnchor;
                } else {
                    float lerpPoint = Easing.easeOut(duration);
                    anchor = Vector2f_custom.ratio_point(startAnchor, targetAnchor, lerpPoint);
                }
            }

            // Converts the anchor to pixels and finds where that ray crosses the top ring; (0.75,
            // 0.25) on a 1080 by 1920 screen gives 810, 480. Mode 2 is passed straight to
            // nearestPlaneCrossing.
            Segment ray = screenRayAt(anchor.x * screenWidth, anchor.y * screenHeight);
            return nearestPlaneCrossing(wallPoints, ray, 2);
        }

        /**
         * Clears the enclosing ruler's stopped flag; HeightMeasure has no flag of its own, and
         * activate sets that same flag back to true.
         */
        public HeightMeasure() {
            stopped = false;
        }

        /**
         * Takes each wall's top-start corner plus the first one again, giving a closed ring. With
         * 4 walls the list has 5 points, and crossing index i means the segment from i to i + 1.
         * With no walls, get(0) throws, which drawHeight's catch absorbs.
         */
        private List<Vector3f_custom> collectWallPoints() {
            List<Vector3f_custom> wallPoints = new ArrayList<>();
            for (Wall wall : walls) {
                wallPoints.add(wall.corners.get(3));
            }
            wallPoints.add(wallPoints.get(0));
            return wallPoints;
        }

        /**
         * Raises the base by height along worldUp in origin space and hands that point to
         * updatePoint. The stored height is therefore what updatePoint measures, not the argument
         * itself.
         */
        public void setHeight(float height) {
            this.height = height;
            Vector3f_custom thisLevel = toOriginPoint(basePoint).addVector(worldUp.scaledCopy(height));
            updatePoint(thisLevel);
        }

        public void drawHeight(Canvas canvas) {
            if (canvas==null) return;

            Vector2f_custom canvasScale = new Vector2f_custom((float) canvas.getWidth() / screenWidth,
                    (float) canvas.getHeight() / screenHeight);
            canvas.save();
            canvas.scale(canvasScale.x, canvasScale.y);
            // ---- Actual Drawing ---
            try {
                List<Vector3f_custom> wallPoints = collectWallPoints();

                // reset is true only while the height itself is being measured, so the label stays
                // at screen center until that step ends and then starts animating.
                SegmentHit target = hitAnimated(wallPoints, state == State.PROCESS && drawMode == DrawMode.HEIGHT);
                Vector3f_custom p1 = wallPoints.get(target.index);
                Vector3f_custom p2 = wallPoints.get(target.index + 1);
                // t interpolates within the crossed ring segment; t = 0.5 lands midway between the
                // two top corners.
                Vector3f_custom evaluatedPoint = Vector3f_custom.interpolate(p1, p2, target.hit.t);
                WorldToScreen.ProjectedPoint projectedPoint = projectToScreenResult(evaluatedPoint);

                if (projectedPoint.visible) {
                    String text = "H = " + formatCurrentValue(height * getCurrentUnitScale()) + getCurrentUnitSuffix();
                    TextMeasure.measureTextBounds(text, textPaint, textBounds);
                    drawArrowLabel(canvas, projectedPoint.point.x, projectedPoint.point.y, text, ArrowDirection.UP);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // ---- end Actual Drawing ---
            canvas.restore();
        }

        /**
         * Measures the full 3D distance from basePoint, not only the vertical part. A base at (0,
         * 0, 0) and a point at (0.3, 2, 0.4) give about 2.06.
         */
        public void updatePoint(Vector3f_custom point) {
            Vector3f_custom local = toLocalPoint(point);
            float newHeight;
            // a point below the base collapses the height to zero
            if (local.y < basePoint.y) {
                Vector3f_custom minimalOffset = worldUp.scaledCopy(0.001f);
                heightPoint.set(basePoint.addVector(rotateByInverse(minimalOffset)));
                newHeight = 0f;
            } else {
                heightPoint.set(local);
                newHeight = heightPoint.minusVector(basePoint).length();
            }
            height = newHeight;
        }

        /**
         * Finds the floor point under the screen center, stores it as basePoint, and builds a pose
         * there that faces the camera's heading and is turned 90 degrees about x. Returns null
         * when the center ray misses the floor or no plane pose is found.
         */
        public CustomHitResult hitHeight() {
            Vector3f_custom floorPoint = findFloorPoint(true, 1);

            if (floorPoint == null) {
                return null;
            }

            basePoint = toLocalPoint(floorPoint);

            // 4 steps to create a good floor pose

            // step 1: align with camera about up vector
            Segment ray = ScreenRayCaster.unprojectRay(
                    new Vector2f_custom(screenWidth * .5f, screenHeight * .5f),
                    new Vector2f(screenWidth, screenHeight),
                    viewProjectionMatrix
            );
            float[] rayDirection = new float[]{ray.direction.x, ray.direction.y, ray.direction.z};
            float[] localRay = new float[3];
            Pose currentPose = planeSelection.getSelectedPose();
            currentPose.inverse().rotateVector(rayDirection, 0, localRay, 0);
            Vector3f_custom pointingDirection = new Vector3f_custom(localRay);
            pointingDirection.y = 0;
            pointingDirection.normalize();
            pointingDirection.scale(-1f);
            // atan2 gives the heading about y. It is halved because a rotation by theta about y is
            // the quaternion (0, sin(theta/2), 0, cos(theta/2)); a 90 degree heading uses sin and
            // cos of 45 degrees.
            float angle = (float) Math.atan2(pointingDirection.x, pointingDirection.z) / 2.0f;
            Pose headingRotation = Pose.makeRotation(0f, (float) Math.sin(angle), 0f, (float) Math.cos(angle));

            // step 2: tilt down 90 degrees
            Pose fixRotation = Pose.makeRotation(0.70710677f, 0f, 0f, 0.70710677f);

            // step 3: compose heading and tilt with the camera rotation
            currentPose = currentPose.compose(headingRotation).compose(fixRotation);

            // step 4: initialize our pose full with the found rotation and the initial location
            float[] rotationQuaternion = new float[4];
            currentPose.getRotationQuaternion(rotationQuaternion, 0);

            this.pose = new Pose(toOriginPoint(basePoint).toArray(), rotationQuaternion);
            Pose planePose = getCenterPoseOnPlane(pose);
            if (planePose == null) {
                return null;
            }

            // Keeps the floor point's x and z but takes y and rotation from the plane pose, so the
            // cursor sits on the plane.
            Pose hitPose = new Pose(new float[]{floorPoint.x, planePose.ty(), floorPoint.z}, planePose.getRotationQuaternion());
            return new CustomHitResult(hitPose, null, null, true);
        }

        public float getHeight() {
            return height;
        }


        /**
         * Always reports success, which placeNodeAt passes back in HEIGHT mode.
         */
        public boolean activate() {
            stopped = true;
            return true;
        }
    }


    /**
     * The new measure goes on top of the undo stack so confirmDeleteLast can remove it.
     */
    public void startHeightMeasure(Pose pose) {
        heightMeasure = new HeightMeasure();

        allObjects.add(heightMeasure);
    }

    /**
     * Drops any old measure from the undo stack and pushes a new one on top. It also rebuilds the
     * walls from the current floor nodes and raises each wall to the new height. basePoint keeps
     * its default zero vector, so the level is taken from the local origin.
     */
    public void setRoomHeight(float height) {
        if (heightMeasure != null) {
            allObjects.remove(heightMeasure);
        }
        rebuildWalls();
        heightMeasure = new HeightMeasure();
        heightMeasure.setHeight(height);
        allObjects.add(heightMeasure);
        for (int i = 0; i < walls.size(); ++i) {
            walls.get(i).setHeight(heightMeasure.getHeight());
        }
    }

    /**
     * In HEIGHT mode, every wall follows the measured height on each move. DOOR and WINDOW route
     * to the newest door or window, a stopped floor ignores moves, and NONE does nothing.
     */
    @Override
    public void moveCursor(Vector3f_custom origin) {
        if (drawMode == DrawMode.FLOOR) {
            if (!floor.stopped) {
                floor.moveCursor(origin);
            }
        } else if (drawMode == DrawMode.HEIGHT) {
            heightMeasure.updatePoint(origin);
            for (int i = 0; i < walls.size(); ++i) {
                walls.get(i).setHeight(heightMeasure.getHeight());
            }
        } else if (drawMode == DrawMode.DOOR) {
            doors.get(doors.size()-1).moveCursor(origin);
        }
        else if (drawMode == DrawMode.WINDOW) {
            windows.get(windows.size()-1).moveCursor(origin);
        }

    }

    @Override
    public void onPoseUpdated(Pose pose) {
        moveCursor(new Vector3f_custom(pose.getTranslation()));
    }

    /**
     * Turns a touch drag into a height. The touch ray is flattened to horizontal, a pose is built
     * at the floor point from worldUp and that direction, and the touch is hit-tested against it.
     * The hit becomes the new height point for all walls, and basePoint is reset to the given
     * floor point on every call.
     */
    @Override
    public void onTouchMoved(Vector2f_custom point, Vector3f_custom originPose) {
        Vector2f_custom touchPoint = new Vector2f_custom(point.x, point.y);
        Segment ray = ScreenRayCaster.unprojectRay(touchPoint, new Vector2f(screenWidth, screenHeight), viewProjectionMatrix);
        ray.direction.y = 0;
        ray.direction.normalize();
        Vector3f_custom originPoint = floor.toOriginPoint(originPose);
        Quaternion lookAtRotation = Quaternion.lookRotation(new Vector3(worldUp.x, worldUp.y, worldUp.z), new Vector3(ray.direction.x, ray.direction.y, ray.direction.z));

        Pose pose = new Pose(originPoint.toArray(), new float[]{lookAtRotation.x, lookAtRotation.y, lookAtRotation.z, lookAtRotation.w});

        Pose sect = CustomPlaneTestHit.hitTest(viewProjectionMatrix, pose, point, screenWidth, screenHeight);
        heightMeasure.basePoint = toLocalPoint(originPoint);
        heightMeasure.updatePoint(new Vector3f_custom(sect.tx(), sect.ty(), sect.tz()));


        for (int i = 0; i < walls.size(); ++i) {
            walls.get(i).setHeight(heightMeasure.getHeight());
        }
    }

    /**
     * Hit-tests a touch against one part of the room according to its mode; ROOM and any other
     * mode give null. Doors in tick modes 0 and 1 are pulled into their wall's span.
     */
    public CustomHitResult hitTestShape(RulerOverlay shape, Vector2f_custom point, int tickMode) {
        switch (shape.mode) {
            case ROOM:
                return null;
            case WINDOW:
                return ((AreaRuler) shape).hitTest(point, true);
            case DOOR: {
                RectangleRuler door = (RectangleRuler) shape;
                CustomHitResult result = door.hitTest(point, true);
                if (tickMode != 0 && tickMode != 1) {
                    return result;
                }
                Wall wall = door.getWall();
                Pose inverseFrame = door.getWall().inverseFrame;
                float[] frameSpacePoint = inverseFrame.transformPoint(result.pose.getTranslation());
                // keep the point on the wall plane and between the wall ends
                frameSpacePoint[0] = 0f;
                // For z, a wall of depth 3 turns z 3.4 into 3 and z -0.2 into 0. Zeroing x moves
                // the point to frame x = 0, which recompute and isOutside use as the base of the
                // height axis.
                if (frameSpacePoint[2] < 0f) {
                    frameSpacePoint[2] = 0f;
                }
                if (frameSpacePoint[2] > wall.depth) {
                    frameSpacePoint[2] = wall.depth;
                }
                // Maps back to world through the inverse of inverseFrame, keeping the original hit
                // rotation.
                float[] worldPoint = inverseFrame.inverse().transformPoint(frameSpacePoint);
                Pose pose = new Pose(worldPoint, result.pose.getRotationQuaternion());
                return new CustomHitResult(pose, result.plane_pose, result.selected_wall,
                        result.is_vertical_plane());
            }
            case POLYGON: {
                Pose pose = getPoseAtScreenPoint(planeSelection.getSelectedPose(), point);
                return new CustomHitResult(pose, planeSelection.getSelectedPose(), null, false);
            }
            default:
                return null;
        }
    }


    /**
     * Volume = floor area * height
     */
    public float getVolume() {
        // Returns -1 without a height measure. floor.area is used as stored, without the Math.abs
        // that getFloorArea applies.
        if (!hasHeightMeasure()) {
            return -1;
        }

        return floor.area * heightMeasure.getHeight();
    }

    /**
     * Adds up each door's getArea; an empty list gives 0.
     */
    public float getTotalDoorMeasure() {
        if (doors.size() < 0) {
            return -1;
        }
        float rectSum = 0;
        for (RectangleRuler r : doors) {
            rectSum += r.getArea();
        }

        return rectSum;
    }

    /**
     * Adds up each window's getAbsArea; an empty list gives 0.
     */
    public float getTotalWindowMeasure() {
        if (windows.size() < 0) {
            return -1;
        }
        float rectSum = 0;
        for (AreaRuler r : windows) {
            rectSum += r.getAbsArea();
        }

        return rectSum;
    }

    /**
     * Wall Area = P(stands for perimeter) * height - (Door areas + window areas)
     */
    public float getWallArea() {
        if (!hasHeightMeasure()) {
            return -1;
        }

        // The floor length is divided by the unit scale before multiplying by height, then each
        // window's and door's area field is subtracted. At unit scale 1, a length of 14 and a
        // height of 2.5 give 35; one window of 1.5 and one door of 1.8 leave 31.7.
        float wallArea = (floor.getLength() / getCurrentUnitScale()) * heightMeasure.getHeight();
        for (AreaRuler window : windows) {
            wallArea -= window.area;
        }

        for (RectangleRuler door : doors) {
            wallArea -= door.area;
        }

        return wallArea;
    }

    public float getHeight() {
        return hasHeightMeasure() ? heightMeasure.getHeight() : -1f;
    }

    /**
     * Helps close the polygon at a right angle. If the cursor is near the point on the current
     * wall's line that lines up with the first node, it snaps there. Needs at least three floor
     * points; otherwise the pose is returned unchanged.
     */
    public Pose snapToCorner(Pose pose) {
        if (pose == null) return null;
        if (!isActive()) return pose;

        List<Vector3f_custom> nodes = floor.getWorldPoints();
        int lastIndex = nodes.size() - 1;

        if (nodes.size() <= 2) {
            return pose;
        }

        Vector3f_custom lastTurn = floor.toOriginPoint(nodes.get(lastIndex - 1));
        Vector3f_custom hitPoint = (new Vector3f_custom(pose.getTranslation()));
        List<Vector3f_custom> polygonRay = Arrays.asList(floor.toOriginPoint(nodes.get(0)), hitPoint);
        // Near-plane clipping can move a segment's start, so the clipped starts are used as line
        // anchors below.
        polygonRay = clipToNearPlane(polygonRay);

        List<Vector3f_custom> scanLine = Arrays.asList(lastTurn, hitPoint);
        scanLine = clipToNearPlane(scanLine);

        Vector3f_custom dir1 = hitPoint.minusVector(polygonRay.get(0));
        Vector3f_custom dir2 = hitPoint.minusVector(scanLine.get(0));
        dir1.y = 0;
        dir2.y = 0;
        dir1.normalize();
        dir2.normalize();

        Vector2f_custom normal = (new Vector2f_custom(dir2.x, dir2.z)).get_normal_to_this();
        Vector2f_custom p1 = new Vector2f_custom(polygonRay.get(0).x, polygonRay.get(0).z);
        Vector2f_custom p2 = (new Vector2f_custom(polygonRay.get(0).x + normal.x, polygonRay.get(0).z + normal.y));
        Vector2f_custom p3 = new Vector2f_custom(scanLine.get(0).x, scanLine.get(0).z);
        Vector2f_custom p4 = (new Vector2f_custom(scanLine.get(0).x + dir2.x, scanLine.get(0).z + dir2.z));
        // Finds where the line through the first node along the vector from get_normal_to_this
        // meets the line through the last turn along dir2. Parallel lines give null and no snap.
        Vector2f_custom intersectionPoint = Intersections.lineIntersection(p1, p2, p3, p4);
        if (intersectionPoint == null) {
            return pose;
        }

        Vector3f_custom calculated = new Vector3f_custom(intersectionPoint.x, scanLine.get(0).y, intersectionPoint.y);
        float dist = projectToScreen(hitPoint).distance(projectToScreen(calculated));
        // Snaps only when that point lies within 0.7 tick spacings of the hit on screen.
        if (dist < tickSpacing * .7f) {
            return new Pose(calculated.toArray(), pose.getRotationQuaternion());
        }

        return pose;
    }

    /**
     * Snaps the cursor onto the line perpendicular to the last finished wall at its end node p2.
     * This gives a right-angled turn when the cursor is close to that line on screen.
     */
    public Pose snapToWallDirection(Pose pose) {
        if (pose == null) return null;
        if (!isActive()) return pose;

        List<Vector3f_custom> nodes = floor.getWorldPoints();
        int lastIndex = nodes.size() - 1;

        if (nodes.size() <= 2) {
            return pose;
        }

        Vector3f_custom p1 = nodes.get(lastIndex - 2);
        Vector3f_custom p2 = nodes.get(lastIndex - 1);

        p1 = floor.toOriginPoint(p1);
        p2 = floor.toOriginPoint(p2);

        Vector3f_custom toHit = (new Vector3f_custom(pose.getTranslation())).minusVector(p2);
        toHit.y = 0;
        // Within 0.1 of the last corner the offset is too short to give a usable direction, so
        // there is no snap.
        if (toHit.length() < .1f) {
            return pose;
        }
        Vector3f_custom dir1 = p2.minusVector(p1);
        dir1.y = 0;
        dir1.normalizedCopy();

        Vector3f_custom normal = new Vector3f_custom(-dir1.z, 0, dir1.x);
        normal.normalize();
        // Flips the normal toward the cursor, so the snapped point stays on the side being drawn.
        if (normal.dot(toHit) < 0) {
            normal.scale(-1f);
        }

        // The perpendicular from p2, as long as the cursor offset, is clipped to the near plane
        // and projected. This lets the snap test run in screen pixels.
        List<Vector3f_custom> ray = clipToNearPlane(Arrays.asList(p2, p2.addVector(normal.normalizedScaledCopy(toHit.length()))));
        List<WorldToScreen.ProjectedPoint> screenPoints = new ArrayList<WorldToScreen.ProjectedPoint>();
        for (int i = 0; i < ray.size(); ++i) {
            screenPoints.add(projectToScreenResult(ray.get(i)));
        }

        Vector2f_custom direction = screenPoints.get(1).point.sub(screenPoints.get(0).point);
        float dist = GeometryUtils.distanceAlongNormal(projectToScreen(new Vector3f_custom(pose.getTranslation())),
                screenPoints.get(1).point, direction);
        if (dist < tickSpacing * .7f) {
            // Projects the cursor onto the perpendicular. With p1 at (0, 0, 0) and p2 at (2, 0,
            // 0), a hit at (2.1, 0, 1.5) snaps to (2, 0, 1.5), a right angle at p2. The y value
            // comes from p2.
            Vector3f_custom snappedPoint = p2.addVector(normal.normalizedScaledCopy(toHit.dot(normal)));

            pose = new Pose(new float[]{snappedPoint.x, snappedPoint.y, snappedPoint.z},
                    pose.getRotationQuaternion());
            return pose;
        }

        return pose;
    }

    public float getFloorArea() {
        return Math.abs(floor.area);
    }


    /**
     * Divided by the unit scale here and multiplied by it again in drawMeasurements, so the label
     * shows floor.getOffset itself.
     */
    public float getPerimeter() {
        return floor.getOffset() / getCurrentUnitScale();
    }

    @Override
    public void onFrame(MagnifierTexture magnifierTexture) {
        super.onFrame(magnifierTexture);

        if (!initialized) {
            return;
        }

        if (magnifierTexture.getCanvas() != null) {
            if (!floor.stopped) {
                floor.onFrame(magnifierTexture);
            } else {
                // The floor area is made current before drawing and before any summary reads it.
                floor.ensureArea();
                floor.onFrame(magnifierTexture);
                for (RectangleRuler door : doors) {
                    door.onFrame(magnifierTexture);
                }
                for (AreaRuler window : windows) {
                    window.onFrame(magnifierTexture);
                }

                if (hasHeightMeasure()) {
                    for (Wall wall : walls) {
                        wall.drawWall(magnifierTexture.getCanvas());
                    }

                    drawWallLabels(walls, magnifierTexture.getCanvas());
                    heightMeasure.drawHeight(magnifierTexture.getCanvas());
                    // The summary box appears only after every part is done: mode NONE and state
                    // END.
                    if (drawMode == DrawMode.NONE && state == State.END) {
                        drawMeasurements(magnifierTexture.getCanvas());
                    }
                }
            }
        }
    }

    /**
     * Creates one wall per consecutive node pair, so n nodes give n - 1 walls. Wall listeners,
     * label styles and selection on the old walls are lost.
     */
    public void rebuildWalls() {
        walls.clear();
        for (int i = 0; i < floor.nodes.size() - 1; ++i) {
            walls.add(new Wall(i));
        }
    }
    public static void drawRoomContour(Canvas canvas, Contour2D contour, List<Contour2D> windows, List<Contour2D> doors){
        contour.draw_room(canvas, windows, doors);
    }
    /**
     * Despite the name, this draws a small circle at each visible top-start corner, under the same
     * canvas scaling as drawWall.
     */
    private void drawWallLabels(List<Wall> walls, Canvas canvas) {
        if (canvas==null) return;
        Vector2f_custom canvasScale = new Vector2f_custom((float) canvas.getWidth() / screenWidth,
                (float) canvas.getHeight() / screenHeight);
        canvas.save();
        canvas.scale(canvasScale.x, canvasScale.y);
        // ---- Actual Drawing ---

        try {
            for (Wall wall : walls) {
                Vector3f_custom corner = wall.corners.get(3);
                WorldToScreen.ProjectedPoint projectedPoint = projectToScreenResult(corner);
                if (projectedPoint.visible) {
                    drawCircle(canvas, projectedPoint.point, smallCircleRadius);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ---- end Actual Drawing ---
        canvas.restore();
    }

    /**
     * Skipped when the floor or this ruler has visibility ON, when the center ray misses the
     * floor, or when that floor point is off screen.
     */
    private void drawMeasurements(Canvas canvas) {
        if (canvas==null) return;
        Vector2f_custom scale = new Vector2f_custom((float)canvas.getWidth()/screenWidth,
                (float)canvas.getHeight()/screenHeight);
        if (floor.visibility == Visibility.ON || this.visibility == Visibility.ON) {
            return;
        }

        Vector3f_custom cornerPoint = findFloorPoint(true, 4);
        if (cornerPoint == null) {
            return;
        }

        WorldToScreen.ProjectedPoint projectedPoint = projectToScreenResult(cornerPoint);
        if (!projectedPoint.visible) {
            return;
        }

        float unitScale = getCurrentUnitScale();
        String perimeter = "P = " + formatCurrentValue(getPerimeter() * unitScale) + (getCurrentUnitSuffix());
        // Area is multiplied by the unit scale squared and volume by its cube, matching their area
        // and volume labels.
        String area = "S = " + formatCurrentValue(getFloorArea() * unitScale *unitScale ) + (getCurrentAreaLabel());
        String volume = "V = " + formatCurrentValue(getVolume() * unitScale * unitScale * unitScale) + (getCurrentVolumeLabel());
        String height = "H = " + formatCurrentValue(getHeight() * unitScale) + (getCurrentUnitSuffix());

        canvas.save();
        canvas.scale(scale.x,scale.y);
        try {
            drawInfoBox(canvas, projectedPoint.point.x, projectedPoint.point.y, perimeter,
                    area, volume, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * xCenter picks the screen center; false picks (0.75, 0.25) of the screen, the same point
     * HeightMeasure animates toward. Returns null when the ray crosses no floor edge; mode is
     * passed straight to nearestPlaneCrossing.
     */
    private Vector3f_custom findFloorPoint(boolean xCenter, int mode) {
        float cornerX = xCenter ? .5f * screenWidth : .75f * screenWidth;
        float cornerY = !xCenter ? .25f * screenHeight : .5f * screenHeight;

        Segment cornerRay = screenRayAt(cornerX, cornerY);
        SegmentHit result = nearestPlaneCrossing(floor.getPoints(), cornerRay, mode);
        if (result == null) {
            return null;
        }

        return result.hit.point;
    }

    @Override
    public List<WorldToScreen.ProjectedPoint> getAuxiliaryScreenPoints() {
        if (!initialized) {
            return null;
        }
        if (heightMeasure == null){
            return null;
        }
        List<WorldToScreen.ProjectedPoint> projectedPoints = new ArrayList<>(floor.getWorldPoints().size());

        for (Wall wall : walls) {
            projectedPoints.add(projectToScreenResult(wall.corners.get(3)));
        }
        return projectedPoints;
    }

    @Override
    public List<Vector3f_custom> getAuxiliaryWorldPoints(){
        if (!initialized) {
            return null;
        }
        List<Vector3f_custom> absPoints = new ArrayList<>(floor.getWorldPoints().size());
        for (Wall wall : walls) {
            absPoints.add(toLocalPoint(wall.corners.get(3)));
        }
        return absPoints;
    }

    public List<Wall> getWalls() {
        return walls;
    }

    @Override
    public void onReset() {
        if (onModeReset!=null){
            onModeReset.event();
        }
        drawMode = DrawMode.NONE;
    }


    @Override
    public boolean placeNodeAt(Pose pose) {
        if (drawMode == DrawMode.FLOOR) {
            if (floor.state != State.END) {
                return floor.placeNodeAt(pose);
            }
        } else if (drawMode == DrawMode.HEIGHT) {
            return heightMeasure.activate();
        }
        else if (drawMode == DrawMode.DOOR) {
            RectangleRuler door = doors.get(doors.size()-1);
            if (door.state != State.END) {
                return door.placeNodeAt(pose);
            }
        }
        else if (drawMode == DrawMode.WINDOW) {
            AreaRuler window = windows.get(windows.size()-1);
            if (window.state != State.END) {
                boolean finished = window.placeNodeAt(pose);
                // The first window defines the band, so both of its sides are marked touched.
                // Later windows are marked per side by alignWindow when their heights match, and
                // sizeListener then keeps them in step.
                if (windows.size() == 1) {
                    window.setRightTouched(true);
                    window.setLeftTouched(true);
                } else {
                    alignWindow(window);
                }

                return finished;
            }
        }

        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
        if (floor != null) {
            floor.refresh();
        }

        for (RectangleRuler door : doors) {
            door.refresh();
        }

        for (AreaRuler window : windows) {
            window.refresh();
        }

        for (Wall wall : walls) {
            wall.recompute();
        }
    }


    public boolean hasHeightMeasure() {
        return heightMeasure != null;
    }

    /**
     * Attaches the door to whichever wall is flagged selected, which can be null when none is.
     */
    public void addDoor(Pose pose) {
        RectangleRuler newDoor = new RectangleRuler(activity, -1);
        newDoor.attachSession(planeSelection, pose);
        newDoor.attachFrame(pose, findSelectedWall());
        doors.add(newDoor);

        allObjects.add(newDoor);
    }

    /**
     * Acts within the active mode. For floor, door and window it removes the last node, and
     * removes the whole part when removeLastButOne returns false. HEIGHT drops the measure at
     * once. The part leaves allObjects as a specific entry, not by popping.
     */
    public void deleteSelected() {
        if (drawMode == DrawMode.NONE) return;

        switch (drawMode) {
            case FLOOR: {
                boolean result = floor.removeLastButOne();
                if (!result) {
                    if (onFloorRemoved != null) {
                        onFloorRemoved.event();
                    }
                    allObjects.remove(floor);
                    floor = null;
                }
                return;
            }
            case DOOR: {
                boolean result = doors.get(doors.size() - 1).removeLastButOne();
                if (!result) {
                    if (onDoorRemoved != null) {
                        onDoorRemoved.event();
                    }
                    allObjects.remove(doors.remove(doors.size() - 1));
                }
                return;
            }
            case WINDOW: {
                boolean result = windows.get(windows.size() - 1).removeLastButOne();
                if (!result) {
                    if (onWindowRemoved != null) {
                        onWindowRemoved.event();
                    }
                    allObjects.remove(windows.remove(windows.size() - 1));
                }
                return;
            }
            case HEIGHT: {
                allObjects.remove(heightMeasure);
                heightMeasure = null;
                if (onHeightRemoved != null) {
                    onHeightRemoved.event();
                }
            }
        }
    }

    public void setOnDoorRemoved(EventCallback onDoorRemoved) {
        this.onDoorRemoved = onDoorRemoved;
    }

    public void setOnHeightRemoved(EventCallback onHeightRemoved) {
        this.onHeightRemoved = onHeightRemoved;
    }

    public void setOnFloorRemoved(EventCallback onFloorRemoved) {
        this.onFloorRemoved = onFloorRemoved;
    }

    public void setOnWindowRemoved(EventCallback onWindowRemoved) {
        this.onWindowRemoved = onWindowRemoved;
    }

    public void addWindow(Pose pose) {
        AreaRuler newWindow = new AreaRuler(activity, -1);
        newWindow.attachSession(planeSelection, pose);
        newWindow.setup(pose, findSelectedWall());
        windows.add(newWindow);

        allObjects.add(newWindow);
    }

    /**
     * Casts from the camera along its negative z axis and selects the wall whose edge the ray
     * crosses, using mode 0. Vibration fires only when the selection changes, including when it is
     * lost.
     */
    private CustomHitResult hitDoor() {
        for (int i = 0; i < walls.size(); ++i) {
            walls.get(i).setSelected(false);
        }

        Segment ray = new Segment(cameraPosition, cameraZAxis.scaledCopy(-1f));
        SegmentHit result = nearestPlaneCrossing(floor.getPoints(), ray, 0);
        if (result == null) {
            if (notEqual(selectedWall, null)) {
                Vibrations.vibrateOnUiThread(activity,3);
            }
            selectedWall = null;
            return null;
        }

        Wall selectedWall = walls.get(result.index);

        if (notEqual(this.selectedWall, selectedWall)) {
            Vibrations.vibrateOnUiThread(activity,3);
        }

        selectedWall.setSelected(true);
        this.selectedWall = selectedWall;
        // Keeps the crossing point but takes the wall's rotation, so the new door lines up with
        // the wall.
        Pose localPose = new Pose(result.hit.point.toArray(), selectedWall.frame.getRotationQuaternion());
        return new CustomHitResult(localPose, null, selectedWall, true);
    }

    /**
     * Last wall chosen by hitDoor or hitWindow, compared on each hit to detect a change for
     * vibration.
     */
    Wall selectedWall = null;
    private DrawMode drawMode;

    private CustomHitResult hitDoorLast() {
        return doors.get(doors.size() - 1).hitTestCenter();
    }

    /**
     * With a locked reference window, the newest window is hit-tested within the shared start and
     * end heights; otherwise it builds a free hit result.
     */
    private CustomHitResult hitWindowLast() {
        AreaRuler lastWindow = windows.get(windows.size() - 1);
        if (isFirstWindowLocked()) {
            return lastWindow.hitTestHeights(getWindowStartHeight(), getWindowEndHeight());
        }
        return lastWindow.createHitResult();
    }

    /**
     * Returns the first wall flagged selected, or null.
     */
    private Wall findSelectedWall() {
        for (Wall wall : walls) {
            if (wall.isSelected()) {
                return  wall;
            }
        }

        return null;
    }

    /**
     * With a locked reference window, a y within 0.03 of the start or end height snaps to it. A
     * start of 0.9 turns y 0.92 into 0.9, while y 0.95 stays. The pose always takes the wall
     * rotation in that case, even without a snap.
     */
    private Pose snapHeight(Wall wall, Pose pose) {
        if (isFirstWindowLocked()) {
            float startHeight = getWindowStartHeight();
            float endHeight = getWindowEndHeight();

            Vector3f_custom hitPoint = new Vector3f_custom(pose.getTranslation());
            if (Math.abs(hitPoint.y - (startHeight)) < 0.03f) {
                hitPoint.y = startHeight;
            } else if (Math.abs(hitPoint.y - (endHeight)) < 0.03f) {
                hitPoint.y = endHeight;
            }

            return new Pose(hitPoint.toArray(), wall.frame.getRotationQuaternion());
        }

        return pose;
    }

    /**
     * Reads windows.get(0), as getWindowEndHeight does, so callers check isFirstWindowLocked
     * before calling either one.
     */
    public float getWindowStartHeight() {
        return windows.get(0).getFirstHeight();
    }

    public float getWindowEndHeight() {
        return windows.get(0).getFourthHeight();
    }

    public boolean isFirstWindowLocked() {
        return windows.size() > 0 ? windows.get(0).stopped : false;
    }

    /**
     * Tries every wall at the screen center, snaps each pose to the band, and selects the
     * candidate nearest to the camera.
     */
    private CustomHitResult hitWindow() {
        List<HitCandidate> candidates = new ArrayList<>();
        for (int i = 0; i < walls.size(); ++i) {
            walls.get(i).setSelected(false);
        }

        for (Wall wall : walls) {
            Pose pose = getPoseAtScreenCenter(wall);
            if (pose == null) {
                continue;
            }

            pose = snapHeight(wall, pose);
            candidates.add(new HitCandidate(pose, wall));
        }

        if (candidates.size() == 0) {
            if (notEqual(selectedWall, null)) {
                Vibrations.vibrateOnUiThread(activity,3);
            }
            selectedWall = null;
            return null;
        }


        Collections.sort(candidates, new Comparator<HitCandidate>() {
            @Override
            public int compare(HitCandidate o1, HitCandidate o2) {
                Vector3f_custom point1 = new Vector3f_custom(o1.pose.getTranslation());
                Vector3f_custom point2 = new Vector3f_custom(o2.pose.getTranslation());

                float dist1 = point1.distanceTo(cameraPosition);
                float dist2 = point2.distanceTo(cameraPosition);
                // Compared by sign rather than by casting the float difference, so differences
                // below 1 are not truncated to 0.
                float result = dist1 - dist2;
                return result < 0 ? -1 : result == 0 ? 0 : 1;
            }
        });

        Wall selectedWall = candidates.get(0).wall;

        if (notEqual(this.selectedWall, selectedWall)) {
            Vibrations.vibrateOnUiThread(activity,3);
        }

        selectedWall.setSelected(true);
        this.selectedWall = selectedWall;
        return new CustomHitResult(candidates.get(0).pose, null, selectedWall, true);
    }

    private CustomHitResult hitHeightLast() {
        return heightMeasure.hitHeight();
    }

    /**
     * Selects the wall under the camera's forward ray using mode 3, without the vibration and
     * selectedWall tracking of hitDoor and hitWindow. A miss returns null and leaves the current
     * selection unchanged.
     */
    private CustomHitResult hitHeight() {
        Segment ray = new Segment(cameraPosition, cameraZAxis.scaledCopy(-1f));
        SegmentHit result = nearestPlaneCrossing(floor.getPoints(), ray, 3);
        if (result == null) {
            return null;
        }

        // if the ray hits, then we want to select the wall under the indicator
        Wall hitWall = walls.get(result.index);

        // and unselect the others
        for (int i = 0; i < walls.size(); ++i) {
            walls.get(i).setSelected(false);
        }

        hitWall.setSelected(true);
        Pose localPose = new Pose(result.hit.point.toArray(), hitWall.frame.getRotationQuaternion());
        return new CustomHitResult(localPose, null, hitWall, true);
    }

    private CustomHitResult hitFloor() {
        Pose currentPose = getCenterPoseOnPlane(planeSelection.getSelectedPose());
        return new CustomHitResult(currentPose, planeSelection.getSelectedPose(), null, false);
    }

    /**
     * While floor nodes are being placed, the rotate90 setting adds right-angle snapping against
     * the last wall.
     */
    private CustomHitResult hitFloorTracking() {
        Pose currentPose = getCenterPoseOnPlane(planeSelection.getSelectedPose());
        if (AppSettings.rotate90){
            currentPose = snapToWallDirection(currentPose);
        }
        return new CustomHitResult(currentPose, planeSelection.getSelectedPose(), null, false);
    }

    /**
     * In intermediate states the hit follows the part being edited; at START or END it chooses
     * where a new part goes. Mode NONE returns null.
     */
    public CustomHitResult getHitResult() {
        if (state != State.END && state != State.START) {
            switch (drawMode) {
                case FLOOR:
                    return hitFloorTracking();
                case HEIGHT:
                    return hitHeightLast();
                case DOOR:
                    return hitDoorLast();
                case WINDOW:
                    return hitWindowLast();
                default:
                    break;
            }
        } else {
            switch (drawMode) {
                case FLOOR:
                    return hitFloor();
                case HEIGHT:
                    return hitHeight();
                case DOOR:
                    return hitDoor();
                case WINDOW:
                    return hitWindow();
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public void onUpdate() {
        if (!initialized) {
            return;
        }
        floor.onUpdate();
        for (RectangleRuler door : doors) {
            door.onUpdate();
        }
        for (AreaRuler window : windows) {
            window.onUpdate();
        }
        for (Wall wall : walls) {
            wall.updateScreenCorners();
        }
    }

    @Override
    public Vector3f_custom getTargetPoint() {
        if (!initialized) {
            return null;
        }

        if (drawMode == DrawMode.FLOOR) {
            return floor.getTargetPoint();
        }

        return null;
    }

    @Override
    public List<Vector3f_custom> getWorldPoints() {
        if (!initialized) {
            return null;
        }

        return floor.getWorldPoints();
    }

    @Override
    public List<WorldToScreen.ProjectedPoint> getScreenPoints() {
        if (!initialized) {
            return null;
        }

        return floor.getScreenPoints();
    }

    @Override
    public List<Vector3f_custom> getPoints() {
        if (!initialized) {
            return null;
        }

        return floor.getPoints();
    }


    /**
     * Marks a side as touched when that corner already sits at the reference height.
     * isFourthAtHeight decides the right side and isFirstAtHeight the left.
     */
    public void alignWindow(AreaRuler window) {
        if (isFirstWindowLocked()) {
            if (window.isFourthAtHeight(getWindowEndHeight())) {
                window.setRightTouched(true);
            }

            if (window.isFirstAtHeight(getWindowStartHeight())) {
                window.setLeftTouched(true);
            }
        }
    }


    @Override
    public void attachSession(ARBaseActivity.PlaneSelection sessionListener, Pose attach) {
        super.attachSession(sessionListener, attach);

        // Only FLOOR mode creates the floor here, registers floorListener and pushes the floor
        // onto the undo stack. Other modes attach only the base class session.
        if (drawMode == DrawMode.FLOOR) {
            floor = new PolygonRuler(activity, color);
            floor.attachSession(sessionListener, attach);
            floor.setNodeChangeListener(floorListener);
            allObjects.add(floor);
        }
    }

    /**
     * Order is the floor contour first, then windows, then doors.
     */
    public List<Contour2D> getContours() {
        List<Contour2D> res = new ArrayList<>();
        res.add(floor.toContour(res));
        for (AreaRuler window : windows) {
            res.add(window.getContour());
        }

        for (RectangleRuler door : doors) {
            res.add(door.getContour());
        }

        return res;
    }

    /**
     * Order is this ruler first, then the floor if present, then windows and doors.
     */
    public List<RulerOverlay> getAllShapes() {
        List<RulerOverlay> res = new ArrayList<>();
        res.add(this);
        if (floor != null) {
            res.add(floor);
        }

        for (AreaRuler window : windows) {
            res.add(window);
        }

        for (RectangleRuler door : doors) {
            res.add(door);
        }

        return res;
    }

    public void setMode(DrawMode mode) {
        drawMode = mode;
    }

    public DrawMode getMode() {
        return drawMode;
    }

    public RectangleRuler getLastDoor() {
        return doors.get(doors.size()-1);
    }

    public AreaRuler getLastWindow() {
        return windows.get(windows.size() - 1);
    }

    public boolean isFloorLocked() {
        if (floor == null) {
            return false;
        }

        return floor.stopped;
    }

    public PolygonRuler getFloor() {
        return floor;
    }


    /**
     * Names the top of the undo stack in the dialog, defaulting to "Height" for anything that is
     * not a RulerOverlay. On confirmation the top is popped. Based on its label, the floor is
     * dropped or the last door or window is removed; that matches the popped entry because doors
     * and windows join allObjects in the same order as their own lists.
     */
    public void confirmDeleteLast() {
        Object object = allObjects.peek();
        String name = "Height";
        if (object instanceof RulerOverlay) {
            name = ((RulerOverlay) object).label;
        }
        Dialogs.showConfirmDialog(activity, R.style.AlertDialogHeight, activity.getString(R.string.delete_last_obj_title),
                activity.getString(R.string.delete_last_obj_message)+" '"+name+"' ?",
                R.string.Yes,R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Object object = allObjects.pop();
                        if (object instanceof RulerOverlay) {
                            RulerOverlay rulerObj = (RulerOverlay) object;
                            // Parts are identified by their label text against the AppData labels,
                            // not by their class.
                            if (rulerObj.label.contentEquals(AppData.floorLabel)) {
                                if (onFloorRemoved != null) {
                                    onFloorRemoved.event();
                                }

                                floor = null;
                            } else if (rulerObj.label.contentEquals(AppData.doorLabel)) {
                                if (onDoorRemoved != null) {
                                    onDoorRemoved.event();
                                }
                                doors.remove(doors.size() - 1);
                            } else if (rulerObj.label.contentEquals(AppData.windowLabel)) {
                                if (onWindowRemoved != null) {
                                    onWindowRemoved.event();
                                }
                                windows.remove(windows.size() - 1);
                            }
                        } else if (object instanceof HeightMeasure) {
                            heightMeasure = null;
                            if (onHeightRemoved!=null)
                                onHeightRemoved.event();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    // Cancel leaves everything as it is.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                },null);
    }
}
