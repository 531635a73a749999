/*
 * Drives the app from its launcher start through the first run (units screen, intro, archive), a
 * later start that rebuilds its state from saved settings, a start whose camera-and-vibrate
 * permissions are refused, every unit button, and the instruction opened from the drawer. The
 * helpers build on AppStartRun. startFromLauncher resumes the launcher screen. laterStart follows
 * the splash to its next screen. lastSlideButton pages an intro to its end. The tests share static
 * state in AppSettings and RulerOverlay, so the first test resets those fields by hand to stand
 * for a fresh process before it starts again.
 */
package com.alreno.arplanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.alreno.arplanlite.archive.ArchiveActivity;
import com.alreno.arplanlite.help_activities.ToolbarDrawerActivity;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launch (first and later start, refused permissions), units, intro and the instruction. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The launcher's start of the app, its screen created and resumed. */
    private static ActivityController<? extends Activity> startFromLauncher() {
        // The launch intent is resolved from the app's own package, so the test starts whatever
        // screen the manifest marks as the launcher.
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the new activity through create, start and resume in one call.
        return AppStartRun.controllerFor(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /**
     * A later start, permissions granted before: the splash goes on to the next screen, which is
     * returned. Activities that screen starts by itself (the AR screen on an empty archive) are
     * dropped from the started queue.
     */
    private static Activity laterStart() throws InterruptedException {
        // On an empty archive the next screen starts the AR screen by itself, and the loop below
        // pops every intent queued so far so later reads see only new starts.
        Activity next = AppStartRun.follow(startFromLauncher().get());
        while (shadowOf(next).getNextStartedActivity() != null) ;
        return next;
    }

    /** Moves the intro pager of an intro screen to its last slide; returns its button with that text. */
    private static Button lastSlideButton(Activity intro, int text) {
        // The decor view is searched, so the pager is found wherever the intro layout nests it.
        ViewPager slides = AppStartRun.find(intro.getWindow().getDecorView(), ViewPager.class, null);
        // The last index is the adapter's count minus one; for example, a three-slide adapter
        // gives item 2.
        slides.setCurrentItem(slides.getAdapter().getCount() - 1);
        // Running the main looper lets the pager lay out the chosen page before its button is
        // searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // The button is matched by its localized text, so the test follows the string resource
        // rather than a view id.
        return AppStartRun.find(slides, Button.class, intro.getString(text));
    }

    /**
     * Goes through a full first run choosing yards, then starts again and checks that the saved
     * settings, not the in-memory ones, decide the screen and unit.
     */
    @Test
    public void laterStartGoesStraightToArchiveInTheSavedUnit() throws InterruptedException {
        // On this first start no setting is saved, so the splash leads to the units screen.
        Activity units = AppStartRun.follow(AppStartRun.launch());
        // Yard is chosen because it differs from the METERS default that is restored below; the
        // later check can then only pass through storage.
        units.findViewById(R.id.yard).performClick();
        Activity intro = AppStartRun.follow(units);
        // The start button exists only on the last slide, which is why the pager is moved there
        // first.
        lastSlideButton(intro, R.string.start).performClick();
        assertEquals(ArchiveActivity.class, AppStartRun.follow(intro).getClass());

        // A new process starts from the defaults in memory; only the saved settings remain.
        AppSettings.unitsSelectShown = AppSettings.planesDetectionNoteShown = false;
        // The unit is set back to METERS while the saved choice is YARD.
        RulerOverlay.unit = RulerOverlay.Unit.METERS;
        while (shadowOf(intro).getNextStartedActivity() != null) ;
        // Intents queued by the first run were emptied just above, so the later start's follow
        // reads only its own next screen.
        assertEquals(ArchiveActivity.class, laterStart().getClass());
        // YARD can only come from the saved settings read by the later start, since the field was
        // overwritten with METERS.
        assertEquals(RulerOverlay.Unit.YARD, RulerOverlay.unit);
        // Both flags were forced to false above, so true here shows the later start loaded them
        // back.
        assertTrue(AppSettings.unitsSelectShown);
        assertTrue(AppSettings.planesDetectionNoteShown);
    }

    /**
     * Denies every permission and checks that the splash waits behind a settings dialog and that
     * Cancel ends the app with a toast.
     */
    @Test
    public void refusedPermissionsShowSettingsDialogAndCancelCloses() {
        // No permissions are granted here, so the splash has to ask for them.
        ActivityController<? extends Activity> start = startFromLauncher();
        // The platform turns a runtime permission request into a started intent with this action,
        // which is how the request is seen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(start.get()).getNextStartedActivity().getAction());
        // Pausing before the result and resuming after it follows the order the system uses around
        // its permission dialog.
        start.pause();
        // Request code 1 is passed together with three denied results.
        start.get().onRequestPermissionsResult(1, PermissionHelper.CAMERA_AND_VIBRATE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        start.resume();

        // The dialog is read after resume, which is where the refused result leads to the settings
        // prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(start.get().getString(R.string.permissionsGoToSettings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Without the permissions the splash does not go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Even after ten seconds of main-looper time nothing has been started, so the splash's
        // delayed step is held back.
        assertNull(shadowOf(start.get()).getNextStartedActivity());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's work so that the toast and the finish can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel shows the permissions_denied text as a toast and then finishes the splash.
        assertEquals(start.get().getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(start.get().isFinishing());
    }

    /**
     * For each unit button, checks the unit held in memory, the intro start, and the value read
     * back from storage.
     */
    @Test
    public void eachUnitButtonSavesItsUnitAndOpensTheIntro() throws InterruptedException {
        Activity units = AppStartRun.follow(AppStartRun.launch());
        // The two arrays are paired by index, so button i must leave unit saved[i].
        int[] buttons = {R.id.centimeters, R.id.millimeters, R.id.meters, R.id.inches, R.id.feet, R.id.yard};
        RulerOverlay.Unit[] saved = {RulerOverlay.Unit.CENTIMETERS, RulerOverlay.Unit.MILLIMETERS, RulerOverlay.Unit.METERS,
                RulerOverlay.Unit.INCHES, RulerOverlay.Unit.FOOT, RulerOverlay.Unit.YARD};
        // The same units screen is clicked six times; each click is checked on its own, and its
        // started intent is popped before the next.
        for (int i = 0; i < buttons.length; i++) {
            units.findViewById(buttons[i]).performClick();
            assertEquals(saved[i], RulerOverlay.unit);
            // Reading the next started activity also removes it from the queue, so the following
            // pass sees only its own intent.
            assertEquals(HelpIntroActivity.class.getName(), shadowOf(units).getNextStartedActivity().getComponent().getClassName());
            // Read back from "values system" as the next start does.
            RulerOverlay.unit = null;
            // The field was set to null first, so a correct value here can only come from what
            // initUnits reads back.
            AppSettings.initUnits();
            assertEquals(saved[i], RulerOverlay.unit);
        }
    }

    /**
     * Opens the drawer on the archive, taps the instruction entry and checks that its last-slide
     * button closes it.
     */
    @Test
    public void instructionOpensFromTheDrawerAndItsFinishSlideClosesIt() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front lets the splash go on without the request seen in the
        // refusal test.
        shadowOf(app).grantPermissions(PermissionHelper.CAMERA_AND_VIBRATE_PERMISSIONS);
        // The same preference file and key that the archive tests set mark the units screen as
        // already shown, so the start skips it.
        app.getSharedPreferences("mysettings arplan lite", Application.MODE_PRIVATE).edit()
                .putBoolean("Select units activity", true).commit();
        // With no saved plans the archive starts the AR screen by itself, and laterStart drops
        // that intent.
        ToolbarDrawerActivity archive = (ToolbarDrawerActivity) laterStart();

        // The only ImageButton in the toolbar is the one tapped to open the drawer.
        AppStartRun.find(archive.findViewById(R.id.toolbar), ImageButton.class, null).performClick();
        // The drawer slides in frame by frame; nothing draws here, so the frames' scroll step is run.
        for (int frame = 0; frame < 60 && !archive.drawerLayout.isDrawerOpen(Gravity.LEFT); frame++) {
            // The loop runs at most 60 frames of 16 ms, about one second, and stops as soon as the
            // drawer reports open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll advances the drawer's settling animation by one step, since no draw
            // pass does it here.
            archive.drawerLayout.computeScroll();
        }
        assertTrue(archive.drawerLayout.isDrawerOpen(Gravity.LEFT));
        archive.findViewById(R.id.instruction_btn).performClick();
        // AppStartRun.follow returns the screen that the drawer entry started.
        Activity instruction = AppStartRun.follow(archive);
        assertEquals(InstructionActivity.class, instruction.getClass());

        // On the instruction screen the last slide's got_it button finishes the activity instead
        // of opening another one.
        lastSlideButton(instruction, R.string.got_it).performClick();
        assertTrue(instruction.isFinishing());
    }
}
