/*
 * Opens the document screen for one 4 m by 3 m polygon room, saved and reached the way the app
 * does it, and checks the figures, image, gestures, rename, unit cycling, sharing, a failed image
 * load, delete and close. Here background tasks run on real threads. await therefore alternates
 * sleeps with main-looper idling until a condition holds, mostly the ProgressTaskRunner.running
 * flag going false. open sets the chosen unit in preferences before the launch, saves the plan,
 * waits for the archive card and taps it. touch builds multi-pointer MotionEvents from coordinate
 * pairs, and matrix reads the image view's transform.
 */
package com.alreno.arplanlite.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.AppStartRun;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.archive.ArchiveManager;
import com.alreno.arplanlite.archive.structures.PlanSavedData;
import com.alreno.arplanlite.archive.structures.ArchiveDataModel;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.plan.PlanData;
import com.alreno.arplanlite.plan.PlanRenderer;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.StoragePaths;
import com.alreno.arplanlite.util.ProgressTaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The document screen, opened from the archive on a 4 m x 3 m room saved as the AR screen saves it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /** Idles the main looper (background tasks run for real) until done holds, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms and runs 200 ms of looper time, so loop turns count both wall
        // time and scheduled time.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            // The 10,000 ms limit is wall-clock time, so a condition that never holds fails
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * With the unit chosen earlier, starts the app, saves the room as ARMainActivity.renderPlan does
     * at the end of a measure, and opens it from its archive card.
     */
    private static ShareDocumentActivity open(RulerOverlay.Unit unit) throws Exception {
        // "values system" holds the unit's code, so the document opens in that unit; the flag
        // skips the units screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings arplan lite", 0).edit()
                .putBoolean("Select units activity", true).putInt("values system", RulerOverlay.getUnitCode(unit)).commit();
        Activity start = AppStartRun.launch();
        // The fifth corner repeats the first, which closes the polygon.
        List<Vector2f_custom> corners = new ArrayList<>(Arrays.asList(new Vector2f_custom(0, 0), new Vector2f_custom(4, 0),
                new Vector2f_custom(4, 3), new Vector2f_custom(0, 3), new Vector2f_custom(0, 0)));
        // PolygonRuler.toContour: edge lengths, then area and perimeter, in metres.
        Contour2D floor = new Contour2D(RulerOverlay.Mode.POLYGON, RulerOverlay.Unit.METERS, new ArrayList<>(Arrays.asList(4f, 3f, 4f, 3f, 12f, 14f)),
                RulerOverlay.getBounds(corners), corners, -1, true, true);
        Contour2D.reinit_screen_dependable_pars(AppData.screenSize.x, AppData.screenSize.y);   // as the AR surface does
        PlanData plan = new PlanData();
        // setData gets the same values the archive tests pass.
        plan.setData(new ArrayList<>(Arrays.asList(floor)), 14, 12, -1, -1, -1, 0, 0);
        // The saved name "Plan (1)" is the one the name checks expect.
        assertTrue(ArchiveManager.saveNewPlan(start, StoragePaths.recentProjectsDir, "Plan (1)", plan, PlanRenderer.renderFloorPlan(new PlanData(plan)), null));

        Activity archive = AppStartRun.follow(start);
        RecyclerView list = archive.findViewById(R.id.recycler_view);
        // The card is tapped only once the archive has bound its single row.
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        ShareDocumentActivity doc = (ShareDocumentActivity) AppStartRun.follow(archive);
        // The document loads through ProgressTaskRunner, so the test waits for its flag to fall.
        await(() -> !ProgressTaskRunner.running);
        return doc;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ImageView image(Activity a) {
        // The pager's first child is the ImageView that shows the plan.
        return (ImageView) ((ViewGroup) a.findViewById(R.id.pager)).getChildAt(0);
    }

    private static void touch(View v, int action, float... xy) {
        // xy holds x, y pairs, one pair per pointer, so its length divided by two gives the
        // pointer count.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1 and so on in the same order as the pairs.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The remaining arguments are meta state, button state, x and y precision 1, device, edge
        // flags, source and flags, all neutral.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] matrix(ImageView v) {
        float[] m = new float[9];
        // getValues fills the nine matrix entries in row-major order, which is where the Matrix
        // index constants point.
        v.getImageMatrix().getValues(m);
        return m;
    }

    @Test
    public void showsThePlanAndItsFigures() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        assertEquals("Plan (1)", text(doc, R.id.doc_name_tv));
        assertEquals("m", text(doc, R.id.units_tv));
        // For 4 m by 3 m, the area is 12.00 m² and the perimeter 2·(4+3) = 14.00 m.
        assertEquals(Arrays.asList("Area:", "12.00 m²", "Perimeter:", "14.00 m"), AppStartRun.figures(doc));
        Bitmap shown = ((BitmapDrawable) image(doc).getDrawable()).getBitmap();
        // The plan image is 2000 by 2000 pixels.
        assertEquals(2000, shown.getWidth());
        assertEquals(2000, shown.getHeight());
    }

    @Test
    public void pinchZoomsAndDragMovesTheImageAndZoomStopsPaging() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        ImageView image = image(doc);
        CustomViewPager pager = doc.findViewById(R.id.pager);
        float[] before = matrix(image);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 150, 130);
        touch(image, MotionEvent.ACTION_UP, 150, 130);
        float[] dragged = matrix(image);
        // A one-finger move of (50, 30) shifts the translation by exactly that much, and the scale
        // stays the same.
        assertEquals(before[Matrix.MTRANS_X] + 50, dragged[Matrix.MTRANS_X], 0.01f);
        assertEquals(before[Matrix.MTRANS_Y] + 30, dragged[Matrix.MTRANS_Y], 0.01f);
        assertEquals(before[Matrix.MSCALE_X], dragged[Matrix.MSCALE_X], 0.0001f);
        assertTrue(pager.isEnabled());

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index is shifted into the action bits, marking pointer 1 as the one that
        // went down.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // The pointers go from 100 px apart to 200 px apart, so the scale doubles.
        touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        assertEquals(before[Matrix.MSCALE_X] * 2, matrix(image)[Matrix.MSCALE_X], 0.0001f);
        assertFalse(pager.isEnabled());
        // While zoomed, the pager is disabled and does not take even a new down event.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void renameRefusesAnEmptyNameAndStoresAGoodOne() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        String folder = ArchiveManager.archiveModels.get(0).getPathToFolder();
        AppStartRun.touchWord(doc, R.string.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.projectname_et)).setText("");
        // An empty name is refused, the toast shows, and the displayed name stays the same.
        dialog.findViewById(R.id.yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(doc.getString(R.string.bad_name), ShadowToast.getTextOfLatestToast());
        assertEquals("Plan (1)", text(doc, R.id.doc_name_tv));

        // The refusal opens a new dialog, so it is fetched again.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.projectname_et)).setText("Kitchen");
        dialog.findViewById(R.id.yes_btn).performClick();
        assertEquals("Kitchen", text(doc, R.id.doc_name_tv));
        // Building a model from the folder reads the name from disk, which proves it was saved.
        assertEquals("Kitchen", new ArchiveDataModel(folder, new Date()).getProject_name());
    }

    @Test
    public void unitTapRedrawsThePlanInTheNextUnitAndSavesIt() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        Bitmap before = ((BitmapDrawable) image(doc).getDrawable()).getBitmap();
        // One tap on the unit label moves from m to mm and redraws in the background.
        doc.findViewById(R.id.units_tv).performClick();
        await(() -> !ProgressTaskRunner.running);
        assertEquals("mm", text(doc, R.id.units_tv));
        // 12 m² is 12·10⁶ = 1.2·10⁷ mm², and 14 m is 1.4·10⁴ mm.
        assertEquals(Arrays.asList("Area:", "1.2·10⁷ mm²", "Perimeter:", "1.4·10⁴ mm"), AppStartRun.figures(doc));
        assertNotSame(before, ((BitmapDrawable) image(doc).getDrawable()).getBitmap());
        ArchiveDataModel stored = new ArchiveDataModel(ArchiveManager.archiveModels.get(0).getPathToFolder(), new Date());
        // The converted unit is written into the saved plan data, not only shown on screen.
        assertEquals(RulerOverlay.Unit.MILLIMETERS, stored.getSavedData().getPlanData().contours.get(0).units);
    }

    /** Area goes by the square of the unit's scale, perimeter by the scale (1 m = 3.28084 ft). */
    @Test
    public void aPlanInMetresOpensInFeetWithScaledFigures() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.FOOT);
        assertEquals("ft", text(doc, R.id.units_tv));
        // The area is 12 × 3.28084² ≈ 129.17 ft², and the perimeter is 14 × 3.28084 ≈ 45.93 ft.
        assertEquals(Arrays.asList("Area:", "129.17 ft²", "Perimeter:", "45.93 ft"), AppStartRun.figures(doc));
    }

    @Test
    public void shareWritesOneJpegOfPlanAndFiguresAndOpensTheChooser() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        AppStartRun.touchWord(doc, R.string.share);
        Intent[] started = new Intent[1];
        // The share runs in the background, so the test polls for the started intent and keeps it
        // once it is non-null.
        await(() -> (started[0] = shadowOf(doc).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority, not as a file path.
        assertEquals("content://com.alreno.arplanlite.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals(new File(StoragePaths.tempPlanPath).getName(), uri.getLastPathSegment());

        byte[] jpeg = Files.readAllBytes(new File(StoragePaths.tempPlanPath).toPath());
        // 0xFFD8 is the JPEG start-of-image marker, so the file really is encoded as JPEG.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        Bitmap shared = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int figuresHeight = doc.findViewById(R.id.values_container_ll).getHeight();
        assertTrue(figuresHeight > 0);
        assertEquals(2000, shared.getWidth());
        // The shared image keeps the plan's 2000 px width and adds the figures panel's height
        // below it.
        assertEquals(2000 + figuresHeight, shared.getHeight());
    }

    @Test
    public void shareWhenThePlanImageFailedToLoadShowsTheErrorToast() throws Exception {
        // The intent is kept so the same document can be opened again after its image is removed.
        Intent opened = open(RulerOverlay.Unit.METERS).getIntent();
        ShadowBitmapFactory.setAllowInvalidImageData(false);    // a missing file decodes to null, as on a phone
        assertTrue(new File(ArchiveManager.archiveModels.get(0).getPathToFolder(), PlanSavedData.plan_image_filename).delete());
        // Reopening with the same intent loads a folder that now has no plan image.
        ShareDocumentActivity doc = (ShareDocumentActivity) AppStartRun.controllerFor(opened).setup().get();
        // The first toast reports the failed image load.
        await(() -> ShadowToast.shownToastCount() == 1);    // the image failed to load
        AppStartRun.touchWord(doc, R.string.share);
        // Sharing with no image shows a second toast instead of starting the chooser.
        await(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void deleteAfterConfirmingRemovesTheFolderAndCloses() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        File folder = new File(ArchiveManager.archiveModels.get(0).getPathToFolder());
        AppStartRun.touchWord(doc, R.string.delete);
        // Tapping yes in the confirmation removes the folder, the in-memory model and the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        assertFalse(folder.exists());
        assertTrue(ArchiveManager.archiveModels.isEmpty());
        assertTrue(doc.isFinishing());
    }

    @Test
    public void closeFinishes() throws Exception {
        ShareDocumentActivity doc = open(RulerOverlay.Unit.METERS);
        // The close item only finishes the screen.
        AppStartRun.touchWord(doc, R.string.close);
        assertTrue(doc.isFinishing());
    }
}
