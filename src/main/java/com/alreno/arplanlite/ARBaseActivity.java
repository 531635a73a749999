/*
 * Hosts an ARCore session behind a continuously rendering GLSurfaceView and acts as a base that
 * subclasses extend through the empty hooks onBeforeDraw, onTrackingLost, onScreenTapped and
 * drawOverlay. onResume creates, configures and resumes the session, and finishes the activity on
 * any failure; onPause pauses it. onDrawFrame runs on the GL thread each frame: it runs queued
 * tasks, updates the session, draws the camera background, then draws either the point cloud or
 * the subclass overlay, depending on whether a horizontal plane is tracked. planeDetected links
 * the GL thread to the touch listener on the UI thread. Other threads hand work to the GL thread
 * through runOnGlThread and setPendingTask, both guarded by taskLock.
 */
package com.alreno.arplanlite;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.PoseCS;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.FatalException;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.alreno.arplanlite.util.BoundedList;
import com.alreno.arplanlite.util.Toasts;
import com.alreno.arplanlite.help_activities.FullScreenActivity;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.realtime.AimRulerRenderer;
import com.alreno.arplanlite.realtime.BackgroundRenderer;
import com.alreno.arplanlite.realtime.DisplayRotationHelper;
import com.alreno.arplanlite.realtime.GridRenderer;
import com.alreno.arplanlite.realtime.MagnifierTexture;
import com.alreno.arplanlite.realtime.PointCloudRenderer;
import com.alreno.arplanlite.realtime.RealtimeSetup;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.ui.RecognitionProgressView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ARBaseActivity extends FullScreenActivity implements GLSurfaceView.Renderer {

    private static final String logTag = ARBaseActivity.class.getSimpleName();

    public final Object frameLock = new Object(), hitLock = new Object();

    /**
     * Stays null until onResume creates it; onDrawFrame and onPause check for null before using
     * it.
     */
    public Session arSession;
    private DisplayRotationHelper displayRotationHelper;

    // Renderers
    public MagnifierTexture rulerRenderer;
    /**
     * Renderers are built here, but their GL resources are created in onSurfaceCreated on the GL
     * thread, before any onDrawFrame uses them.
     */
    private BackgroundRenderer backgroundRenderer = new BackgroundRenderer();
    public GridRenderer gridRenderer = new GridRenderer();
    private final PointCloudRenderer pointCloudRenderer = new PointCloudRenderer();

    /**
     * Holds the plane proposed during detection and the plane committed as the selection;
     * candidate is volatile so a write on one thread is visible to the others.
     */
    public class PlaneSelection {
        public Plane plane;
        // The largest plane found during detection; startSelection makes it the selected one.
        private volatile Plane candidate;

        public void setCandidatePlane(Plane candidate) {
            this.candidate = candidate;
        }

        public void startSelection() {
            // Throws NotTrackingException when nothing was proposed or the candidate stopped
            // tracking, so a lost plane is never promoted to the selection.
            if (candidate == null || candidate.getTrackingState() != TrackingState.TRACKING) throw new NotTrackingException();
            setPlane(candidate);
        }

        public void clear(){
        }

        public void setPlane(Plane plane) {
            this.plane = plane;
        }

        public boolean isEmpty() {
            return plane == null;
        }

        /**
         * Requires a selection: with plane null (isEmpty true) this throws NullPointerException,
         * and so does getSelectedPose.
         */
        public Pose getPlaneCenterPose() {
            return plane.getCenterPose();
        }

        public Pose getSelectedPose() {
            return getPlaneCenterPose();
        }
    }

    public PlaneSelection planeSelection = new PlaneSelection();

    /**
     * Written on the GL thread every frame and read by the touch listener on the UI thread, hence
     * volatile; true only while an upward-facing horizontal plane is tracking or a selection
     * exists.
     */
    private volatile boolean planeDetected;
    /**
     * Set on every frame whose camera is not paused, and reset on resume.
     */
    private volatile long lastFrameTime;

    public enum DetectionMessageState { CAN_SHOW_PLANES_DETECTION_MESSAGE, PLANES_DETECTION_MESSAGE_IS_SHOWING, INITIALIZED }
    public enum LifecycleState { ON_PAUSE, ON_RESUME }
    public enum SelectionState { SELECTED, NOT_SELECTED }

    /**
     * Set once ARCore's installer has been launched, so the next onResume tells requestInstall not
     * to prompt again.
     */
    private boolean installRequested;

    private volatile boolean sessionReady;
    public volatile LifecycleState lifecycleState;
    public volatile DetectionMessageState messageState;
    /**
     * When SELECTED, onDrawFrame skips the plane scan and treats a plane as detected.
     */
    public volatile SelectionState selectionState;

    public GLSurfaceView surfaceView;


    // Called after a plane was detected, before the overlay is drawn
    public void onBeforeDraw() {}

    // Called when tracking is paused or no plane is detected
    public void onTrackingLost() {}

    // Called when the user taps the screen after a plane was detected
    public void onScreenTapped() {}

    /**
     * Passes the snapshot flag, scale and matrices to the background renderer and the magnifier
     * zoom; onDrawFrame never calls it, so subclasses choose when it runs.
     */
    public void drawScene(boolean isSnapshot, float snapshotScale, float[] projmtx, float[] viewmtx) {
        backgroundRenderer.configure(isSnapshot, snapshotScale, projmtx, true);
        rulerRenderer.updateZoom(isSnapshot, snapshotScale, viewmtx);
    }
    /**
     * Empty here; called on the GL thread, right after onBeforeDraw, only on frames where a plane
     * is detected.
     */
    public void drawOverlay(GL10 gl, Frame frame, float[] projmtx, float[] viewmtx) {
    }

    /**
     * Queues a task for the GL thread; onDrawFrame runs one queued task per frame, so three tasks
     * queued together run on three consecutive frames, in order.
     */
    public void runOnGlThread(Runnable task) {
        synchronized (taskLock) {
            pendingRunnables.add(task);
        }
    }

    /**
     * Single slot. A task set before the next frame replaces the one still waiting. It runs after
     * that frame's queued task and is then cleared, also when it fails.
     */
    public void setPendingTask(Runnable task){
        synchronized (taskLock) {
            pendingTask = task;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageState = DetectionMessageState.CAN_SHOW_PLANES_DETECTION_MESSAGE;
        sessionReady = false;

        // Must exist before the surface callbacks run, since onSurfaceCreated and onSurfaceChanged
        // call it without a null check.
        rulerRenderer = new MagnifierTexture();

        surfaceView = findViewById(R.id.surfaceview);
        displayRotationHelper = new DisplayRotationHelper(this);
        planeDetected = false;
        lifecycleState = LifecycleState.ON_RESUME;

        // Set up tap listener.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is acted on; returning true for the other actions, ACTION_DOWN
                // included, keeps the rest of the gesture coming to this listener.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Without a detected plane a toast replaces the onScreenTapped hook.
                    if (!planeDetected) {
                        Toasts.showToastResource(ARBaseActivity.this, R.string.noone_planes_detected);
                        return true;
                    } else {
                        onScreenTapped();
                    }
                    return false;
                }
                return true;
            }
        });

        // Set up renderer.
        surfaceView.setPreserveEGLContextOnPause(true);
        // OpenGL ES 2.0 with 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the
        // context is asked to survive pauses, so GL resources need not be rebuilt.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView.setRenderer(this);
        // onDrawFrame repeats without requestRender calls, which keeps session updates and the
        // camera background advancing.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        installRequested = false;
    }

    /**
     * Single-slot task set by setPendingTask and cleared by onDrawFrame; guarded by taskLock.
     */
    private Runnable pendingTask;


    /**
     * LinkedList is not thread-safe, so every access goes through taskLock.
     */
    private final Queue<Runnable> pendingRunnables = new LinkedList<>();
    /**
     * onDrawFrame holds this lock while the tasks run, so a slow task also blocks callers of
     * runOnGlThread and setPendingTask.
     */
    public Object taskLock = new Object();

    private static final String TIME_LOG = "TIME";

    @Override
    public void onDrawFrame(GL10 gl) {
        long stepStart = System.currentTimeMillis();

        // run one queued OpenGL task and the pending task
        synchronized (taskLock) {
            // Each task has its own try, so a failing queued task does not stop the pending task
            // from running in the same frame.
            try {
                if (pendingRunnables.size() > 0) {
                    Runnable r = pendingRunnables.poll();
                    if (r != null) r.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (pendingTask != null) {
                    pendingTask.run();
                    pendingTask = null;
                }
            } catch (Exception e) {
                pendingTask = null;
                e.printStackTrace();
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The screen is cleared first, so it stays blank while no session exists.
        if (arSession == null) return;

        displayRotationHelper.updateSession(arSession);

        try{
            // The camera texture is handed to the session before update, so the new camera image
            // goes into the texture the background renderer draws.
            arSession.setCameraTextureName(backgroundRenderer.getTextureId());
            Frame frame = arSession.update();
            Camera camera = frame.getCamera();

            // Timing logs need both AppSettings flags; resetting stepStart makes each log cover
            // one step.
            if(AppSettings.busy && AppSettings.debugLogging) {
                Log.e(TIME_LOG, "session set_new_plane time = " + (System.currentTimeMillis() - stepStart));
                stepStart = System.currentTimeMillis();
            }

            // Draw background.
            backgroundRenderer.draw(frame);

            if(AppSettings.busy && AppSettings.debugLogging) {
                Log.e(TIME_LOG, "background draw time = " + (System.currentTimeMillis() - stepStart));
                stepStart = System.currentTimeMillis();
            }

            // With the camera paused only the background is drawn; planeDetected drops, so taps
            // show the no-plane toast.
            if (camera.getTrackingState() == TrackingState.PAUSED) { onTrackingLost(); planeDetected = false; return; }

            lastFrameTime = System.currentTimeMillis();

            // Check if any horizontal plane is tracked.
            planeDetected = false;
            // Without a selection, the first upward-facing horizontal plane that is tracking ends
            // the scan.
            if (selectionState != SelectionState.SELECTED) {
                for (Plane plane : arSession.getAllTrackables(Plane.class))
                    if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING && plane.getTrackingState() == TrackingState.TRACKING) {
                        planeDetected = true; break;
                    }
            } else planeDetected = true;

            // Get camera matrix and draw.
            float[] projmtx = new float[16];
            // Near and far clip planes at 0.1 m and 100 m.
            camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);
            float[] viewmtx = new float[16];
            camera.getViewMatrix(viewmtx, 0);

            // With no plane, feature points are drawn instead of the overlay, and the frame ends
            // here.
            if (!planeDetected) {
                onTrackingLost();
                // Visualize tracked points.
                PointCloud pointCloud = frame.acquirePointCloud();
                pointCloudRenderer.update(pointCloud);
                pointCloudRenderer.draw(viewmtx, projmtx);
                return;
            }

            onBeforeDraw();

            long debugTimer = System.currentTimeMillis();

            drawOverlay(gl, frame, projmtx, viewmtx);

            if(AppSettings.busy && AppSettings.debugLogging) {
                Log.e(TIME_LOG, "draw ruler frame time = " + (System.currentTimeMillis() - debugTimer));
                debugTimer = System.currentTimeMillis();
            }
        }catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(logTag, "Exception on the OpenGL thread", t);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleState = LifecycleState.ON_PAUSE;
        // Only a created session is paused; the surface view pauses first, so the GL thread stops
        // updating before the session is paused.
        if (arSession != null) {
            displayRotationHelper.unregister();
            surfaceView.onPause();
            arSession.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection state, timer and message state are reset, so a resumed activity starts looking
        // for planes again.
        planeDetected = false;
        lastFrameTime = System.currentTimeMillis();
        messageState = DetectionMessageState.CAN_SHOW_PLANES_DETECTION_MESSAGE;
        lifecycleState = LifecycleState.ON_RESUME;

        if (arSession == null) {
            Exception exception = null;
            String message = null;
            try {
                if (!PermissionHelper.hasAllPermissions(this))
                    return;
                // Passes true on the first attempt so ARCore may prompt for install; after
                // INSTALL_REQUESTED this returns, and the next onResume asks again with false.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;
                    case INSTALLED:
                        break;
                }
                arSession = new Session(this);
            } catch (UnavailableArcoreNotInstalledException
                    | UnavailableUserDeclinedInstallationException e) {
                message = AppData.installArcoreMessage;
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                message = AppData.updateArcoreMessage;
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = AppData.updateAppMessage;
                exception = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = AppData.arNotSupportedMessage;
                exception = e;
            } catch (Exception e) {
                message = AppData.sessionCreationError;
                exception = e;
            }

            // Every failure sets message, so non-null means no session exists: a long toast is
            // shown, the error is logged and the activity finishes.
            if (message != null) {
                Toasts.showToastTextWithDuration(this, message, Toast.LENGTH_LONG);
                Log.e(logTag, "Exception creating session", exception);
                finish();
                return;
            }
        }

        // Rebuilt on each resume: light estimation and cloud anchors off, plane finding limited to
        // horizontal planes, which is what the scan in onDrawFrame looks for.
        Config config = new Config(arSession);
        config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
        config.setCloudAnchorMode(Config.CloudAnchorMode.DISABLED);
        config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);

        if (!arSession.isSupported(config)) {
            Toasts.showToastWithDuration(this, R.string.ar_not_supported, Toast.LENGTH_LONG);
            finish();
            return;
        }
        arSession.configure(config);

        // A session that fails to resume ends the activity too, as each frame's update would fail.
        try {
            arSession.resume();
        } catch (CameraNotAvailableException e) {
            e.printStackTrace();
            Toasts.showToastWithDuration(this, R.string.arcore_resume_camera_error, Toast.LENGTH_LONG);
            finish();
            return;
        } catch (FatalException e) {
            e.printStackTrace();
            Toasts.showToastWithDuration(this, R.string.arcore_resume_error, Toast.LENGTH_LONG);
            finish();
            return;
        }

        // The surface and rotation listener restart only after the session resumed, so the first
        // frames after resume see a running session.
        surfaceView.onResume();
        displayRotationHelper.register();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        displayRotationHelper.setViewport(width, height);
        GLES20.glViewport(0, 0, width, height);

        // Screen-size-dependent values in each listed helper are recomputed on every size change,
        // and the magnifier is allocated at width by height.
        rulerRenderer.allocate(width, height);
        RulerOverlay.rescaleSizes(width, height);
        AimRulerRenderer.updateScale(width, height);
        RecognitionProgressView.rescale(width, height);
        RealtimeSetup.rescale(width, height);
        Contour2D.reinit_screen_dependable_pars(width, height);
        RoomRuler.updateLinePaint(width, height);
        PoseCS.reinit_screen_dependable_pars(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        // One IOException skips the renderers after it: a failure in pointCloudRenderer leaves
        // rulerRenderer and gridRenderer uninitialised.
        try {
            backgroundRenderer.createResources(this);
            pointCloudRenderer.createResources(this);
            rulerRenderer.initGl(this);
            gridRenderer.createResources(this,"models/trigrid.png");
        } catch (IOException e) {
            Log.e(logTag, "Failed to read plane texture");
        }
    }


    /**
     * Pairs a BoundedList of HitType with a BoundedList of Integer, both built with the same
     * capacity.
     */
    public class HitBuffers{
        BoundedList<HitType> hitTypes;
        BoundedList<Integer> hitIndices;
        public HitBuffers(int capacity){
            hitTypes = new BoundedList<>(capacity);
            hitIndices = new BoundedList<>(capacity);
        }
    }

    /**
     * Shared instance, built with capacity 4.
     */
    public HitBuffers hitBuffers = new HitBuffers(4);

    public enum HitType {
        INFINITY_PLANE_HIT,
        PLANE_SELECTION_AIM_HIT,
        PLANE_SELECTION_AIM_NOT_TO_HIT,
        EXTRUDE,
        NOT_TO_DRAW
    }
}
