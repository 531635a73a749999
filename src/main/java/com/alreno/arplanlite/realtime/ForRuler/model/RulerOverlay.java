/*
 * Provides the shared camera, screen and unit state that AR ruler overlays use to turn 3D points
 * into screen drawings, plus each overlay's anchor transforms and paints. Each frame, setupCamera
 * stores the view and projection matrices, the screen size, corner rays, screen borders and near
 * and far clip distances in static fields that every overlay reads. attachSession takes an anchor
 * pose from the plane selection, marks the overlay initialized and calls refresh, which rebuilds
 * the model-view-projection matrix and the camera axes in the anchor's frame. The clipping and
 * path builders project point lists, cut them at the camera's near plane and emit either clipped
 * 3D points or an Android Path. The drawing helpers draw dots, arrow labels and stacked info boxes
 * with sizes set by rescaleSizes, and many hooks do nothing or return null here so they can be
 * overridden.
 */
package com.alreno.arplanlite.realtime.ForRuler.model;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.text.TextPaint;

import com.google.ar.core.Pose;
import com.alreno.arplanlite.ARBaseActivity;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.realtime.MagnifierTexture;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Segment;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler.Wall;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.Intersections;
import com.alreno.arplanlite.util.PoseTransforms;
import com.alreno.arplanlite.util.ScreenRayCaster;
import com.alreno.arplanlite.util.TextMeasure;
import com.alreno.arplanlite.util.WorldToScreen;
import com.alreno.arplanlite.util.WorldToScreen.ProjectedPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Vector2f;

/** Base class for 3D overlay rulers that project shapes onto the screen. */
public class RulerOverlay implements Serializable {
    /**
     * Set by attachSession; getCurrentPose and toPoseSpace read its selected pose on every call,
     * while currentPose keeps the value taken at attach time.
     */
    public ARBaseActivity.PlaneSelection planeSelection;
    public Pose currentPose;
    public Mode mode;
    public int color;

    public volatile boolean stopped;
    /**
     * Volatile so a write on one thread is seen by others; updateLocalState returns early and
     * isActive reports false until attachSession sets it.
     */
    public volatile boolean initialized;

    /**
     * Taken from the plane centre in attachSession; updateAnchorPose derives the three fields
     * below from it, so it must be set before any local transform runs.
     */
    private Pose anchorPose;
    /**
     * Copy of anchorPose that maps anchor-local points into world space, used by toOriginPoint,
     * fromOriginInPlace and rotateByOrigin.
     */
    private Pose localPose;

    /**
     * Inverse of localPose; toLocalPoint, toLocalInPlace, rotateByInverse, pointFromLocalCoords
     * and updateLocalState apply it.
     */
    private Pose worldToLocalPose;

    /**
     * Column-major 4×4 form of anchorPose as written by Pose.toMatrix; updateLocalState multiplies
     * it into the model-view matrix.
     */
    private float[] anchorMatrix = new float[16];

    /**
     * Projection × view × anchor, rebuilt by updateLocalState; projectPointToScreen and
     * buildScreenPath project anchor-local points with it.
     */
    public float[] mvpMatrix = new float[16];

    private float[] modelViewMatrix = new float[16];

    public Visibility visibility;
    public String label;

    /**
     * Static and volatile, so one unit is shared by every overlay; most readers call
     * AppSettings.initUnits() first when it is still null.
     */
    public static volatile Unit unit;

    /**
     * Viewport size in pixels, written by setupCamera and read by every static projection and
     * unprojection helper.
     */
    public static int screenWidth, screenHeight;
    public static float screenAspect;
    /**
     * designAspect divided by screenAspect; with the default 1080×1920 design (0.5625) and a
     * 1080×2160 screen (0.5) it is 1.125.
     */
    public static float aspectCorrection;
    /**
     * Recovered from the projection matrix in setupCamera; nearClip places the plane used by every
     * near-plane clipping method.
     */
    public static float farClip;
    public static float nearClip;
    /**
     * Camera pose of the latest setupCamera call; the axis and position vectors below are unpacked
     * from it in the same call.
     */
    public static Pose cameraPose;
    public static Vector3f_custom cameraZAxis;
    public static Vector3f_custom cameraYAxis;
    public static Vector3f_custom cameraXAxis;
    public static Vector3f_custom cameraPosition;

    /**
     * Camera axes and position expressed in this overlay's anchor frame, recomputed by
     * updateLocalState; buildScreenPath and clipToScreen clip against localZAxis.
     */
    public Vector3f_custom localZAxis;
    public Vector3f_custom localXAxis;
    public Vector3f_custom localYAxis;

    public Vector3f_custom localPosition;

    /**
     * setupCamera stores the caller's view and projection arrays here by reference, while
     * viewProjectionMatrix is written into its own array.
     */
    public static float[] viewMatrix = new float[16];
    public static float[] projectionMatrix = new float[16];
    public static float[] viewProjectionMatrix = new float[16];

    public static final Vector3f_custom worldUp = new Vector3f_custom(0, 1, 0);

    /**
     * Replaced by the drawingX and drawingY passed to setupCamera; the literal only holds until
     * the first call.
     */
    public static Vector2f_custom designSize = new Vector2f_custom(1080,1920);
    public static float designAspect = designSize.x/designSize.y;

    public static Vector2f_custom screenSize = new Vector2f_custom();

    /**
     * Screen centre and rays through the centre and the four corners, rebuilt by setupCamera from
     * that frame's view-projection matrix.
     */
    public static Vector2f_custom screenCenter;
    public static Segment centerRay;
    public static Segment topLeftRay;
    public static Segment bottomLeftRay;
    public static Segment topRightRay;
    public static Segment bottomRightRay;
    /**
     * Normals of the planes through the camera that contain each screen border, each the
     * normalised cross product of the two corner rays on that border.
     */
    private static Vector3f_custom topPlaneNormal = new Vector3f_custom();
    private static Vector3f_custom leftPlaneNormal = new Vector3f_custom();
    private static Vector3f_custom bottomPlaneNormal = new Vector3f_custom();
    private static Vector3f_custom rightPlaneNormal = new Vector3f_custom();
    /**
     * Screen borders as two-point pixel segments; clipEdgesToScreen intersects a projected edge
     * with them.
     */
    private static Vector2f_custom[] topEdge;
    private static Vector2f_custom[] bottomEdge;
    private static Vector2f_custom[] leftEdge;
    private static Vector2f_custom[] rightEdge;

    /**
     * Reset to zero in setupCamera, so the borders, corner rays and isOnScreen bounds lie exactly
     * on the screen edge.
     */
    private static float edgeMargin;

    public List<Integer> selectedIndices = new ArrayList<>();

    public State state;
    private Paint strokePaint;
    public Paint circlePaint;
    public Paint highlightPaint;
    public Paint backgroundPaint;
    public Paint whiteTextPaint;
    public Paint textPaint;
    public Paint whitePaint;
    public Paint translucentPaint;
    public Paint faintPaint;
    public Paint thickStrokePaint;
    public Paint thinStrokePaint;
    public static Paint fillPaint;

    /**
     * Reference sizes; rescaleSizes multiplies these base values by the width ratio into the live
     * sizes below, so repeated calls do not compound.
     */
    private static float baseSmallRadius = 9f;
    private static float baseCircleRadius = baseSmallRadius*1.5f;
    public static int baseLabelSize = 40;
    public static int baseTickHeight = 60;
    private static int baseStrokeWidth = 4;
    private static int baseTextSize = 50;

    private static float padding = 16f;
    private static float baseInnerPadding = 12f;

    private static float arrowSize = 30f;
    /**
     * Equals arrowSize times the 0.866 x-component of the side arrow directions (30 × 0.866 =
     * 25.98), which is how far the arrowhead base sits from its tip; rescaleSizes scales it the
     * same way.
     */
    private static float arrowOffset = 25.98f;
    public static float verticalPadding = 20f;
    public static int thickStrokeWidth = 6;

    public static int thinStrokeWidth = 2;

    /**
     * Live sizes read by initPaints and the drawing helpers; until rescaleSizes runs they equal
     * the base values.
     */
    public static float smallCircleRadius = baseSmallRadius;
    public static float circleRadius = baseCircleRadius;
    public static int labelSize = baseLabelSize;
    public static int tickHeight = baseTickHeight;
    private static int strokeWidth = baseStrokeWidth;
    public static int textSize = baseTextSize;

    private static float baseTickSpacing = 60;
    public static float tickSpacing = baseTickSpacing;
    /**
     * Zero until rescaleSizes derives them from tickSpacing.
     */
    public static float majorTickLength;
    public static float minorTickLength;
    // Screen distance in px from the aim under which a contour closes on its first node.
    public static float closeDistance;
    /**
     * Overwritten by rescaleSizes with the scaled padding and inner padding.
     */
    private static float labelPadding = 16;
    private static float labelInnerPadding = 12;

    // arrow tip offsets, scaled by rescaleSizes()
    private static Vector2f_custom rightArrowTipA;
    private static Vector2f_custom rightArrowTipB;
    private static Vector2f_custom upArrowTipA;
    private static Vector2f_custom upArrowTipB;
    private static Vector2f_custom leftArrowTipA;
    private static Vector2f_custom leftArrowTipB;
    private static Vector2f_custom downArrowTipA;
    private static Vector2f_custom downArrowTipB;

    /**
     * Unit directions in screen space, where y grows downward; rescaleSizes scales pairs of them
     * into arrow tip offsets, so RIGHT uses (0.866, −0.5) and (0.866, 0.5) and its arrowhead base
     * lies right of the tip.
     */
    public static final Vector2f_custom arrowDirMinus30 = new Vector2f_custom(0.866f, -0.5f);
    public static final Vector2f_custom arrowDir30 = new Vector2f_custom(0.866f, 0.5f);
    public static final Vector2f_custom arrowDirMinus120 = new Vector2f_custom(-0.5f, -0.866f);
    public static final Vector2f_custom arrowDirMinus60 = new Vector2f_custom(0.5f, -0.866f);
    public static final Vector2f_custom arrowDirMinus150 = new Vector2f_custom(-0.866f, -0.5f);
    public static final Vector2f_custom arrowDir150 = new Vector2f_custom(-0.866f, 0.5f);
    public static final Vector2f_custom arrowDir120 = new Vector2f_custom(-0.5f, 0.866f);
    public static final Vector2f_custom arrowDir60 = new Vector2f_custom(0.5f, 0.866f);

    public static float tolerance = 0.08f;

    public Activity activity;

    public Drawer drawer;
    private RectF boundsRect = new RectF();
    public Object lock = new Object();
    public Rect textBounds = new Rect();
    /**
     * One slot per cache index for nearestPlaneCrossing; only indices 1 to 5 are written, because
     * index 0 never caches.
     */
    private SegmentHit[] cachedHits = new SegmentHit[6];

    /**
     * Must run before drawArrowLabel, which fills its arrowhead with this shared static paint.
     */
    public static void initFillPaint(){
        fillPaint = new Paint();
        fillPaint.setColor(AppData.planDocBorderColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Steps the shared unit around the ring centimetres, metres, millimetres, inches, feet, yards
     * and back to centimetres, then persists the choice under the "values system" key.
     */
    public static void cycleUnit() {
        if (unit == null) AppSettings.initUnits();
        switch (unit) {
            case CENTIMETERS:   unit = Unit.METERS; break;
            case METERS:        unit = Unit.MILLIMETERS; break;
            case MILLIMETERS:   unit = Unit.INCHES; break;
            case INCHES:        unit = Unit.FOOT; break;
            case FOOT:          unit = Unit.YARD; break;
            case YARD:          unit = Unit.CENTIMETERS; break;
        }
        AppSettings.saveUnits("values system", unit);
    }

    /**
     * Multiplier that converts a metre value into the current unit, taken from getUnitScale.
     */
    public static float getCurrentUnitScale() {
        if(unit == null) AppSettings.initUnits();
        return getUnitScale(unit);
    }
    public static String getCurrentAreaLabel() {
        if (unit == null) AppSettings.initUnits();
        return getAreaLabel(unit);
    }
    /**
     * Largest element widened to float; the array needs at least one element because arr[0] seeds
     * the maximum.
     */
    private float maxOfArray(int[] arr){
        int max = arr[0];
        for (int i=1; i < arr.length; i++)
            if(arr[i] > max) max = arr[i];
        return max;
    }

    /**
     * Casts a ray through the pixel and intersects it with the plane through the pose's origin
     * whose normal is the pose's Y axis; the hit point keeps the pose's rotation.
     */
    public static Pose getPoseAtScreenPoint(Pose pose, Vector2f_custom screenPoint) {
        Segment ray = ScreenRayCaster.unprojectRay(
                screenPoint,
                new Vector2f(screenWidth, screenHeight),
                viewProjectionMatrix);

        float[] Y = pose.getYAxis();
        // Rays almost parallel to the plane are rejected, which also keeps the division below away
        // from a near-zero denominator.
        if (Math.abs(ray.direction.dotArray(Y)) < 0.01745f) return null;

        // The plane offset n·p0 minus n·start, over n·dir, gives the ray parameter; for normal
        // (0,1,0) through y = 0 and a ray starting at y = 1.5 with direction y = −0.5, t = (0 −
        // 1.5)/(−0.5) = 3.
        float t = ( - ( - new Vector3f_custom(Y).dotArray(pose.getTranslation())) - ray.start.dotArray(Y) ) / ray.direction.dotArray(Y);
        // A negative t means the plane lies behind the ray start, so there is no hit.
        if (t < 0) return null;

        Vector3f_custom hitCustom = ray.start.plusVector(ray.direction.scaledCopy(t));

        return new Pose(hitCustom.toArray(), pose.getRotationQuaternion());
    }

    /**
     * Same as getPoseAtPoint with the cached screen centre, so it rejects hits outside the wall.
     */
    public  static Pose getPoseAtScreenCenter(Wall wall) {
        return getPoseAtPoint(wall, screenCenter);
    }

    public static Pose getPoseAtPoint(Wall wall, Vector2f_custom screenPoint) {
        return getPoseAtPointChecked(wall, screenPoint, false);
    }

    /**
     * Same ray–plane intersection as getPoseAtScreenPoint, but against the wall's frame, with an
     * extra inside test on the hit point.
     */
    public static Pose getPoseAtPointChecked(Wall wall, Vector2f_custom screenPoint, boolean allowHidden) {
        Segment ray = ScreenRayCaster.unprojectRay(
                screenPoint,
                new Vector2f(screenWidth, screenHeight),
                viewProjectionMatrix
        );

        float[] Y = wall.frame.getYAxis();
        if (Math.abs(ray.direction.dotArray(Y)) < 0.01745f) return null;

        float t = ( - ( - new Vector3f_custom(Y).dotArray(wall.frame.getTranslation())) - ray.start.dotArray(Y) ) / ray.direction.dotArray(Y);
        if (t < 0) return null;

        Vector3f_custom hitCustom = ray.start.plusVector(ray.direction.scaledCopy(t));

        // A hit outside the wall is dropped unless allowHidden is set.
        if (wall.isOutside(hitCustom) && !allowHidden) return null;

        return new Pose(hitCustom.toArray(), wall.frame.getRotationQuaternion());
    }

    /**
     * Takes a prepared ray instead of a pixel; the plane, the parallel threshold, the t test and
     * the wall test match getPoseAtPointChecked.
     */
    public static Pose getPoseOnRay(Wall wall, Segment ray, boolean allowHidden) {

        float[] Y = wall.frame.getYAxis();
        if (Math.abs(ray.direction.dotArray(Y)) < 0.01745f) return null;

        float t = ( - ( - new Vector3f_custom(Y).dotArray(wall.frame.getTranslation())) - ray.start.dotArray(Y) ) / ray.direction.dotArray(Y);
        if (t < 0) return null;

        Vector3f_custom hitCustom = ray.start.plusVector(ray.direction.scaledCopy(t));

        if (wall.isOutside(hitCustom) && !allowHidden) return null;

        return new Pose(hitCustom.toArray(), wall.frame.getRotationQuaternion());
    }

    public static Pose getPoseAtCenterChecked(Wall wall, boolean allowHidden) {
        return getPoseAtPointChecked(wall, screenCenter, allowHidden);
    }


    /**
     * Unprojects pixel (x, y) using screenSize, which setupCamera sets to the same width and
     * height as screenWidth and screenHeight.
     */
    public static Segment screenRayAt(float x, float y) {
        return ScreenRayCaster.unprojectRay(
                new Vector2f_custom(x, y),
                screenSize,
                viewProjectionMatrix
        );
    }

    /**
     * Returns the successor in the same ring that cycleUnit uses, without changing or saving the
     * shared unit.
     */
    public static Unit getNextUnit(Unit unit) {
        switch (unit) {
            case CENTIMETERS:   return Unit.METERS;
            case METERS:        return Unit.MILLIMETERS;
            case MILLIMETERS:   return Unit.INCHES;
            case INCHES:        return Unit.FOOT;
            case FOOT:          return Unit.YARD;
            case YARD:          return Unit.CENTIMETERS;
        }
        return null;
    }

    /**
     * Formats a value already converted to the unit: metres, feet and yards show two decimals and
     * inches one, while centimetres are rounded to whole numbers; millimetres are rounded to tens.
     * Large integer parts switch to formatScientific, so 123456.7 cm gives "1.2·10⁵" and 12346.2
     * mm rounds to 12350 and gives "1.2·10⁴". String.format uses the default locale for the
     * decimal separator.
     */
    public static String formatValue(float val, Unit unit) {
        String fractional = String.valueOf(val - (int) val);
        String intPart = String.valueOf((int) val);
        String intPartRounded = String.valueOf(roundToTen((int) val));

        switch (unit) {
            case MILLIMETERS:
                // The length test runs on the rounded digits, so 9996 mm becomes 10000 and takes
                // the scientific form.
                return intPartRounded.length() >= 5 ? formatScientific(roundToTen((int) val)) : intPartRounded;
            case CENTIMETERS:
                return intPart.length() >= 5 ? formatScientific((int) val) : String.format("%.0f", val);
            case METERS:
                return String.format("%.2f", val);
            case INCHES:
                return intPart.length() >= 5 ? formatScientific((int) val) : String.format("%.1f", val);
            case FOOT:
                return String.format("%.2f", val);
            case YARD:
                return String.format("%.2f", val);
        }
        return null;
    }

    /**
     * Returns the suffix of the shared unit whatever mode is passed.
     */
    public static String getUnitSuffixForMode(Mode mode) {
        return getUnitSuffix(unit);
    }

    /**
     * Rebuilds anchorMatrix, localPose and worldToLocalPose from anchorPose; it must rerun
     * whenever anchorPose changes, or the local transforms go stale.
     */
    private void updateAnchorPose() {
        //generate transform from ANCHOR to world(main)-coordinates:
        anchorPose.toMatrix(anchorMatrix, 0);
        localPose = new Pose(anchorPose.getTranslation(), anchorPose.getRotationQuaternion());
        worldToLocalPose = localPose.inverse();
    }

    // Constructor
    public RulerOverlay(Activity activity, int color) {
        // Keeps the activity; the other constructor leaves it null.
        this.activity = activity;
        initPaints(color);
    }

    public RulerOverlay(int color) {
        initPaints(color);
    }

    /**
     * Sets state to OFF and creates every paint from the current static sizes, so sizes changed
     * later by rescaleSizes do not reach the paints of an overlay that already exists.
     */
    private void initPaints(int color) {
        this.color = color;
        state = State.OFF;
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(AppData.textColor);
        textPaint.setTextSize(textSize);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(AppData.pvsBcgColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // Copies backgroundPaint before recolouring it, so the highlight keeps the fill style and
        // antialiasing.
        highlightPaint = new Paint(backgroundPaint);
        highlightPaint.setColor(AppData.heightBcgColor);

        // Copy of textPaint in white, keeping its text size.
        whiteTextPaint = new Paint(textPaint);
        whiteTextPaint.setColor(Color.WHITE);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);
        circlePaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAntiAlias(true);

        translucentPaint = new Paint();
        translucentPaint.setAntiAlias(true);
        translucentPaint.setColor(color);
        // Alpha 100 of 255 keeps the ruler colour but lets the camera image show through;
        // faintPaint uses 60 for a lighter fill.
        translucentPaint.setAlpha(100);
        translucentPaint.setStyle(Paint.Style.FILL);

        faintPaint = new Paint();
        faintPaint.setAntiAlias(true);
        faintPaint.setColor(color);
        faintPaint.setAlpha(60);
        faintPaint.setStyle(Paint.Style.FILL);

        thickStrokePaint = new Paint();
        thickStrokePaint.setAntiAlias(true);
        thickStrokePaint.setColor(color);
        thickStrokePaint.setStyle(Paint.Style.STROKE);
        thickStrokePaint.setStrokeWidth(thickStrokeWidth);

        thinStrokePaint = new Paint();
        thinStrokePaint.setAntiAlias(true);
        thinStrokePaint.setColor(color);
        thinStrokePaint.setStyle(Paint.Style.STROKE);
        thinStrokePaint.setStrokeWidth(thinStrokeWidth);
    }

    /**
     * Must run each frame before any overlay projects, clips or calls updateLocalState, since all
     * of them read the static camera and screen fields it sets. drawingX and drawingY replace
     * designSize.
     */
    public static void setupCamera(Pose pose, float[] viewMatrix, float[] projMatrix, int width, int height, int drawingX, int drawingY) {
        cameraPose = pose;
        screenWidth = width;
        screenHeight = height;

        designSize.set(drawingX, drawingY);
        designAspect = designSize.x/designSize.y;

        screenSize.set(width, height);
        try {
            screenAspect = screenSize.x / screenSize.y; //aspect ratio
        } catch (Exception e) { e.printStackTrace(); }

        // Ratio of the design aspect to the real screen aspect, recomputed whenever either size
        // changes.
        aspectCorrection = designAspect/screenAspect;

        edgeMargin = 0.0f;

        // The edge rays below need this frame's matrices.
        Matrix.multiplyMM(viewProjectionMatrix, 0, projMatrix, 0, viewMatrix, 0);

        // Screen edge points
        screenCenter = new Vector2f_custom(screenWidth*0.5f, screenHeight*0.5f);
        // Screen y grows downward, so −edgeMargin is the top border and screenHeight + edgeMargin
        // is the bottom.
        centerRay = ScreenRayCaster.unprojectRay(new Vector2f_custom(screenCenter.x, screenCenter.y), new Vector2f(width, height), viewProjectionMatrix);
        topLeftRay = ScreenRayCaster.unprojectRay(new Vector2f_custom(-edgeMargin, -edgeMargin), new Vector2f(width, height), viewProjectionMatrix);
        bottomLeftRay = ScreenRayCaster.unprojectRay(new Vector2f_custom(-edgeMargin, screenHeight + edgeMargin), new Vector2f(width, height), viewProjectionMatrix);
        topRightRay = ScreenRayCaster.unprojectRay(new Vector2f_custom(screenWidth + edgeMargin, -edgeMargin), new Vector2f(width, height), viewProjectionMatrix);
        bottomRightRay = ScreenRayCaster.unprojectRay(new Vector2f_custom(screenWidth + edgeMargin, screenHeight + edgeMargin), new Vector2f(width, height), viewProjectionMatrix);

        // Screen edge segments
        topEdge = new Vector2f_custom[]{new Vector2f_custom(-edgeMargin, -edgeMargin), new Vector2f_custom(screenWidth + edgeMargin, -edgeMargin)};
        bottomEdge = new Vector2f_custom[]{new Vector2f_custom(-edgeMargin, screenHeight + edgeMargin), new Vector2f_custom(screenWidth + edgeMargin, screenHeight + edgeMargin)};
        leftEdge = new Vector2f_custom[]{new Vector2f_custom(-edgeMargin, -edgeMargin), new Vector2f_custom(-edgeMargin, screenHeight + edgeMargin)};
        rightEdge = new Vector2f_custom[]{new Vector2f_custom(screenWidth + edgeMargin, -edgeMargin), new Vector2f_custom(screenWidth + edgeMargin, screenHeight + edgeMargin)};

        // Screen edge planes
        topPlaneNormal.cross(topLeftRay.direction, topRightRay.direction);
        bottomPlaneNormal.cross(bottomLeftRay.direction, bottomRightRay.direction);
        leftPlaneNormal.cross(topLeftRay.direction, bottomLeftRay.direction);
        rightPlaneNormal.cross(topRightRay.direction, bottomRightRay.direction);

        // Normalised so each is a unit normal whatever the ray lengths.
        topPlaneNormal.normalize();
        bottomPlaneNormal.normalize();
        leftPlaneNormal.normalize();
        rightPlaneNormal.normalize();

        // Fresh vectors each frame from the camera pose, read by the clipping methods and
        // updateLocalState.
        cameraZAxis = new Vector3f_custom(cameraPose.getZAxis());
        cameraYAxis = new Vector3f_custom(cameraPose.getYAxis());
        cameraXAxis = new Vector3f_custom(cameraPose.getXAxis());
        cameraPosition = new Vector3f_custom(cameraPose.tx(), cameraPose.ty(), cameraPose.tz());

        // For an OpenGL-style perspective matrix the near distance is P[14]/(P[10] − 1); the
        // factors of two here cancel to that.
        nearClip = projMatrix[14] * 2.0f / (2.0f * projMatrix[10] - 2.0f);
        // Since (P[10] − 1)·nearClip equals P[14], this is P[14]/(P[10] + 1), the far distance.
        farClip = (projMatrix[10] - 1.0f) * nearClip / (projMatrix[10] + 1.0f);

        // Stored after use, so updateLocalState later in the frame multiplies with the same
        // arrays.
        RulerOverlay.viewMatrix = viewMatrix;
        RulerOverlay.projectionMatrix = projMatrix;
    }

    /**
     * Needs the projection's visible flag and a position strictly inside the screen widened by
     * edgeMargin; a point exactly on the border counts as off screen.
     */
    public static boolean isOnScreen(WorldToScreen.ProjectedPoint pp) {
        if (!pp.visible) return false;
        return pp.point.x > -edgeMargin
                && pp.point.x < screenWidth + edgeMargin
                && pp.point.y > -edgeMargin
                && pp.point.y < screenHeight + edgeMargin;
    }

    /**
     * Null-safe: a missing ruler counts as inactive.
     */
    public static boolean isRulerActive(RulerOverlay r) {
        return r != null && r.isActive();
    }

    // A ruler takes no touches until it has projected its points.
    public static boolean isLocked(RulerOverlay r) {
        return r.getAllScreenPoints() == null;
    }

    /**
     * Projects the wall's centre with the shared view-projection matrix and keeps the visibility
     * flag.
     */
    public static WorldToScreen.ProjectedPoint projectWall(Wall wall) {
        return projectToScreenResult(wall.center);
    }

    /**
     * Null-safe inequality: two nulls are equal, one null differs, otherwise equals decides.
     */
    public static boolean notEqual(Object a, Object b) {
        if (a == null && b != null)   return true;
        if (a != null && b == null)   return true;
        if (a == null && b == null)   return false;
        return !a.equals(b);
    }

    /**
     * Trims a 3D line to its on-screen part, given its projected screen edge and a visibility flag
     * per end. Each border crossing of the screen edge, passed with the line's ends to
     * Intersections.rayPlaneIntersection, gives a 3D hit. If both ends are visible the input array
     * itself is returned, and if there is no usable crossing the result is null.
     */
    public static Vector3f_custom[] clipEdgesToScreen(Vector3f_custom[] line, Vector2f_custom[] edge, boolean[] visible) {
        Vector2f_custom snappedTop = Intersections.segmentIntersection(topEdge, edge);
        Vector2f_custom snappedBottom = Intersections.segmentIntersection(bottomEdge, edge);
        Vector2f_custom snappedLeft = Intersections.segmentIntersection(leftEdge, edge);
        Vector2f_custom snappedRight = Intersections.segmentIntersection(rightEdge, edge);

        // Both visible
        if (visible[0] && visible[1]) {
            return line;
        }

        // The screen-space edge is tested against all four screen borders. If it crosses none of
        // them, null comes back.
        if (snappedLeft == null && snappedBottom == null && snappedRight == null && snappedTop == null) {
            return null;
        }
        // Get intersections
        Vector3f_custom hitTop = Intersections.rayPlaneIntersection(snappedTop, line[0], line[1]);
        Vector3f_custom hitBottom = Intersections.rayPlaneIntersection(snappedBottom, line[0], line[1]);
        Vector3f_custom hitLeft = Intersections.rayPlaneIntersection(snappedLeft, line[0], line[1]);
        Vector3f_custom hitRight = Intersections.rayPlaneIntersection(snappedRight, line[0], line[1]);

        // Crossings found in 2D may still fail to give 3D hits; with none of them there is nothing
        // to return.
        if (hitTop == null && hitBottom == null && hitLeft == null && hitRight == null) {
            return null;
        }
        // The first crossing in the order top, left, right, bottom becomes the main hit; its 3D
        // value can be null if only the 2D test passed.
        Vector3f_custom hitMain = null;
        if(snappedTop != null) {
            hitMain = hitTop;
        } else if (snappedLeft != null) {
            hitMain = hitLeft;
        } else if (snappedRight != null) {
            hitMain = hitRight;
        } else if (snappedBottom != null) {
            hitMain = hitBottom;
        }

        // One visible, one off
        if ((visible[0] ^ visible[1])) {
            // The visible end is kept and the hidden end is replaced by the main crossing.
            if (visible[0]) {
                return new Vector3f_custom[]{line[0], hitMain};
            } else {
                return new Vector3f_custom[]{hitMain, line[1]};
            }
        }

        // Both off - the second end is the last other edge hit, checked top, bottom, left, right
        Vector3f_custom[] result = new Vector3f_custom[2];
        // result[1] stays null when no other border gives a hit distinct from the main one.
        result[0] = hitMain;
        if (snappedTop != null && hitTop != null && !hitTop.equals(hitMain)) {
            result[1] = hitTop;
        }
        if (snappedBottom != null && hitBottom != null && !hitBottom.equals(hitMain)) {
            result[1] = hitBottom;
        }
        if (snappedLeft != null && hitLeft != null && !hitLeft.equals(hitMain)) {
            result[1] = hitLeft;
        }
        if (snappedRight != null && hitRight != null && !hitRight.equals(hitMain)) {
            result[1] = hitRight;
        }
        return result;
    }

    /**
     * Returns the smaller value; for equal values b is returned.
     */
    public static float minValue(float a, float b) {
        return a > b ? b : a;
    }

    /**
     * Multiplier from metres: 2.5 m becomes 250 cm, or 98.4 in (2.5 × 39.37008). The fallback of
     * 100 matches centimetres.
     */
    public static float getUnitScale(Unit unit) {
        if (unit == null) AppSettings.initUnits();
        switch (unit) {
            case METERS: return 1f;
            case MILLIMETERS: return 1000f;
            case CENTIMETERS: return 100f;
            case INCHES: return 39.37008f;
            case FOOT: return 3.28084f;
            case YARD: return 1.0936133f;
        }
        return 100f;
    }

    /**
     * Same centre ray and wall plane as getPoseAtCenterChecked, but a hit outside the wall is kept
     * with a visible flag of false instead of being dropped.
     */
    public static PoseHit getPoseWithVisibility(Wall wall) {
        Segment ray = ScreenRayCaster.unprojectRay(
                screenCenter,
                new Vector2f(screenWidth, screenHeight),
                viewProjectionMatrix
        );

        float[] Y = wall.frame.getYAxis();
        if (Math.abs(ray.direction.dotArray(Y)) < 0.01745f) return null;

        float t = ( - ( - new Vector3f_custom(Y).dotArray(wall.frame.getTranslation())) - ray.start.dotArray(Y) ) / ray.direction.dotArray(Y);
        if (t < 0) return null;

        Vector3f_custom hitCustom = ray.start.plusVector(ray.direction.scaledCopy(t));

        // The visibility flag is the negation of isOutside's result, which is the same test that
        // getPoseAtPointChecked uses to return null.
        return new PoseHit(new Pose(hitCustom.toArray(), wall.frame.getRotationQuaternion()), !wall.isOutside(hitCustom));
    }

    /**
     * Formats with the shared unit, loading it first when unset.
     */
    public static String formatCurrentValue(float val) {
        if (unit == null) AppSettings.initUnits();
        return formatValue(val, unit);
    }

    /**
     * Return null here; overlays that hold points override these two methods.
     */
    public List<Vector3f_custom> getPoints() { return null; }

    public List<Vector3f_custom> getWorldPoints() { return null; }

    /**
     * Maps exponents 1 to 14 to superscript digits; any other value, including 0, gives a
     * superscript zero. formatScientific passes the digit count minus one.
     */
    public static String toSuperscript(int exponent) {
        switch (exponent) {
            case 1: return "\u00B9";
            case 2: return "\u00B2";
            case 3: return "\u00B3";
            case 4: return "\u2074";
            case 5: return "\u2075";
            case 6: return "\u2076";
            case 7: return "\u2077";
            case 8: return "\u2078";
            case 9: return "\u2079";
            case 10: return "\u00B9\u2070";
            case 11: return "\u00B9\u00B9";
            case 12: return "\u00B9\u00B2";
            case 13: return "\u00B9\u00B3";
            case 14: return "\u00B9\u2074";
            default: return "\u2070";
        }
    }

    /**
     * Scales the drawing sizes by the ratio of the given width to AppData.screenSize.x. Each value
     * starts again from a fixed base, so calling this twice with the same width gives the same
     * sizes. Paints that already exist keep their old widths and text sizes, because initPaints
     * copied the values when they were created.
     */
    public static void rescaleSizes(int wScreen, int hScreen) {
        float scale = wScreen/AppData.screenSize.x;

        padding = scale*16f;
        baseInnerPadding = scale*12f;

        arrowSize = scale*30f;
        arrowOffset = scale*25.98f;
        verticalPadding = scale*20f;
        // Integer sizes are truncated: at a scale of 1.5, thickStrokeWidth is (int)9.0 = 9,
        // textSize is 75, and padding becomes 24.
        thickStrokeWidth = (int)(scale*6);

        thinStrokeWidth = (int)(scale*2);

        smallCircleRadius = scale*baseSmallRadius;
        circleRadius = scale*baseCircleRadius;
        labelSize = (int)(scale*baseLabelSize);
        tickHeight = (int)(scale*baseTickHeight);
        strokeWidth = (int)(scale*baseStrokeWidth);
        textSize = (int)(scale*baseTextSize);

        tickSpacing = baseTickSpacing * scale;
        // Tick lengths and closeDistance follow tickSpacing; at scale 1.5 the spacing is 90, so
        // major is 288, minor is 9 and closeDistance is 63 pixels.
        majorTickLength = tickSpacing*3.2f;
        minorTickLength = tickSpacing*0.1f;
        closeDistance = tickSpacing*.7f;
        labelPadding = padding;
        labelInnerPadding = baseInnerPadding;

        // The tip offsets are recreated here and stay null until the first call, so drawArrowLabel
        // needs this to have run.
        rightArrowTipA = arrowDirMinus30.scale_ret(arrowSize);
        rightArrowTipB = arrowDir30.scale_ret(arrowSize);
        upArrowTipA = arrowDirMinus120.scale_ret(arrowSize);
        upArrowTipB = arrowDirMinus60.scale_ret(arrowSize);
        leftArrowTipA = arrowDirMinus150.scale_ret(arrowSize);
        leftArrowTipB = arrowDir150.scale_ret(arrowSize);
        downArrowTipA = arrowDir120.scale_ret(arrowSize);
        downArrowTipB = arrowDir60.scale_ret(arrowSize);
    }

    /**
     * Returns the larger value; for equal values a is returned.
     */
    public static float maxValue(float a, float b) {
        return a < b ? b : a;
    }

    /**
     * Returns only the pixel position and drops the visible flag; projectToScreenResult keeps it.
     */
    public static Vector2f_custom projectToScreen(Vector3f_custom pt3D) {
        return WorldToScreen.projectToViewport(viewProjectionMatrix, pt3D, screenWidth, screenHeight).point;
    }

    /**
     * Inverse of getUnitCode for codes 1 to 5; any other code, including 0, gives CENTIMETERS.
     */
    public static Unit getUnitFromCode(int code) {
        switch (code) {
            case 1:             return Unit.METERS;
            case 2:             return Unit.MILLIMETERS;
            case 3:             return Unit.INCHES;
            case 4:             return Unit.FOOT;
            case 5:             return Unit.YARD;
            default:            return Unit.CENTIMETERS;
        }
    }

    /**
     * Per-frame and edit hooks with empty bodies, for overriding.
     */
    public void onFrame(MagnifierTexture source) {}

    public void onPointMoved(int index, Vector3f_custom pt) {}

    /**
     * Side of the tip on which drawArrowLabel puts the arrowhead base and the label.
     */
    public static enum ArrowDirection { LEFT, RIGHT, UP, DOWN }

    /**
     * Drawing hook with an empty body, for overriding.
     */
    public void onDraw(Canvas canvas) {}

    public static enum Winding { CW, CCW, }

    public static enum Visibility { ON, OFF }

    /**
     * Returns null here, which makes getAllScreenPoints null and isLocked true until an override
     * supplies points.
     */
    public List<WorldToScreen.ProjectedPoint> getScreenPoints() { return null; }

    /**
     * Returns a space followed by the unit's label from AppData; the fallback is the centimetre
     * label.
     */
    public static String getUnitSuffix(Unit unit) {
        switch (unit) {
            case METERS:        return " "+AppData.unitMeters;
            case CENTIMETERS:   return " "+AppData.unitCentimeters;
            case MILLIMETERS:   return " "+AppData.unitMillimeters;
            case INCHES:        return " "+AppData.unitInches;
            case FOOT:          return " "+AppData.unitFeet;
            case YARD:          return " "+AppData.unitYards;
        }

        return " "+AppData.unitCentimeters;
    }

    /**
     * Projects a world point with the shared view-projection matrix and keeps the projection's
     * visible flag.
     */
    public static WorldToScreen.ProjectedPoint projectToScreenResult(Vector3f_custom pt3D) {
        return WorldToScreen.projectToViewport(viewProjectionMatrix, pt3D, screenWidth, screenHeight);
    }

    public static enum Unit { CENTIMETERS, METERS, MILLIMETERS, INCHES, FOOT, YARD }

    /**
     * Writes the value as a one-decimal coefficient times a power of ten, with the exponent set to
     * the digit count minus one. For 12350 that is exponent 4 and coefficient 1.235, which gives
     * "1.2·10⁴".
     */
    private static String formatScientific(int val) {
        int exponent = String.valueOf(val).length()-1;
        String exponentSuperscript = "10"+toSuperscript(exponent);
        float coeff = (float) ((float) val / Math.pow(10, exponent));
        return String.format("%.1f", coeff) + "\u00B7" + exponentSuperscript;
    }

    /**
     * New overlays start at OFF; isActive treats every state except END as active once the overlay
     * is initialized.
     */
    public static enum State { OFF, START, PROCESS, CREATE_NODE, END, }

    /**
     * Unit suffix followed by a superscript two, as in " m²".
     */
    public static String getAreaLabel(Unit unit) {
        return getUnitSuffix(unit) + "\u00B2";
    }

    /**
     * Rounds to the nearest ten, with a remainder of 5 going up: 1235 becomes 1240 and 1234
     * becomes 1230.
     */
    private static int roundToTen(int num) {
        int rem = num % 10;

        if (rem == 0) {
            return num;
        }
        if (rem >= 5) {
            return num - rem + 10;
        } else {
            return num - rem;
        }
    }

    /**
     * Unit suffix followed by character 179, the Latin-1 and Unicode superscript three, for volume
     * labels.
     */
    public static String getVolumeLabel(Unit unit) {
        return getUnitSuffix(unit) + (char)179;
    }

    public static enum Mode { POLYGON, HEIGHT, ROOM, WINDOW, DOOR }

    /**
     * Returns a new empty list for a null controller; otherwise it returns the controller's own
     * list.
     */
    public static List<RulerOverlay> getRulers(RoomRuler controller) {
        List<RulerOverlay> list = new ArrayList<>();
        if (controller == null) return list;
        return controller.getAllShapes();
    }

    /**
     * Persistable code for each unit, in enum order; getUnitFromCode reverses it.
     */
    public static int getUnitCode(Unit unit) {
        switch (unit) {
            case CENTIMETERS:   return 0;
            case METERS:        return 1;
            case MILLIMETERS:   return 2;
            case INCHES:        return 3;
            case FOOT:          return 4;
            case YARD:          return 5;
        }
        return 0;
    }

    /**
     * Moves the point from anchor-local to world space by applying localPose, overwriting the
     * argument.
     */
    public void fromOriginInPlace(Vector3f_custom pt) {
        pt.set(localPose.transformPoint(pt.toArray()));
    }

    /**
     * Cuts a world-space polyline at the camera's near plane, using each point's projected visible
     * flag as its side of the plane. If every point is visible the same list instance comes back,
     * if none is visible an empty list comes back, and otherwise the visible runs are returned
     * with plane hits at each crossing. For A visible, B hidden and C visible the output is [A,
     * hit(AB), hit(BC), C].
     */
    public static List<Vector3f_custom> clipToNearPlane(List<Vector3f_custom> worldPoints) {
        List<ProjectedPoint> projected = new ArrayList<>();

        for (int i = 0; i < worldPoints.size(); i++) {
            projected.add(projectToScreenResult(worldPoints.get(i)));
        }

        // Clip to near plane
        List<Vector3f_custom> clipped = new ArrayList<>();

        // The near plane faces along the camera's Z axis and sits nearClip along −Z, the direction
        // an ARCore camera looks.
        Vector3f_custom planeNormal = new Vector3f_custom(cameraZAxis);
        Vector3f_custom planePointWorld = cameraPosition.plusVector(cameraZAxis.scaledCopy(-nearClip));
        // Plane constant −n·p, so a point q lies on the plane when n·q + planeNorm = 0.
        float planeNorm = - planeNormal.dot(planePointWorld);

        boolean hasHidden = false;
        boolean hasVisible = false;
        // After this loop hasHidden is true if any point is hidden and hasVisible is true if any
        // point is visible.
        for (int i = 0; i < projected.size(); i++) {
            ProjectedPoint pp = projected.get(i);

            if (!hasHidden && pp.visible) {
                hasHidden = false;
            } else {
                hasHidden = true;
            }

            if (!hasVisible && !pp.visible) {
                hasVisible = false;
            } else {
                hasVisible = true;
            }
        }
        // NO CLIP needed
        if (!hasHidden) return worldPoints;

        // ALL HIDDEN - CLIP ALL
        if (!hasVisible) return clipped;

        // True until the first piece is written; after that a piece's start is already in the
        // output, so only new points are appended.
        boolean showFirst = true;
        // SOME CLIP needed
        for (int i = 0; i < worldPoints.size()-1; i++) {
            ProjectedPoint ppPrev = projected.get(i);
            ProjectedPoint ppCurrent = projected.get(i+1);
            boolean visiblePrev = ppPrev.visible;
            boolean visibleCurrent = ppCurrent.visible;
            try {
                // ONSCREEN SEGMENT
                if (visiblePrev && visibleCurrent) {
                    // The first fully visible segment adds both ends; later ones add only the end,
                    // because the start was already added.
                    if (showFirst) {
                        clipped.add(worldPoints.get(i));
                        clipped.add(worldPoints.get(i+1));
                    } else {
                        clipped.add(worldPoints.get(i+1));
                    }

                    showFirst = false;
                }
                // HALF VISIBLE SEGMENT
                else if (visiblePrev || visibleCurrent) {
                    Vector3f_custom rayStart = worldPoints.get(i);
                    Vector3f_custom rayEnd = worldPoints.get(i+1);
                    // Unit direction, so t below is the distance from the start: with n = (0,0,1),
                    // the plane at z = −0.1 and the start at z = 0.5 going along −z, t = (−0.1 −
                    // 0.5)/(−1) = 0.6.
                    Vector3f_custom rayDir = rayEnd.minusVector(rayStart).normalizedCopy();
                    float rayNorm = - rayStart.dot(planeNormal);
                    float t = (rayNorm - planeNorm) / rayDir.dot(planeNormal);
                    Vector3f_custom hit = rayStart.plusVector(rayDir.scaledCopy(t));

                    // The first crossing adds whichever end is visible together with the hit,
                    // keeping segment order.
                    if (showFirst) {
                        if (visiblePrev) clipped.add(worldPoints.get(i));
                        clipped.add(hit);
                        if (visibleCurrent){
                            clipped.add(worldPoints.get(i+1));
                        }

                        showFirst = false;
                    } else {
                        // After the first piece, an entering segment adds the hit then the end,
                        // and a leaving one adds the start then the hit.
                        if (visibleCurrent){
                            clipped.add(hit);
                            clipped.add(worldPoints.get(i+1));
                        } else {
                            clipped.add(worldPoints.get(i));
                            clipped.add(hit);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in one segment is printed and that segment skipped, and the loop
                // goes on with the next.
                e.printStackTrace();
            }
        }

        return clipped;
    }

    /**
     * Screen-space counterpart of clipToNearPlane: builds an Android Path from world points,
     * cutting at the near plane. Visible runs become line segments, and each crossing is projected
     * back to pixels.
     */
    public static Path buildPath(List<Vector3f_custom> pts) {
        List<ProjectedPoint> projected = new ArrayList<>();

        for (int i = 0; i < pts.size(); i++) {
            projected.add(projectToScreenResult(pts.get(i)));
        }

        // Clip to near plane
        Vector3f_custom planeNormal = new Vector3f_custom(cameraZAxis);
        Vector3f_custom planePointWorld = cameraPosition.plusVector(cameraZAxis.scaledCopy(-nearClip));
        float planeNorm = - planeNormal.dot(planePointWorld);

        boolean hasHidden = false;
        boolean hasVisible = false;
        for (int i = 0; i < projected.size(); i++) {
            ProjectedPoint pp = projected.get(i);

            if (!hasHidden && pp.visible) {
                hasHidden = false;
            } else {
                hasHidden = true;
            }

            if (!hasVisible && !pp.visible) {
                hasVisible = false;
            } else {
                hasVisible = true;
            }
        }
        Path path = new Path();
        if (!hasHidden) {
            // When nothing is hidden the list must hold at least one point, since its first
            // projection starts the path.
            Vector2f_custom p0 = projected.get(0).point;
            path.moveTo(p0.x, p0.y);

            for (int i = 1; i < projected.size(); i++) {
                Vector2f_custom pi = projected.get(i).point;
                path.lineTo(pi.x, pi.y);
            }
            return path;
        } else {
            // ALL HIDDEN - CLIP ALL
            if (!hasVisible) return path;

            boolean showFirst = true;
            // SOME CLIP needed
            for (int i = 0; i < pts.size()-1; i++) {
                ProjectedPoint ppPrev = projected.get(i);
                ProjectedPoint ppCurrent = projected.get(i+1);
                boolean visiblePrev = ppPrev.visible;
                boolean visibleCurrent = ppCurrent.visible;
                try {
                    // ONSCREEN SEGMENT
                    if (visiblePrev && visibleCurrent) {
                        // The first visible piece opens the path with moveTo; the pieces after it
                        // continue with lineTo.
                        if (showFirst) {
                            path.moveTo(ppPrev.point.x, ppPrev.point.y);
                            path.lineTo(ppCurrent.point.x, ppCurrent.point.y);

                            showFirst = false;
                        } else {
                            path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                        }
                    }
                    // HALF VISIBLE SEGMENT
                    else if (visiblePrev || visibleCurrent) {
                        Vector3f_custom rayStart = pts.get(i);
                        Vector3f_custom rayEnd = pts.get(i+1);
                        Vector3f_custom rayDir = rayEnd.minusVector(rayStart).normalizedCopy();
                        float rayNorm = - rayStart.dot(planeNormal);

                        float t = (rayNorm - planeNorm) / rayDir.dot(planeNormal);

                        Vector3f_custom hitCustom = rayStart.plusVector(rayDir.scaledCopy(t));
                        // The near-plane hit is projected back to pixels with the shared
                        // view-projection matrix.
                        Vector2f_custom hit = projectToScreenResult(hitCustom).point;

                        if (showFirst) {
                            if (visibleCurrent){
                                path.moveTo(hit.x, hit.y);
                                path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                            } else {
                                path.moveTo(ppPrev.point.x, ppPrev.point.y);
                                path.lineTo(hit.x, hit.y);
                            }
                            showFirst = false;
                        } else {
                            // lineTo rather than moveTo, so the path joins the exit hit of a
                            // hidden stretch straight to the next entry hit.
                            path.lineTo(hit.x, hit.y);
                            if (visibleCurrent){
                                path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * True when the pose's unit Y axis has a dot product with world up above the threshold, that
     * is, when the pose's Y points close to up.
     */
    public static boolean isVertical(Pose pose) {
        Vector3f_custom Y = new Vector3f_custom(pose.getYAxis());
        return Y.normalizedCopy().dot(worldUp) > 0.9396926f;
    }

    /**
     * Same as getPoseAtScreenPoint at the centre, with the centre recomputed from the current
     * screen size rather than read from screenCenter.
     */
    public static Pose getCenterPoseOnPlane(Pose screenCenterPlanePose) {
        return getPoseAtScreenPoint(screenCenterPlanePose, new Vector2f_custom(screenWidth*0.5f, screenHeight*0.5f));
    }

    /**
     * Returns {minX, minY, maxX, maxY}; an empty list leaves the starting extremes, so the
     * minimums exceed the maximums.
     */
    public static float[] getBounds(List<Vector2f_custom> cornersOfRec) {
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE}; // minX, minY, maxX, maxY
        for (Vector2f_custom corner : cornersOfRec) {
            if (corner.x < bounds[0]) bounds[0] = corner.x; // minX
            if (corner.y < bounds[1]) bounds[1] = corner.y; // minY
            if (corner.x > bounds[2]) bounds[2] = corner.x; // maxX
            if (corner.y > bounds[3]) bounds[3] = corner.y; // maxY
        }
        return bounds;
    }

    /**
     * Extra points for room and height modes; null here, which makes getAllScreenPoints return
     * only the main points.
     */
    public List<ProjectedPoint> getAuxiliaryScreenPoints() { return null; }

    public List<Vector3f_custom> getAuxiliaryWorldPoints() { return null; }

    /**
     * Callback set through setDrawer for custom canvas drawing.
     */
    public interface Drawer { void draw(Canvas canvas); }

    public boolean isInitialized() { return initialized; }

    public float getOffset() { return 0; }

    /**
     * Active means attached and not finished: both the initialized flag and a state other than END
     * are needed.
     */
    public boolean isActive() { return initialized && state != State.END; }

    /**
     * Pose on a wall plane plus whether it lies inside the wall, as produced by
     * getPoseWithVisibility.
     */
    public static class PoseHit {
        public Pose pose;
        public boolean visible;

        public PoseHit(Pose pose, boolean visible) {
            this.pose = pose;
            this.visible = visible;
        }
    }

    /**
     * Volume suffix for the shared unit, loading the unit first when unset.
     */
    public String getCurrentVolumeLabel() {
        if (unit == null) AppSettings.initUnits();
        return getVolumeLabel(unit);
    }

    public String getCurrentUnitSuffix() {
        if (unit == null) AppSettings.initUnits();
        return getUnitSuffix(unit);
    }

    public boolean isRoomMode() {
        return mode == Mode.ROOM;
    }

    public boolean isHeightMode() {
        return mode == Mode.HEIGHT;
    }

    /**
     * In ROOM or HEIGHT mode with auxiliary points, returns a new list of the main points followed
     * by the auxiliary ones, so 4 main and 2 auxiliary points give 6. Otherwise it returns the
     * main list itself, and null when there are no main points.
     */
    public List<WorldToScreen.ProjectedPoint> getAllScreenPoints() {
        List<WorldToScreen.ProjectedPoint> screenPoints = getScreenPoints();
        if (screenPoints == null) return null;
        if (isRoomMode() || isHeightMode()) {
            List<WorldToScreen.ProjectedPoint> auxPoints = getAuxiliaryScreenPoints();
            if (auxPoints != null) {
                List<WorldToScreen.ProjectedPoint> combined =
                        new ArrayList<>(screenPoints.size() + auxPoints.size());
                combined.addAll(screenPoints);
                combined.addAll(auxPoints);
                return combined;
            }
        }
        return screenPoints;
    }

    /**
     * Same clipping as buildPath but in this overlay's anchor frame: the points and their
     * projections are expected in local coordinates, as projectPointToScreen produces them.
     * Near-plane hits are projected with mvpMatrix and the given size. updateLocalState must have
     * run so that localZAxis and mvpMatrix are current.
     */
    public Path buildScreenPath(List<Vector3f_custom> points, List<WorldToScreen.ProjectedPoint> projected, int width, int height) {
        // The camera Z axis and the near-plane point are both moved into the anchor frame, so the
        // plane test matches local points.
        Vector3f_custom planeNormal = new Vector3f_custom(localZAxis);
        Vector3f_custom planePointWorld = cameraPosition.plusVector(cameraZAxis.scaledCopy(-nearClip));
        Vector3f_custom planePoint = toLocalPoint(planePointWorld);
        float planeNorm = - planeNormal.dot(planePoint);
        boolean hasHidden = false;
        boolean hasVisible = false;
        for (int i = 0; i < projected.size(); i++) {
            WorldToScreen.ProjectedPoint pp = projected.get(i);
            if (!hasHidden && pp.visible) {
                hasHidden = false;
            } else {
                hasHidden = true;
            }
            if (!hasVisible && !pp.visible) {
                hasVisible = false;
            } else {
                hasVisible = true;
            }
        }
        Path path = new Path();
        if (!hasHidden) {
            Vector2f_custom p0 = projected.get(0).point;
            path.moveTo(p0.x, p0.y);
            for (int i = 1; i < projected.size(); i++) {
                Vector2f_custom pi = projected.get(i).point;
                path.lineTo(pi.x, pi.y);
            }
        } else {
            // Nothing visible gives an empty path.
            if (!hasVisible) return path;
            boolean showFirst = true;
            for (int i = 0; i < points.size() - 1; i++) {
                WorldToScreen.ProjectedPoint ppPrev = projected.get(i);
                WorldToScreen.ProjectedPoint ppCurrent = projected.get(i + 1);
                boolean visiblePrev = ppPrev.visible;
                boolean visibleCurrent = ppCurrent.visible;
                try {
                    if (visiblePrev && visibleCurrent) {
                        if (showFirst) {
                            path.moveTo(ppPrev.point.x, ppPrev.point.y);
                            path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                            showFirst = false;
                        } else {
                            path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                        }
                    } else if (visiblePrev || visibleCurrent) {
                        Vector3f_custom rayStart = points.get(i);
                        Vector3f_custom rayEnd = points.get(i + 1);
                        Vector3f_custom rayDir = rayEnd.minusVector(rayStart).normalizedCopy();
                        float rayNorm = - rayStart.dot(planeNormal);
                        float t = (rayNorm - planeNorm) / rayDir.dot(planeNormal);
                        Vector3f_custom hitCustom = rayStart.plusVector(rayDir.scaledCopy(t));
                        // Hits are local points, so they go through mvpMatrix, which includes the
                        // anchor transform, rather than the shared view-projection matrix.
                        Vector2f_custom hit = WorldToScreen.projectToViewport(mvpMatrix, hitCustom, width, height).point;
                        if (showFirst) {
                            if (visibleCurrent){
                                path.moveTo(hit.x, hit.y);
                                path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                            } else {
                                path.moveTo(ppPrev.point.x, ppPrev.point.y);
                                path.lineTo(hit.x, hit.y);
                            }
                            showFirst = false;
                        } else {
                            path.lineTo(hit.x, hit.y);
                            if (visibleCurrent){
                                path.lineTo(ppCurrent.point.x, ppCurrent.point.y);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Applies worldToLocalPose, the same transform as toLocalPoint, to a raw float array and wraps
     * the result in a new vector.
     */
    public Vector3f_custom pointFromLocalCoords(float[] localCoords) {
        float[] worldCoords = worldToLocalPose.transformPoint(localCoords);
        return new Vector3f_custom(worldCoords);
    }

    /**
     * Intersects the polyline with the vertical plane through the camera that contains the ray,
     * keeping hits in front of the camera, and returns the one nearest to the camera.
     * For a positive cache index the result is cached and returned again when nothing is hit.
     */
    public SegmentHit nearestPlaneCrossing(List<Vector3f_custom> points, Segment ray, int cacheIndex) {
        // up × ray direction is horizontal, so the plane through the camera with this normal is
        // vertical and contains both up and the ray direction.
        Vector3f_custom planeNormal = new Vector3f_custom();
        planeNormal.cross(worldUp, ray.direction);
        planeNormal.normalize();
        // normal × up equals the horizontal part of the ray direction, d − up(d·up), with unit
        // length because the normal is perpendicular to up.
        Vector3f_custom forward = new Vector3f_custom();
        forward.cross(planeNormal, worldUp);
        List<SegmentHit> hits = new ArrayList<>();
        for (int i = 0; i < points.size() - 1; i++) {
            Intersection hit = linePlaneIntersection(planeNormal, cameraPosition, points.get(i), points.get(i + 1));
            // Keeps only crossings ahead of the camera measured horizontally along the ray; the
            // segment index i records which segment was crossed.
            if (hit != null && forward.dot(hit.point.minusVector(cameraPosition)) > 0) {
                hits.add(new SegmentHit(i, hit));
            }
        }
        if (hits.size() == 0) {
            // cacheIndex must stay below 6, the cache length. On a miss the cached hit is reused,
            // or, if none exists yet, a placeholder at the first point with t 0 on segment 0 is
            // stored, which needs a non-empty list.
            if (cacheIndex > 0) {
                if (cachedHits[cacheIndex] == null) {
                    cachedHits[cacheIndex] = new SegmentHit(0, new Intersection(0, points.get(0)));
                }
                return cachedHits[cacheIndex];
            }
            return null;
        }
        // Sorts by straight-line distance from the camera, nearest first.
        Collections.sort(hits, new Comparator<SegmentHit>() {
            @Override
            public int compare(SegmentHit first, SegmentHit second) {
                float diff = first.hit.point.distanceTo(cameraPosition) - second.hit.point.distanceTo(cameraPosition);
                return diff < 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
        if (cacheIndex > 0) {
            cachedHits[cacheIndex] = hits.get(0);
        }
        return hits.get(0);
    }

    /**
     * Inner class, so each instance keeps a reference to the overlay that created it; index is the
     * first point of the crossed segment.
     */
    public class SegmentHit {
        public int index;
        Intersection hit;

        public SegmentHit(int index, Intersection hit) {
            this.index = index;
            this.hit = hit;
        }
    }

    /**
     * Intersects segment start→end with the plane through planePoint. t is measured along the
     * unnormalised segment, so the hit lies between the ends for t in [0, 1]. For normal (1,0,0)
     * through (2,0,0) and a segment from the origin to (4,0,0), t = (2 − 0)/4 = 0.5 and the hit is
     * (2,0,0).
     */
    public Intersection linePlaneIntersection(Vector3f_custom planeNormal, Vector3f_custom planePoint, Vector3f_custom segStart, Vector3f_custom segEnd) {
        Segment ray = new Segment(segStart, segEnd.minusVector(segStart));
        float denom = ray.direction.normalizedCopy().dot(planeNormal);

        // The parallel test uses the normalised direction, so the threshold does not depend on
        // segment length.
        if (Math.abs(denom) < 0.01745f) return null;

        float rayNorm = - planeNormal.dot(planePoint);
        float t = ( - rayNorm - ray.start.dot(planeNormal)) / ray.direction.dot(planeNormal);
        // Hits beyond either end of the segment are rejected.
        if (t < 0 || t > 1) return null;

        Vector3f_custom hit = ray.start.plusVector(ray.direction.scaledCopy(t));

        return new Intersection(t, hit);
    }

    /**
     * Segment parameter and hit point from linePlaneIntersection.
     */
    public class Intersection {
        public float t;
        public Vector3f_custom point;

        public Intersection(float t, Vector3f_custom point) {
            this.t = t;
            this.point = point;
        }
    }

    /**
     * Moves each anchor-local point to world space, then into the frame of rulerPose, and keeps
     * that frame's x and z as 2D coordinates.
     */
    public List<Vector2f_custom> projectToPoseXZ(List<Vector3f_custom> points, Pose rulerPose) {
        List<Vector2f_custom> out = new ArrayList<>();
        float[] customResult = new float[3];

        Pose invRulerPose = rulerPose.inverse();

        for (int i = 0; i < points.size(); i++) {
            Vector3f_custom pt = toOriginPoint(points.get(i));
            invRulerPose.transformPoint(pt.toArray(), 0, customResult, 0);
            out.add(new Vector2f_custom(customResult[0], customResult[2]));
        }

        return out;
    }

    /**
     * Anchor-frame counterpart of clipToNearPlane: the near plane is built from localZAxis and the
     * near-plane point moved into the anchor frame, so the points are tested in that frame. The
     * return rules match clipToNearPlane: the same list when nothing is hidden, an empty one when
     * all are hidden, and clipped runs otherwise.
     */
    public List<Vector3f_custom> clipToScreen(List<Vector3f_custom> worldPoints, List<ProjectedPoint> projected) {
        List<Vector3f_custom> clipped = new ArrayList<>();

        Vector3f_custom planeNormal = new Vector3f_custom(localZAxis);
        Vector3f_custom planePointWorld = cameraPosition.plusVector(cameraZAxis.scaledCopy(-nearClip));
        Vector3f_custom planePoint = toLocalPoint(planePointWorld);
        float planeNorm = - planeNormal.dot(planePoint);

        boolean hasHidden = false;
        boolean hasVisible = false;
        for (int i = 0; i < projected.size(); i++) {
            WorldToScreen.ProjectedPoint pp = projected.get(i);

            if (!hasHidden && pp.visible) {
                hasHidden = false;
            } else {
                hasHidden = true;
            }

            if (!hasVisible && !pp.visible) {
                hasVisible = false;
            } else {
                hasVisible = true;
            }
        }
        // NO CLIP needed
        if (!hasHidden) return worldPoints;

        // ALL HIDDEN - CLIP ALL
        if (!hasVisible) return clipped;

        boolean showFirst = true;
        // SOME CLIP needed
        for (int i = 0; i < worldPoints.size()-1; i++) {
            WorldToScreen.ProjectedPoint ppPrev = projected.get(i);
            WorldToScreen.ProjectedPoint ppCurrent = projected.get(i+1);
            boolean visiblePrev = ppPrev.visible;
            boolean visibleCurrent = ppCurrent.visible;
            try {
                // ONSCREEN SEGMENT
                if (visiblePrev && visibleCurrent) {
                    if (showFirst) {
                        clipped.add(worldPoints.get(i));
                        clipped.add(worldPoints.get(i+1));
                    } else {
                        clipped.add(worldPoints.get(i+1));
                    }

                    showFirst = false;
                }
                // HALF VISIBLE SEGMENT
                else if (visiblePrev || visibleCurrent) {
                    Vector3f_custom rayStart = worldPoints.get(i);
                    Vector3f_custom rayEnd = worldPoints.get(i+1);
                    Vector3f_custom rayDir = rayEnd.minusVector(rayStart).normalizedCopy();
                    float rayNorm = - rayStart.dot(planeNormal);
                    // Distance along the unit segment direction to the local near plane, the same
                    // formula as in clipToNearPlane.
                    float t = (rayNorm - planeNorm) / rayDir.dot(planeNormal);
                    Vector3f_custom hit = rayStart.plusVector(rayDir.scaledCopy(t));

                    if (showFirst) {
                        if (visiblePrev) clipped.add(worldPoints.get(i));
                        clipped.add(hit);
                        if (visibleCurrent){
                            clipped.add(worldPoints.get(i+1));
                        }

                        showFirst = false;
                    } else {
                        if (visibleCurrent){
                            clipped.add(hit);
                            clipped.add(worldPoints.get(i+1));
                        } else {
                            clipped.add(worldPoints.get(i));
                            clipped.add(hit);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in one segment is printed and that segment skipped.
                e.printStackTrace();
            }
        }

        return clipped;
    }
    /**
     * Draws a filled triangular arrowhead at the tip and a white rounded label box beside it, on
     * the side given by arrowDirection. rescaleSizes and initFillPaint must both have run first,
     * since the tip offsets and fillPaint start out null.
     */
    public void drawArrowLabel(Canvas canvas, float tipX, float tipY, String label, ArrowDirection arrowDirection) {
        TextMeasure.measureTextBounds(label, textPaint, textBounds);
        // Half the text height serves as the corner radius and, for LEFT and RIGHT, as the drop
        // from the tip to the baseline.
        float cornerRadius = textBounds.height()*0.5f;
        float halfTextWidth = textBounds.width()*0.5f;

        float labelWidth = textBounds.width();
        float labelHeight = textBounds.height();

        Path arrowPath = new Path();
        arrowPath.moveTo(tipX, tipY);

        // the text origin is moved away from the arrow tip
        float textX = tipX, textY = tipY;
        switch (arrowDirection) {
            case LEFT:
                arrowPath.lineTo(leftArrowTipA.x + tipX, leftArrowTipA.y + tipY);
                arrowPath.lineTo(leftArrowTipB.x + tipX, leftArrowTipB.y + tipY);
                arrowPath.close();

                // drawText takes a baseline, so moving it down by half the text height centres the
                // text roughly on the tip's y.
                textY += cornerRadius;
                // LEFT ends the text arrowOffset + padding left of the tip; RIGHT starts it the
                // same distance to the right, 41.98 px at the base sizes.
                textX = textX - arrowOffset - padding - labelWidth;
                break;
            case RIGHT:
                arrowPath.lineTo(rightArrowTipA.x + tipX, rightArrowTipA.y + tipY);
                arrowPath.lineTo(rightArrowTipB.x + tipX, rightArrowTipB.y + tipY);
                arrowPath.close();

                textY += cornerRadius;
                textX = textX + arrowOffset + padding;
                break;
            case UP:
                arrowPath.lineTo(upArrowTipA.x + tipX, upArrowTipA.y + tipY);
                arrowPath.lineTo(upArrowTipB.x + tipX, upArrowTipB.y + tipY);
                arrowPath.close();

                // UP places the baseline above the arrowhead base with vertical padding, and the
                // text is centred horizontally on the tip.
                textY = textY - arrowOffset - verticalPadding;
                textX -= halfTextWidth;
                break;
            case DOWN:
                arrowPath.lineTo(downArrowTipA.x + tipX, downArrowTipA.y + tipY);
                arrowPath.lineTo(downArrowTipB.x + tipX, downArrowTipB.y + tipY);
                arrowPath.close();

                // DOWN also adds the text height, because the baseline sits at the bottom of the
                // text.
                textY = textY + arrowOffset + labelHeight + verticalPadding;
                textX -= halfTextWidth;
                break;
        }

        // The box wraps the text with padding on the sides and verticalPadding above the text top
        // and below the baseline.
        RectF bgRect = new RectF(textX - padding, textY - labelHeight - verticalPadding, labelWidth + textX + padding, verticalPadding + textY);

        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, whitePaint);
        // The arrowhead is drawn after the box, so it stays on top where they overlap.
        canvas.drawPath(arrowPath, fillPaint);

        canvas.drawText(label, textX, textY, textPaint);
    }

    private final static String degreeSuffix = " "+'\u00B0';

    /**
     * Draws up to four rounded boxes stacked upward above the pivot: the title nearest the pivot
     * in highlightPaint, then text1, text2 and text3 in backgroundPaint. Null texts are skipped
     * and take no slot, so the remaining boxes close up.
     */
    public void drawInfoBox(Canvas canvas, float pivotX, float pivotY, String text1, String text2, String text3, String title) {
        float cornerRadius = verticalPadding;

        float spaceInBetween = 0.3f * verticalPadding;
        // The height of this sample text plus arrowOffset sets only how far the first box sits
        // above the pivot.
        String longest = "2.0m";
        float sampleHeight = arrowOffset + TextMeasure.measureTextHeight(longest, whiteTextPaint);
        float boxHeight = sampleHeight + 2 * verticalPadding;

        // Calculate box dimensions
        float totalHeight = boxHeight + spaceInBetween;

        String[] texts = new String[]{title, text1, text2, text3};

        Rect rect1 = new Rect(), rect2 = new Rect(), rect3 = new Rect(), rect4 = new Rect();
        TextMeasure.measureTextBounds(text1, whiteTextPaint, rect1);
        TextMeasure.measureTextBounds(text2, whiteTextPaint, rect2);
        TextMeasure.measureTextBounds(text3, whiteTextPaint, rect3);
        TextMeasure.measureTextBounds(title, whiteTextPaint, rect4);

        // One shared width for every box: the widest text plus padding on both sides.
        float totalWidth = maxOfArray(new int[]{rect1.width(), rect2.width(), rect4.width(), rect3.width()})
                + 2*padding;
        float textHeight = maxOfArray(new int[]{rect1.height(), rect2.height(), rect4.height(), rect3.height()})
                + 2*verticalPadding;

        // Step between boxes; with verticalPadding 20 and 36 px text, each box is 76 px tall and
        // the step is 76 + 6 = 82.
        float capHeight = textHeight + spaceInBetween;
        Vector2f_custom upperLeft = new Vector2f_custom(pivotX - 0.5f*totalWidth + padding, pivotY - totalHeight - verticalPadding);
        // topLeft.x is pivotX − totalWidth/2, so each box is centred on the pivot; its y is the
        // box's bottom edge, and the baseline sits verticalPadding above it.
        Vector2f_custom topLeft = new Vector2f_custom(upperLeft.x - padding, upperLeft.y + verticalPadding);
        Vector2f_custom bottomRight = new Vector2f_custom(topLeft.x + totalWidth, topLeft.y - textHeight);
        for (int i = 0; i < 4; i++) {
            if (texts[i] == null) continue;
            canvas.drawRoundRect(topLeft.x, bottomRight.y, bottomRight.x, topLeft.y, cornerRadius, cornerRadius, i==0?highlightPaint:backgroundPaint);
            canvas.drawText(texts[i],upperLeft.x,upperLeft.y, whiteTextPaint);

            // Moves every corner up by one step only after a box has been drawn.
            topLeft.add(0, -capHeight);
            upperLeft.add(0, -capHeight);
            bottomRight.add(0, -capHeight);
        }
        return;
    }

    /**
     * Draws a filled dot of the scaled circleRadius in the ruler colour.
     */
    public void drawDot(Canvas canvas, Vector2f_custom centerScreen) {
        drawCircle(canvas, centerScreen, circleRadius);
    }

    public void drawCircle(Canvas canvas, Vector2f_custom centerScreen, float radius) {
        canvas.drawCircle(centerScreen.x, centerScreen.y, radius, circlePaint);
    }

    /**
     * Binds the overlay to a plane: it stores the selection, takes the selected pose and the plane
     * centre as the anchor, and rebuilds the local transforms.
     */
    public void attachSession(ARBaseActivity.PlaneSelection plane, Pose pose) {
        // update the context of this ruler-overlay to match the new session:
        planeSelection = plane; currentPose = planeSelection.getSelectedPose(); anchorPose = planeSelection.getPlaneCenterPose();
        updateAnchorPose();

        // means this overlay is now ready for interaction:
        initialized = true;

        // Must follow setting initialized, because updateLocalState returns early while that flag
        // is false.
        refresh();
    }

    public void onTouchMoved(Vector2f_custom screenPoint, Vector3f_custom rayDirection) {}

    public void moveCursor(Vector3f_custom hitPoint) {}

    public void setDrawer(Drawer drawer) { this.drawer = drawer; }

    public Contour2D getContour() { return null; }

    /**
     * Passes the camera position to moveCursor, which does nothing here.
     */
    public void onPoseUpdated(Pose pose) {
        Vector3f_custom camPos = new Vector3f_custom(pose.tx(), pose.ty(), pose.tz());
        moveCursor(camPos);
    }

    public boolean placeNode(Vector3f_custom pt) { return true; }

    public boolean placeNodeAt(Pose pose) { return true; }

    /**
     * Recomputes the anchor transforms as well as the matrices and local camera axes.
     */
    public void refresh() {
        updateLocalState(true);
    }

    /**
     * Builds modelView = view × anchor and mvp = projection × modelView, then expresses the camera
     * position and axes in the anchor frame. It reads the static matrices and camera vectors, so
     * setupCamera must have run for this frame. Passing false skips rebuilding the anchor
     * transforms.
     */
    public void updateLocalState(boolean reallocate) {
        if (!initialized) return;

        if (reallocate) updateAnchorPose();

        // Cache model-view matrix
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, anchorMatrix, 0);

        // Cache model-view-projection matrix
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        //update the world-transforms for local camera coordinates relative to the anchor pose of this ruler-shape (overlay):
        localPosition = new Vector3f_custom(worldToLocalPose.transformPoint(cameraPosition.toArray()));
        // Axes are rotated only, not translated, since they are directions.
        localXAxis = PoseTransforms.rotateByPose(worldToLocalPose, RulerOverlay.cameraXAxis);
        localYAxis = PoseTransforms.rotateByPose(worldToLocalPose, RulerOverlay.cameraYAxis);
        localZAxis = PoseTransforms.rotateByPose(worldToLocalPose, RulerOverlay.cameraZAxis);
    }

    /**
     * Read live from the selection, so it can differ from the currentPose field stored at attach
     * time.
     */
    public Pose getCurrentPose() { return planeSelection.getSelectedPose(); }

    public void onUpdate() {}

    /**
     * For anchor-local points: projects with mvpMatrix, which includes the anchor transform.
     */
    public ProjectedPoint projectPointToScreen(Vector3f_custom pt3D) {
        return WorldToScreen.projectToViewport(mvpMatrix, pt3D, screenWidth, screenHeight);
    }

    /**
     * Moves the point from world space into the anchor frame, overwriting the argument.
     */
    public void toLocalInPlace(Vector3f_custom pt) {
        pt.set(worldToLocalPose.transformPoint(pt.toArray()));
    }

    /**
     * Same transform as toLocalInPlace, returning a new vector.
     */
    public Vector3f_custom toLocalPoint(Vector3f_custom pt) {
        return new Vector3f_custom(worldToLocalPose.transformPoint(pt.toArray()));
    }

    /**
     * Like projectToPoseXZ, using the selection's current pose as the frame; it returns null when
     * no plane is attached.
     */
    public List<Vector2f_custom> toPoseSpace(List<Vector3f_custom> points) {
        if (planeSelection == null) return null;
        List<Vector2f_custom> out = new ArrayList<>();
        float[] customResult = new float[3];

        Pose invRulerPose = planeSelection.getSelectedPose().inverse();

        for (int i = 0; i < points.size(); i++) {
            Vector3f_custom pt = toOriginPoint(points.get(i));
            invRulerPose.transformPoint(pt.toArray(), 0, customResult, 0);
            out.add(new Vector2f_custom(customResult[0], customResult[2]));
        }

        return out;
    }

    public void onReset() {}

    /**
     * Anchor-local to world space, returned as a new vector.
     */
    public Vector3f_custom toOriginPoint(Vector3f_custom pt) {
        return new Vector3f_custom(localPose.transformPoint(pt.toArray()));
    }

    /**
     * World-space x and z of each anchor-local point; world y is dropped.
     */
    public List<Vector2f_custom> projectToXZ(List<Vector3f_custom> points) {
        List<Vector2f_custom> out = new ArrayList<>();

        for (int i = 0; i < points.size(); i++) {
            Vector3f_custom pt = toOriginPoint(points.get(i));
            out.add(new Vector2f_custom(pt.x, pt.z));
        }

        return out;
    }

    /**
     * Rotation by the anchor pose only, with no translation, for directions.
     */
    public Vector3f_custom rotateByOrigin(Vector3f_custom dir) {
        float[] rotated = localPose.rotateVector(dir.toArray());
        return new Vector3f_custom(rotated);
    }

    /**
     * Returns one length per consecutive pair, so n points give n − 1 lengths; zero or one point
     * gives an empty list.
     */
    public List<Float> getSegmentLengths(List<Vector3f_custom> pts) {
        List<Float> lengths = new ArrayList<>();
        for (int i=0; i < pts.size()-1; i++) {
            lengths.add(pts.get(i).distanceTo(pts.get(i+1)));
        }
        return lengths;
    }

    /**
     * Rotation by the inverse anchor pose only, turning a world direction into the anchor frame.
     */
    public Vector3f_custom rotateByInverse(Vector3f_custom dir) {
        float[] rotated = worldToLocalPose.rotateVector(dir.toArray());
        return new Vector3f_custom(rotated);
    }

    /**
     * Returns null here; overlays that aim at a point override it.
     */
    public Vector3f_custom getTargetPoint() { return null; }
}
