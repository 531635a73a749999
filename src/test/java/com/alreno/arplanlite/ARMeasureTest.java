package com.alreno.arplanlite;

import static com.alreno.arplanlite.AppStartRun.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alreno.arplanlite.archive.ArchiveManager;
import com.alreno.arplanlite.archive.structures.PlanSavedData;
import com.alreno.arplanlite.document.ShareDocumentActivity;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.PolygonRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.realtime.RealtimeSetup;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.ui.RecognitionProgressView;
import com.alreno.arplanlite.util.HelpDialogFragment;
import com.alreno.arplanlite.util.ProgressTaskRunner;
import com.alreno.arplanlite.util.TouchSession;
import com.google.ar.core.Pose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Measuring a room on the AR screen, opened from the archive's "+", on the ARCore stand-in.
 * The run is the phone and its GL thread: it moves the stand-in's camera, calls the activity's
 * renderer callbacks on a thread of their own, and taps the surface view at the screen centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ARMeasureTest {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });
    /** A 4 m x 3 m room, its first corner again last; the phone starts aiming 1.4 m ahead of the origin. */
    static final float[][] ROOM = {{-2, -3}, {2, -3}, {2, -6}, {-2, -6}, {-2, -3}};

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper, drawing frames when ar is given, until done (background tasks run for real; at most 10 s). */
    static void await(ARMainActivity ar, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            if (ar != null) frames(ar, 1); else idle(200);
        }
    }

    /** From the app's start with the unit chosen earlier, the archive's "+" opens the AR screen; its surface is created. */
    static ARMainActivity open(RulerOverlay.Unit unit) throws Exception {
        ArchiveManager.archiveModels.clear();   // a new process
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings arplan lite", 0).edit()
                .putBoolean("Select units activity", true).putInt("values system", RulerOverlay.getUnitCode(unit)).commit();
        Activity archive = AppStartRun.follow(AppStartRun.launch());
        // The empty archive opened a new project by itself; the person taps "+" instead.
        while (shadowOf(archive).getNextStartedActivity() != null) ;
        touch(archive.findViewById(R.id.addDocument), 10, 10);
        ARMainActivity ar = (ARMainActivity) AppStartRun.follow(archive);
        // Animations now advance with the clock only, frame by frame.
        ShadowChoreographer.setPaused(true);
        idle(100);
        int w = ar.surfaceView.getWidth(), h = ar.surfaceView.getHeight();
        assertEquals(1080, w);
        onGlThread(() -> {
            ar.onSurfaceCreated(null, null);
            ar.onSurfaceChanged(null, w, h);
        });
        return ar;
    }

    static void onGlThread(Runnable r) throws Exception {
        GL_THREAD.submit(r).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** n frames, 33 ms apart. */
    static void frames(ARMainActivity ar, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            onGlThread(() -> ar.onDrawFrame(null));
            idle(33);
        }
    }

    static void detect(ARMainActivity ar) throws Exception {
        for (int i = 0; i < 20 && ar.selectionState != ARBaseActivity.SelectionState.SELECTED; i++) frames(ar, 1);
        assertEquals(ARBaseActivity.SelectionState.SELECTED, ar.selectionState);
    }

    /** A tap at the centre of the surface view, where the app aims. */
    static void tap(ARMainActivity ar) {
        touch(ar.surfaceView, ar.surfaceView.getWidth() / 2f, ar.surfaceView.getHeight() / 2f);
    }

    /** A finger's down, move or up on the surface view at p. */
    static void finger(ARMainActivity ar, int action, long down, Vector2f_custom p) {
        ar.surfaceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    /** Walks for a second and holds the phone 1.4 m above the floor, 45° down, aiming at floor point (x, z). */
    static void aim(ARMainActivity ar, float x, float z) throws Exception {
        look(ar, x, z + 1.4f, (float) -Math.PI / 4);
    }

    /** Walks for a second and holds the phone 1.4 m above the floor at (x, z), facing -z, pitched up by the angle. */
    static void look(ARMainActivity ar, float x, float z, float pitch) throws Exception {
        idle(1000);
        ar.arSession.setCameraPose(Pose.makeTranslation(x, 0, z).compose(Pose.makeRotation((float) Math.sin(pitch / 2), 0, 0, (float) Math.cos(pitch / 2))));
        frames(ar, 3);
    }

    /** From 2 m in front of the room's far wall (z = -6), aims at its point x across, y above the floor, and taps. */
    static void wallTap(ARMainActivity ar, float x, float y) throws Exception {
        look(ar, x, -4, (float) Math.atan2(y - 1.4f, 2));
        tap(ar);
        frames(ar, 2);
    }

    /** The room menu's height button, then "enter": the height input dialog. */
    static Dialog heightInput(ARMainActivity ar) {
        ar.findViewById(R.id.add_height_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.enter_height_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Aims at each point and taps, but for the last, which is only aimed at. */
    static void outline(ARMainActivity ar, float[][] points) throws Exception {
        for (int i = 0; i < points.length; i++) {
            aim(ar, points[i][0], points[i][1]);
            if (i < points.length - 1) {
                tap(ar);
                frames(ar, 2);
            }
        }
    }

    /** Frames run until the document screen is started (granting the storage prompt on the way); it is opened. */
    static ShareDocumentActivity document(ARMainActivity ar) throws Exception {
        Intent[] next = {null};
        await(ar, () -> (next[0] = shadowOf(ar).getNextStartedActivity()) != null);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction())) {
            shadowOf(ar.getApplication()).grantPermissions(PermissionHelper.STORAGE_PERMISSIONS);
            ar.onRequestPermissionsResult(3, PermissionHelper.STORAGE_PERMISSIONS,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            await(ar, () -> (next[0] = shadowOf(ar).getNextStartedActivity()) != null);
        }
        assertTrue(ar.isFinishing());
        ShareDocumentActivity doc = (ShareDocumentActivity) AppStartRun.controllerFor(next[0]).setup().get();
        await(null, () -> !ProgressTaskRunner.running);
        return doc;
    }

    /**
     * The camera covered while the closed outline's plan is prepared, then uncovered: the finished
     * room is kept and its menu shows when the floor is found again; the plan is drawn on the next frame.
     */
    static void refind(ARMainActivity ar) throws Exception {
        ar.arSession.setCameraCovered(true);
        frames(ar, 1);
        await(null, () -> !ProgressTaskRunner.running);
        ar.arSession.setCameraCovered(false);
        frames(ar, 1);
        idle(400);
        assertTrue(ar.findViewById(R.id.room_elements_menu_ll).isShown());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void detectionReachesSelection() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        RecognitionProgressView ring = ar.findViewById(R.id.recognition_progress_view);
        frames(ar, 4);
        assertEquals(View.VISIBLE, ring.getVisibility());
        float found = ring.getProgress();
        frames(ar, 4);
        assertTrue(ring.getProgress() > found);
        assertTrue(ar.planeSelection.isEmpty());
        detect(ar);
        assertTrue(ring.getProgress() > 0.9f);
        assertEquals(View.INVISIBLE, ring.getVisibility());
        assertEquals(-1.4f, ar.planeSelection.getSelectedPose().ty(), 1e-4f);
    }

    @Test
    public void tapBeforeSelectionIsRefused() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        frames(ar, 1);
        tap(ar);     // no floor yet
        assertEquals(ar.getString(R.string.plane_not_selected), toast());
        ShadowToast.reset();
        frames(ar, 3);
        tap(ar);     // floor found, not selected yet
        assertEquals(ar.getString(R.string.plane_not_selected), toast());
        frames(ar, 1);
        assertNull(ar.roomRuler);
    }

    @Test
    public void rectangleBecomesSavedPlan() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.FOOT);
        detect(ar);
        outline(ar, new float[][]{ROOM[0], ROOM[1], {0, -5}, ROOM[2]});
        // A wrong corner, taken back by the back button while the next one is aimed at.
        assertEquals(4, ar.roomRuler.getFloor().nodes.size());
        AppStartRun.touchWord(ar, R.string.back);
        assertEquals(3, ar.roomRuler.getFloor().nodes.size());
        outline(ar, Arrays.copyOfRange(ROOM, 2, 5));
        ShareDocumentActivity doc = document(ar);
        assertEquals("Plan (1)", ((TextView) doc.findViewById(R.id.doc_name_tv)).getText().toString());
        assertEquals(Arrays.asList(doc.getString(R.string.area) + ":", "129.17 ft²", doc.getString(R.string.perimeter) + ":", "45.93 ft"), AppStartRun.figures(doc));
        // The saved plan: its image, and the outline it is drawn from (plane-local metres).
        PlanSavedData saved = (PlanSavedData) ArchiveManager.archiveModels.get(0).getSavedData();
        assertTrue(new File(saved.getPath_to_plan_image()).length() > 0);
        Contour2D floor = saved.getPlanData().contours.get(0);
        assertTrue(floor.is_closed);
        assertEquals(5, floor.contour.size());
        float[] box = floor.bounding_box;
        assertEquals(4f, box[2] - box[0], 1e-3f);
        assertEquals(3f, box[3] - box[1], 1e-3f);
    }

    /**
     * The room menu's height button opens the height dialogs, used here before the plan is drawn.
     */
    @Test
    public void typedHeight() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        detect(ar);
        outline(ar, ROOM);
        refind(ar);
        for (String typed : new String[]{"0", "two", "2.5"}) {
            ShadowToast.reset();
            Dialog input = heightInput(ar);
            TextView value = input.findViewById(R.id.height_value_et), unit = input.findViewById(R.id.height_metric_sys_tv);
            value.setText(typed);
            if (typed.equals("2.5")) {
                unit.performClick();    // the label cycles m -> mm and the typed value follows
                assertEquals(AppData.unitMillimeters, unit.getText().toString());
                assertEquals("2500.0", value.getText().toString());
            }
            input.findViewById(R.id.accept_height_btn).performClick();
            idle(0);
            assertFalse(input.isShowing());
            assertEquals(typed.equals("2.5") ? null : ar.getString(R.string.wrong_value), toast());
        }
        document(ar);   // the plan is saved with the height and the walls' image
        PlanSavedData saved = (PlanSavedData) ArchiveManager.archiveModels.get(0).getSavedData();
        assertEquals(2.5f, saved.getPlanData().height, 1e-4f);
        assertTrue(new File(saved.getPath_to_walls_evolvent_image()).isFile());
    }

    /**
     * With the height typed, the room menu offers a door and a window, each drawn on the far wall
     * by tapping two opposite corners; undo takes the window back; the back button drops a window
     * being drawn, and leaves door mode before any tap.
     */
    @Test
    public void doorsWindowsUndoAndBack() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        detect(ar);
        outline(ar, ROOM);
        refind(ar);
        View door = ar.findViewById(R.id.add_door_btn), window = ar.findViewById(R.id.add_window_btn), back = ar.findViewById(R.id.back_btn_raiv);
        assertFalse(door.isShown() || window.isShown());    // not before a height
        Dialog input = heightInput(ar);
        ((TextView) input.findViewById(R.id.height_value_et)).setText("2.5");
        input.findViewById(R.id.accept_height_btn).performClick();
        frames(ar, 1);
        idle(400);
        assertTrue(door.isShown() && window.isShown());
        touch(door, 5, 5);
        wallTap(ar, -0.5f, 0);      // a door 1 m wide, 2 m high
        wallTap(ar, 0.5f, 2);
        touch(window, 5, 5);
        wallTap(ar, 1, 1);          // a window 0.8 m wide, 1 m high
        wallTap(ar, 1.8f, 2);
        List<Contour2D> contours = ar.roomRuler.getContours();     // floor, windows, doors
        assertEquals(RulerOverlay.Mode.WINDOW, contours.get(1).type);
        assertEquals(0.8f, contours.get(1).lengths.get(0), 1e-3f);
        assertEquals(1f, contours.get(1).lengths.get(5), 1e-3f);
        assertEquals(1f, contours.get(2).lengths.get(0), 1e-3f);
        assertEquals(2f, contours.get(2).lengths.get(5), 1e-3f);
        // A drag keeps the door's bottom corners on the floor; a bottom corner moved up takes its neighbour along.
        Vector3f_custom raised = ar.roomRuler.getLastDoor().getPoints().get(0);
        raised.y += 0.3f;
        ar.roomRuler.getLastDoor().onPointMoved(0, raised);
        assertEquals(raised.y, ar.roomRuler.getLastDoor().getPoints().get(1).y, 1e-4f);
        touch(ar.findViewById(R.id.cancel_btn), 5, 5);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(ar.getString(R.string.delete_last_obj_message) + " 'Window' ?",
                ((TextView) confirm.findViewById(R.id.title_tv)).getText().toString());
        confirm.findViewById(R.id.yes_btn).performClick();
        assertEquals("'Window' was deleted", toast());
        contours = ar.roomRuler.getContours();
        assertEquals(Arrays.asList(RulerOverlay.Mode.POLYGON, RulerOverlay.Mode.DOOR), Arrays.asList(contours.get(0).type, contours.get(1).type));
        touch(window, 5, 5);
        wallTap(ar, 1, 1);
        ShadowToast.reset();
        touch(back, 5, 5);          // the window being drawn is dropped
        idle(400);
        assertEquals("'Window' was deleted", toast());
        assertEquals(2, ar.roomRuler.getContours().size());
        assertTrue(window.isShown());
        touch(door, 5, 5);
        assertEquals(RoomRuler.DrawMode.DOOR, ar.roomRuler.getMode());
        touch(back, 5, 5);          // door mode left before any tap
        idle(400);
        assertTrue(door.isShown());
        assertEquals(RoomRuler.DrawMode.NONE, ar.roomRuler.getMode());
    }

    /** Covering the camera while drawing drops the outline and shows the surface-lost dialog; drawing starts anew. */
    @Test
    public void coveredCameraDropsOutline() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        detect(ar);
        outline(ar, Arrays.copyOf(ROOM, 3));
        assertEquals(3, ar.roomRuler.getFloor().nodes.size());
        ar.arSession.setCameraCovered(true);
        frames(ar, 1);
        assertNull(ar.roomRuler);
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        lost.findViewById(R.id.understand_btn).performClick();
        assertFalse(lost.isShowing());
        ar.arSession.setCameraCovered(false);
        detect(ar);
        outline(ar, Arrays.copyOf(ROOM, 2));
        assertEquals(2, ar.roomRuler.getFloor().nodes.size());
    }

    /** While the floor is searched, advice shows and a tap moves it on; the "?" opens the four-page help, whose last page's OK closes it. */
    @Test
    public void adviceAndHelp() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        frames(ar, 1);      // nothing found yet
        idle(3500);
        TextView advice = ar.findViewById(R.id.advise_tv);
        assertTrue(advice.isShown());
        assertEquals("1. " + AppData.adviceTexts[0], advice.getText().toString());
        View area = ar.findViewById(R.id.advise_message_area_hml);
        touch(area, 5, 5);
        // Robolectric draws no views: the area's fade steps as two drawn frames would, 300 ms apart.
        for (int i = 0; i < 2; i++, idle(300))
            area.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        assertEquals("2. " + AppData.adviceTexts[1], advice.getText().toString());
        touch(ar.findViewById(R.id.help_planes_detection_iv), 5, 5);
        HelpDialogFragment help = (HelpDialogFragment) ar.getSupportFragmentManager().findFragmentByTag("theme");
        assertTrue(help.getDialog().isShowing());
        ViewPager pages = help.getView().findViewById(R.id.view_pager);
        View ok = help.getView().findViewById(R.id.ok_btn);
        assertEquals(4, pages.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            pages.setCurrentItem(i);
            assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE, ok.getVisibility());
        }
        ok.performClick();
        idle(100);
        assertNull(help.getDialog());
    }

    /**
     * A corner of the finished floor is dragged while the room menu shows (a shape still being
     * drawn takes no touches): it follows the finger, the magnifier zooms and the grabbed node's
     * marker is drawn while the finger is down, and the plan is made with the moved corner.
     */
    @Test
    public void dragCornerWithMagnifier() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        assertTrue(AppSettings.showMagnifier);      // the default
        detect(ar);
        outline(ar, ROOM);
        refind(ar);
        PolygonRuler floor = ar.roomRuler.getFloor();
        Vector2f_custom to = RulerOverlay.projectToScreenResult(new Vector3f_custom(-2.5f, -1.4f, -3)).point;
        long down = SystemClock.uptimeMillis();
        finger(ar, MotionEvent.ACTION_DOWN, down, floor.getScreenPoints().get(0).point);
        await(null, () -> System.currentTimeMillis() - ar.touchHandler.getLastTouchTime() > ar.touchHandler.getHoldDelay());
        finger(ar, MotionEvent.ACTION_MOVE, down, floor.getScreenPoints().get(0).point);
        finger(ar, MotionEvent.ACTION_MOVE, down, to);
        assertEquals(-2.5f, floor.toOriginPoint(floor.nodes.get(0)).x, 1e-3f);
        assertEquals(floor.nodes.get(0), floor.nodes.get(4));
        frames(ar, 2);
        assertEquals(1, ar.rulerRenderer.zoomFlag);
        ShadowLegacyCanvas overlay = Shadow.extract(ar.rulerRenderer.getCanvas());
        boolean marker = false;
        for (int i = 0; i < overlay.getCirclePaintHistoryCount(); i++)
            marker |= overlay.getDrawnCircle(i).paint == RealtimeSetup.nodeRingPaint;
        assertTrue(marker);
        finger(ar, MotionEvent.ACTION_UP, down, to);
        frames(ar, 1);
        assertEquals(-1, ar.rulerRenderer.zoomFlag);
        document(ar);
        float[] box = ((PlanSavedData) ArchiveManager.archiveModels.get(0).getSavedData()).getPlanData().contours.get(0).bounding_box;
        assertEquals(4.5f, box[2] - box[0], 1e-3f);
    }

    /**
     * The outline closes on the GL thread and the screen pauses before the UI thread takes the
     * close up: the pause drops the unfinished room, and the late close leaves it dropped.
     */
    @Test
    public void pauseRightAfterClosingDropsTheRoom() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        detect(ar);
        outline(ar, Arrays.copyOf(ROOM, 4));
        // Aims back at the first corner as aim() does, but the frames run with no UI turn between.
        idle(1000);
        ar.arSession.setCameraPose(Pose.makeTranslation(ROOM[0][0], 0, ROOM[0][1] + 1.4f).compose(Pose.makeRotation((float) -Math.sin(Math.PI / 8), 0, 0, (float) Math.cos(Math.PI / 8))));
        PolygonRuler floor = ar.roomRuler.getFloor();
        for (int i = 0; i < 3 && floor.state != RulerOverlay.State.END; i++) GL_THREAD.submit(() -> ar.onDrawFrame(null)).get();
        assertEquals(RulerOverlay.State.END, floor.state);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ar);
        idle(0);
        assertNull(ar.roomRuler);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ar);
        frames(ar, 1);
        assertNull(ar.roomRuler);
    }

    /**
     * Two fingers on the surface: the second goes down ahead of the first (action index 0), then
     * lifts. Each slot keeps the index of its own finger in the events.
     */
    @Test
    public void secondFingerAtIndexZero() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        TouchSession[] slots = ar.touchHandler.getPointers();
        long down = SystemClock.uptimeMillis();
        fingers(ar, down, MotionEvent.ACTION_DOWN, 1);
        fingers(ar, down, MotionEvent.ACTION_POINTER_DOWN, 0, 1);      // the new finger (id 0) is at index 0
        assertEquals(Arrays.asList(1, 0), Arrays.asList(slots[0].pointerIndex, slots[1].pointerIndex));
        fingers(ar, down, MotionEvent.ACTION_POINTER_UP, 0, 1);        // and lifts
        assertFalse(slots[1].pressed);
        assertEquals(0, slots[0].pointerIndex);
    }

    /** An event on the surface view for fingers with these pointer ids, acting at index 0. */
    static void fingers(ARMainActivity ar, long down, int action, int... ids) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coords[i].y = 300 + 200 * ids[i];
        }
        ar.surfaceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Advice is due 3 s after the search starts; the floor is found before that, then tracking is
     * lost: the advice comes 3 s after the loss, not earlier from the first search's timer.
     */
    @Test
    public void adviceAfterFloorFoundAndLost() throws Exception {
        ARMainActivity ar = open(RulerOverlay.Unit.METERS);
        frames(ar, 3);      // nothing on the first frame, the floor on the third
        idle(1000);
        ar.arSession.setCameraCovered(true);
        frames(ar, 1);
        TextView advice = ar.findViewById(R.id.advise_tv);
        idle(2500);
        assertFalse(advice.isShown());
        idle(1000);
        assertTrue(advice.isShown());
    }
}
