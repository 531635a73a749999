/*
 * Tests the archive screen against plan folders written by ArchiveManager.saveNewPlan, so listing,
 * sorting, search, rename, delete, drawer, settings and back keys all see data in the app's own
 * format. savePlans writes the folders and stamps each with a chosen date, then clears
 * ArchiveManager.archiveModels so that the archive screen scans the disk as a new start would. The
 * tests then act only through views. click requires the view to be shown and idles 500 ms
 * afterwards, pick finds a popup item by title, and back sends a key press. Sort choices and
 * settings are checked again after startAgain, which reads the saved preferences.
 */
package com.alreno.arplanlite.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.alreno.arplanlite.ARMainActivity;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.AppStartRun;
import com.alreno.arplanlite.InstructionActivity;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.archive.structures.ArchiveDataModel;
import com.alreno.arplanlite.archive.structures.SavedData;
import com.alreno.arplanlite.document.ShareDocumentActivity;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.plan.PlanData;
import com.alreno.arplanlite.plan.PlanRenderer;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The archive screen, from the app's start, with plans saved by the app's own saving code. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * DAY is 24·60·60·1000 ms, so a folder's date is T0 plus a whole number of days.
     */
    private static final long T0 = 1600000020000L, DAY = 86400000L;
    // Newest first: Hall, Kitchen, Bedroom, Attic; every order of the four differs.
    private static final String[] NAMES = {"Kitchen", "Attic", "Hall", "Bedroom"};
    /**
     * DAYS pairs with NAMES by index: Kitchen 2, Attic 0, Hall 3, Bedroom 1. By name the order is
     * Attic, Bedroom, Hall, Kitchen.
     */
    private static final int[] DAYS = {2, 0, 3, 1};

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the file name is the one the other tests write their launch
        // flags to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings arplan lite", 0);
    }

    /** Starts the app past the units screen (shown earlier); background tasks run in place. */
    private static Activity startApp() {
        // AsyncTask work then runs synchronously on the calling thread, so loads are done when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With this flag set the launch skips the units screen.
        prefs().edit().putBoolean("Select units activity", true).commit();
        return AppStartRun.launch();
    }

    /**
     * Saves one plan per name as the AR screen does at the end of a measure (a 4 x 3 m floor), dates
     * its folder days[i] days after T0, and forgets the in-memory list, as a new start of the app
     * would. Returns the folders.
     */
    private static List<File> savePlans(Activity activity, String[] names, int[] days) {
        List<File> dirs = new ArrayList<>();
        Contour2D.reinit_screen_dependable_pars(AppData.screenSize.x, AppData.screenSize.y); // as the archive screen did before
        for (int i = 0; i < names.length; i++) {
            // The four corners of a 4 by 3 rectangle; the edge list on the next line repeats these
            // side lengths as 4, 3, 4, 3 metres.
            List<Vector2f_custom> corners = new ArrayList<>(Arrays.asList(new Vector2f_custom(0, 0),
                    new Vector2f_custom(4, 0), new Vector2f_custom(4, 3), new Vector2f_custom(0, 3)));
            Contour2D floor = new Contour2D(RulerOverlay.Mode.ROOM, RulerOverlay.Unit.METERS, new ArrayList<>(Arrays.asList(4f, 3f, 4f, 3f)),
                    RulerOverlay.getBounds(corners), corners, -1, true, true);
            PlanData plan = new PlanData();
            // The list is wrapped in a new ArrayList so that the plan holds a mutable list of its
            // one contour.
            plan.setData(new ArrayList<>(Collections.singletonList(floor)), 14, 12, -1, -1, -1, 0, 0);
            Bitmap image = PlanRenderer.renderFloorPlan(new PlanData(plan));
            // saveNewPlan must succeed, and it appends the new model to archiveModels, which is
            // why the next line reads the last entry.
            assertTrue(ArchiveManager.saveNewPlan(activity, StoragePaths.recentProjectsDir, names[i], plan, image, null));
            File dir = new File(ArchiveManager.archiveModels.get(ArchiveManager.archiveModels.size() - 1).getPathToFolder());
            // For example, Hall with 3 days gets T0 + 259,200,000 ms. These dates drive both the
            // displayed date and the date sort.
            assertTrue(dir.setLastModified(T0 + days[i] * DAY));
            dirs.add(dir);
        }
        // Only the in-memory list is cleared; the folders stay on disk for the archive screen to
        // rescan.
        ArchiveManager.clearArchive();
        return dirs;
    }

    private static ArchiveActivity archive(Activity start) {
        // Idling after the follow lets the archive load and bind its rows before the test reads
        // them.
        ArchiveActivity archive = (ArchiveActivity) AppStartRun.follow(start);
        idle();
        return archive;
    }

    private static ArchiveActivity openArchive(String[] names, int[] days) {
        Activity start = startApp();
        savePlans(start, names, days);
        return archive(start);
    }

    /** The next start from the launcher (permissions already granted). */
    private static ArchiveActivity startAgain() {
        // The package name is written out, so this intent resolves to the same launcher screen the
        // app shows.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alreno.arplanlite");
        // The permissions granted on the first start still hold, so the splash goes straight on to
        // the archive.
        return archive(AppStartRun.controllerFor(launcher).setup().get());
    }

    private static void idle() {
        // 500 ms of main-looper time runs posted and short delayed work such as popup display and
        // row binding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A tap: only on a view the person can see. */
    private static void click(View v) {
        // isShown is false if the view or any ancestor is hidden, so a tap on an unseen item fails
        // with a message.
        assertTrue("not on screen", v.isShown());
        v.performClick();
        idle();
    }

    /** Picks the item with this title from the popup menu on screen. */
    private static void pick(String title) {
        idle();
        // The popup is the newest window, so its root is the last registered root name.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView list = AppStartRun.find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class, null);
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                // Position and id are both i, and the view is null, since the list's click
                // listener is reached through the position.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        // Reaching here means no item carried the title.
        throw new AssertionError("no " + title);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity a) {
        idle();
        List<String> names = new ArrayList<>();
        // Only child views attached to the RecyclerView are read, in their on-screen order, so
        // rows scrolled out of view would not appear.
        for (int i = 0; i < list(a).getChildCount(); i++) names.add(text(list(a).getChildAt(i), R.id.name_tv));
        return names;
    }

    private static Intent started(Activity a, Class<?> type) {
        // Reading the next started intent also pops it from the queue.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The drawer moves in its draws, which Robolectric doesn't run: these are the frames of its slide. */
    private static void slide(ArchiveActivity a) {
        // 40 frames of 16 ms cover 640 ms, long enough for the drawer to settle either open or
        // closed.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.drawerLayout.computeScroll();
        }
    }

    private static void openDrawer(ArchiveActivity a) {
        // The toolbar's ImageButton toggles the drawer.
        click(AppStartRun.find(a.toolbar, ImageButton.class, null));
        slide(a);
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    private static void itemMenu(Activity a, int row, int item) {
        // Each row's addLayout view opens that row's popup menu.
        click(list(a).getChildAt(row).findViewById(R.id.addLayout));
        pick(a.getString(item));
    }

    private static void back(Activity a) {
        // A down followed by an up makes one complete back press.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void listShowsSavedPlansAndCardOpensItsDocument() {
        // Rows come newest first by folder date: Hall, Kitchen, Bedroom, Attic.
        ArchiveActivity a = openArchive(NAMES, DAYS);
        assertEquals(Arrays.asList("Hall", "Kitchen", "Bedroom", "Attic"), rows(a));
        // The pattern and the default locale must match what the row shows.
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
        for (int i = 0; i < 4; i++) {
            View row = list(a).getChildAt(i);
            // Row i is 3 − i days after T0; for example, row 0 (Hall) shows T0 + 3 days and row 3
            // (Attic) shows T0.
            assertEquals(format.format(new Date(T0 + (3 - i) * DAY)), text(row, R.id.date_tv));
            Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon_iv)).getDrawable()).getBitmap();
            // Each thumbnail decodes to an 800-pixel-wide bitmap.
            assertEquals(800, icon.getWidth());
        }
        // Row 1 is Kitchen. The intent carries its index into archiveModels under "Doc key", plus
        // the screen it came from.
        click(list(a).getChildAt(1));
        Intent doc = started(a, ShareDocumentActivity.class);
        assertEquals("Kitchen", ArchiveManager.archiveModels.get(doc.getIntExtra("Doc key", -1)).getProject_name());
        assertEquals("ArchiveActivity", doc.getStringExtra("came from"));
    }

    @Test
    public void sortPopupReordersAndTheChoiceHoldsOnTheNextStart() {
        ArchiveActivity a = openArchive(NAMES, DAYS);
        // Items and expected orders are paired by index. Name Z-A is last, so its choice is the
        // one that must persist.
        int[] items = {R.string.oldest_first, R.string.name_a_z, R.string.newest_first, R.string.name_z_a};
        String[][] orders = {{"Attic", "Bedroom", "Kitchen", "Hall"}, {"Attic", "Bedroom", "Hall", "Kitchen"},
                {"Hall", "Kitchen", "Bedroom", "Attic"}, {"Kitchen", "Hall", "Bedroom", "Attic"}};
        for (int i = 0; i < 4; i++) {
            AppStartRun.touchWord(a, R.string.sort);
            pick(a.getString(items[i]));
            assertEquals(Arrays.asList(orders[i]), rows(a));
        }
        // After name Z-A is chosen, the stored sort code is 6.
        assertEquals(6, prefs().getInt("Sorting Method", 0));
        // A fresh start reads that code back and lists the plans in Z-A order again.
        assertEquals(Arrays.asList(orders[3]), rows(startAgain()));
    }

    @Test
    public void searchFiltersByNameIgnoringCase() {
        ArchiveActivity a = openArchive(NAMES, DAYS);
        // Opening search hides the toolbar's word items, which the next line checks through the
        // sort label.
        AppStartRun.touchWord(a, R.string.search);
        assertNull(AppStartRun.find(a.toolbar, TextView.class, a.getString(R.string.sort)));    // the words go with the items
        SearchView search = AppStartRun.find(a.toolbar, SearchView.class, null);
        // Matching ignores case: "TCH" is found in "Kitchen" at index 2, and no other name
        // contains it.
        search.setQuery("TCH", false);
        assertEquals(Collections.singletonList("Kitchen"), rows(a));
        Spanned name = (Spanned) ((TextView) list(a).getChildAt(0).findViewById(R.id.name_tv)).getText();
        // The match is marked with a background span running from 2 to 5 exclusive, which covers
        // "tch".
        BackgroundColorSpan mark = name.getSpans(0, name.length(), BackgroundColorSpan.class)[0];
        assertEquals(2, name.getSpanStart(mark));
        assertEquals(5, name.getSpanEnd(mark));
        // The card and its menu act on the plan shown, not on the one at that place in the full list.
        click(list(a).getChildAt(0));
        // Kitchen is index 1 in the full list but row 0 under the filter, so the doc key has to
        // follow the filtered row.
        assertEquals("Kitchen", ArchiveManager.archiveModels.get(started(a, ShareDocumentActivity.class).getIntExtra("Doc key", -1)).getProject_name());
        itemMenu(a, 0, R.string.rename);
        // The rename dialog opens pre-filled with the filtered row's name.
        assertEquals("Kitchen", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.projectname_et)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // A query with no match leaves the list empty.
        search.setQuery("zz", false);
        assertEquals(Collections.emptyList(), rows(a));
        // An empty query brings back the full list in its newest-first order.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Hall", "Kitchen", "Bedroom", "Attic"), rows(a));
    }

    @Test
    public void renameRefusesAnEmptyNameAndWritesTheNewOne() throws Exception {
        ArchiveActivity a = openArchive(NAMES, DAYS);
        // Row 0 and archiveModels entry 0 are both Hall here, so this is Hall's name file.
        File nameFile = new File(ArchiveManager.archiveModels.get(0).getPathToFolder(), ArchiveDataModel.project_name_filename);
        itemMenu(a, 0, R.string.rename);
        Dialog first = ShadowDialog.getLatestDialog();
        ((EditText) first.findViewById(R.id.projectname_et)).setText("");
        // An empty name is refused with a toast, and a fresh dialog replaces the first one.
        click(first.findViewById(R.id.yes_btn));
        assertEquals(a.getString(R.string.bad_name), ShadowToast.getTextOfLatestToast());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        EditText field = again.findViewById(R.id.projectname_et);
        // The new dialog starts again from the stored name, not from the rejected empty text.
        assertEquals("Hall", field.getText().toString());
        field.setText("Garage");
        click(again.findViewById(R.id.yes_btn));
        // The name file holds exactly the bytes of the new name, with nothing else in it.
        assertEquals("Garage", new String(Files.readAllBytes(nameFile.toPath())));
        assertEquals(Arrays.asList("Garage", "Kitchen", "Bedroom", "Attic"), rows(a));
    }

    @Test
    public void deleteAsksFirstAndTheLastDeleteOpensANewProject() {
        // Kitchen is one day newer than Attic, so it is row 0.
        ArchiveActivity a = openArchive(new String[]{"Kitchen", "Attic"}, new int[]{1, 0});
        File kitchen = new File(ArchiveManager.archiveModels.get(0).getPathToFolder());
        itemMenu(a, 0, R.string.action_delete);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation title is the delete label, a space, the plan name and " ?".
        assertEquals(a.getString(R.string.action_delete) + " Kitchen ?", ((TextView) ask.findViewById(R.id.title_tv)).getText().toString());
        // The folder is still there while the question is open; only yes removes it.
        assertTrue(kitchen.exists());
        click(ask.findViewById(R.id.yes_btn));
        assertFalse(kitchen.exists());
        assertEquals(Collections.singletonList("Attic"), rows(a));
        itemMenu(a, 0, R.string.action_delete);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn));
        // Deleting both plans leaves the recent-projects folder with no entries.
        assertEquals(0, new File(StoragePaths.recentProjectsDir).list().length);
        // Once the archive is empty, it opens the AR screen and passes its own name as the origin.
        assertEquals("ArchiveActivity", started(a, ARMainActivity.class).getStringExtra("came from"));
    }

    @Test
    public void plusOpensTheArScreen() {
        ArchiveActivity a = openArchive(new String[]{"Kitchen"}, new int[]{0});
        // The add item is found by its word and tapped.
        AppStartRun.touchWord(a, R.string.add);
        started(a, ARMainActivity.class);
    }

    @Test
    public void drawerEntriesStartTheirScreens() {
        ArchiveActivity a = openArchive(new String[]{"Kitchen"}, new int[]{0});
        openDrawer(a);
        click(a.findViewById(R.id.instruction_btn));
        started(a, InstructionActivity.class);
        click(a.findViewById(R.id.rate_us_btn));
        // Rate us opens the app's own page through a market-scheme view intent.
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.alreno.arplanlite", rate.getDataString());
        // Without the store app the page opens on the web, with it in the store app.
        click(a.findViewById(R.id.aruler_btn));
        // No activity has been registered for the market link of this entry, so the https page
        // address is used.
        assertEquals("https://play.google.com/store/apps/details?id=com.alreno.aruler", shadowOf(a).getNextStartedActivity().getDataString());
        // A resolver is registered for the other app's market link only, so this entry finds an
        // activity to handle it.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alreno.arplan")), store);
        click(a.findViewById(R.id.arplan3d_btn));
        Intent page = shadowOf(a).getNextStartedActivity();
        // When a handler exists, the intent is aimed at that handler's package rather than left
        // open.
        assertEquals("com.android.vending", page.getComponent().getPackageName());
        assertEquals("market://details?id=com.alreno.arplan", page.getDataString());
    }

    @Test
    public void settingsDialogSavesItsSwitchesAndCyclesTheUnit() {
        ArchiveActivity a = openArchive(new String[]{"Kitchen"}, new int[]{0});
        // Each switch starts checked by default, and one tap turns it off.
        int[] switches = {R.id.magnifier_switch, R.id.degrees_90_switch, R.id.planview_switch};
        openDrawer(a);
        click(a.findViewById(R.id.settings_btn));
        Dialog settings = ShadowDialog.getLatestDialog();
        for (int id : switches) {
            assertTrue(((Switch) settings.findViewById(id)).isChecked());
            click(settings.findViewById(id));
        }
        for (String key : new String[]{"show magnifier", "check 90", "show planview"})
            assertFalse(key, prefs().getBoolean(key, true));
        TextView units = settings.findViewById(R.id.units_tv);
        RulerOverlay.Unit before = RulerOverlay.unit;
        // The tap target is the units text's parent row, and each tap moves to another unit.
        click((View) units.getParent());
        assertNotEquals(before, RulerOverlay.unit);
        assertEquals(AppData.getUnitLabel(RulerOverlay.unit), units.getText().toString());
        // The new unit is stored as its code under "values system", the key that initUnits reads.
        assertEquals(RulerOverlay.getUnitCode(RulerOverlay.unit), prefs().getInt("values system", -1));
        // Tapping the dialog's background closes it.
        click(settings.findViewById(R.id.background_rl));
        assertFalse(settings.isShowing());

        // On a fresh start the switches are read back from preferences, so all three show off.
        a = startAgain();
        openDrawer(a);
        click(a.findViewById(R.id.settings_btn));
        for (int id : switches)
            assertFalse(((Switch) ShadowDialog.getLatestDialog().findViewById(id)).isChecked());
    }

    @Test
    public void backTwiceLeavesAndOnceAsksAgain() {
        ArchiveActivity a = openArchive(new String[]{"Kitchen"}, new int[]{0});
        openDrawer(a);
        // With the drawer open, the first back press only closes it and shows no toast.
        back(a);
        slide(a);
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals(0, ShadowToast.shownToastCount());
        // The next press shows the exit hint and does not finish.
        back(a);
        assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A press right after the hint finishes the archive.
        back(a);
        assertTrue(a.isFinishing());
    }

    /** The scanner lists only complete folders: a name, a known data type and the data file (a missing
     *  thumbnail can't be told here: Robolectric's legacy graphics decode any path). */
    @Test
    public void foldersLackingAPieceAreNotListed() throws Exception {
        Activity start = startApp();
        // new int[5] gives every folder day 0, so only content, not date, sets them apart.
        List<File> dirs = savePlans(start, new String[]{"ok", "no name", "no type", "bad type", "no data"}, new int[5]);
        // Paired by index: null means nothing is deleted, and the others name the file removed
        // from that folder.
        String[] missing = {null, ArchiveDataModel.project_name_filename, ArchiveDataModel.datatype_filename, null, SavedData.saved_data_filename};
        // The loop starts at 1, so folder 0 ("ok") stays complete.
        for (int i = 1; i < dirs.size(); i++)
            if (missing[i] != null) assertTrue(new File(dirs.get(i), missing[i]).delete());
        // Folder 3 keeps all its files but holds "Drawing" as its data type, which the scanner
        // does not accept.
        Files.write(new File(dirs.get(3), ArchiveDataModel.datatype_filename).toPath(), "Drawing".getBytes());
        // A bare folder with no files at all must be skipped too.
        assertTrue(new File(StoragePaths.recentProjectsDir, "empty").mkdir());
        assertEquals(Collections.singletonList("ok"), rows(archive(start)));
    }
}
