/*
 * Holds process-wide settings and help-shown flags as static fields, backed by a private
 * SharedPreferences file. init loads the native library, binds the preferences, copies the stored
 * values into the fields through loadSettings and then runs the package-name guard.
 * bindPreferences only binds the file, and reloadSettings re-reads the values. The save and load
 * helpers all use the bound file, so init or bindPreferences must have run first.
 * showSettingsDialog shows a dialog whose switches flip the static fields and persist them, on the
 * GL thread when the activity is an ARBaseActivity.
 */
package com.alreno.arplanlite.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.arplanlite.ARBaseActivity;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.util.Toasts;
import com.alreno.arplanlite.util.Vibrations;

import java.util.Locale;

public class AppSettings {

    /**
     * Marked volatile, so a write from one thread is seen by readers on other threads without
     * locking.
     */
    public static volatile boolean busy = false;

    /**
     * Set by init from the outcome of loading the vudroid native library.
     */
    public static boolean libraryLoaded = false;

    public static boolean improvePlanesDetectionHelpShown = false;

    public static boolean screenRulerHelpShown = false;

    public static boolean deleteAllHelpShown = false;

    public static boolean moreElementsHelpShown = false;

    public static boolean stopPolyHelpShown = false;

    public static boolean switchUnitsHelpShown = false;

    public static boolean takeSnapshotHelpShown = false;

    /**
     * Filled from the default display's metrics in loadSettings; both stay 0 until then.
     */
    public static int screenHeight=0, screenWidth=0;
    public static boolean rotate90=false;
    public static boolean showMagnifier=false;
    public static boolean showPlanView=false;

    public static boolean startDrawHelpShown=false;
    public static boolean nodesEditHelpShown=false;

    public static boolean cancelSelectedPlaneHelpShown = false;

    public static boolean tapToGeneratePlanHelpShown = false;

    public static boolean showPlanHelpShown = false;

    public static boolean showSelectPlaneHelpShown = false;

    public static boolean tapToScreenHelpShown=false;
    public static boolean debugLogging=false;
    public static boolean valuesScrollingShown=false;

    public static boolean recordAudio=false;
    public static int sortingMethod=1;

    /**
     * Uses apply(), so the disk write happens asynchronously and the caller gets no failure
     * report.
     */
    public static void saveInt(String key, int value){
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(key, value);
        ed.apply();
    }

    /**
     * Logs only while debugLogging is set, and it writes at error level.
     */
    public static void logDebug(String tag, String msg) {
        if (debugLogging)
            Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Exception e) {
        if (debugLogging) {
            // The exception message is appended directly after msg, with no separator.
            Log.e(tag, msg + e.getMessage());
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static boolean readWritePermissionAsked=false;

    public static boolean unitsSelectShown=false;

    /**
     * The default is converted to its code, so a missing key round-trips through getUnitFromCode
     * back to the same default unit.
     */
    public static RulerOverlay.Unit loadUnits(String key, RulerOverlay.Unit defaultUnit) {
        int code = preferences.getInt(key, RulerOverlay.getUnitCode(defaultUnit));
        return RulerOverlay.getUnitFromCode(code);
    }

    /**
     * Must run after preferences is bound. The screen size is read first because the video
     * defaults below depend on it.
     */
    private static void loadSettings(Activity activity){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Sets RulerOverlay.unit from the stored value, or from the locale default when none is
        // stored.
        initUnits();
        tapToScreenHelpShown = preferences.getBoolean("tap to screen help", false);
        valuesScrollingShown = preferences.getBoolean("values scrolling showed", false);
        readWritePermissionAsked = preferences.getBoolean("read write permission ask", false);
        // Defaults differ per key: these three display options default to on, while most help
        // flags default to off.
        rotate90 = preferences.getBoolean("check 90", true);
        showMagnifier = preferences.getBoolean("show magnifier", true);
        showPlanView = preferences.getBoolean("show planview", true);
        nodesEditHelpShown = preferences.getBoolean("nodes edit help showed", false);
        lastProjectName = getString("last projectname", "Recent");
        firstRun = getBoolean("ARPlan Lite first run", true);
        unitsSelectShown = getBoolean("Select units activity", false);
        // Each key is a literal string and is read exactly as spelled here; the code that saves
        // the value must use the identical spelling.
        savedPlanesCount = preferences.getInt("nubmer of saved planes", 0);
        savedImagesCount = preferences.getInt("number of saved images", 0);
        savedVideosCount = preferences.getInt("number of saved video", 0);

        videoMaxTime = preferences.getInt("Video max time", 30);
        // With no stored value, the video width defaults to the screen width in pixels.
        videoResolution = preferences.getInt("Video resolution", screenWidth);
        // Keeps the screen's aspect ratio. On a 1080 x 2160 screen with the default resolution of
        // 1080, videoHeight is (2160 / 1080) * 1080 = 2160; with a stored 720 it is 1440. The int
        // cast drops any fraction.
        videoHeight = (int) (((float) screenHeight / screenWidth) * videoResolution);

        primeRulerRated = preferences.getBoolean("prime ruler rated", false);

        recordAudio = preferences.getBoolean("Record audio", false);
        sortingMethod = preferences.getInt("Sorting Method", 1);

        polygonMode = getBoolean("polygon mode", false);
        wavAnimationShown = getBoolean("wav animation showed", false);
        rateAppShown = getBoolean("rate app", false);

        startDrawHelpShown = getBoolean("start draw help", false);
        // This flag, screenRulerHelpShown and improvePlanesDetectionHelpShown default to true,
        // unlike the other help flags.
        takeSnapshotHelpShown = getBoolean("take snapshot help", true);
        moreElementsHelpShown = getBoolean("more elements help", false);
        stopPolyHelpShown = getBoolean("stop poly help", false);
        switchUnitsHelpShown = getBoolean("switch units help", false);
        deleteAllHelpShown = getBoolean("delete all help", false);
        screenRulerHelpShown = getBoolean("screen ruler help", true);
        showPlanHelpShown = getBoolean("show plan help", false);
        showSelectPlaneHelpShown = getBoolean("show select plane help", false);
        cancelSelectedPlaneHelpShown = getBoolean("cancel selected plane help", false);
        tapToGeneratePlanHelpShown = getBoolean("tap to generate plan help", false);
        improvePlanesDetectionHelpShown = getBoolean("improve planes detection help", true);
        planesDetectionNoteShown = getBoolean("planes detection note", false);
    }
    public static boolean firstRun = false;

    public static int savedPlanesCount = 0;
    public static int savedImagesCount = 0;
    public static int savedVideosCount = 0;

    private static final int[] VIDEO_MAX_TIME_OPTIONS = { 120, 60, 30, 20, 10 };
    public static int videoMaxTime;

    /**
     * Initialised from screenWidth when the class loads, while screenWidth is still 0;
     * loadSettings later sets the real value.
     */
    public static int videoResolution = screenWidth;
    public static int videoHeight;
    /**
     * Package-private and null until init or bindPreferences assigns it. Every getter and saver
     * here dereferences it.
     */
    static SharedPreferences preferences;

    public static String lastProjectName;

    public static boolean primeRulerRated = false;

    public static boolean wavAnimationShown = false;
    public static boolean rateAppShown = false;
    public static boolean planesDetectionNoteShown = false;

    public static void saveBoolean(String key, boolean value){
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    public static void init(Activity activity){
        try {
            // A load failure is logged and recorded in libraryLoaded rather than thrown, so the
            // settings still load afterwards.
            System.loadLibrary("vudroid");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("TEST", "Error loading libraries");
            libraryLoaded = false;
        }

        // Uses the same file name as bindPreferences, so both methods bind the same stored values.
        preferences = activity.getSharedPreferences("mysettings arplan lite", activity.MODE_PRIVATE);
        loadSettings(activity);

        // The guard runs after loading, so the fields are filled even when the activity is then
        // finished.
        if (!activity.getPackageName().contentEquals("com.alreno.arplanlite")) {
            Toasts.showToastWithGravity(activity, R.string.pirate_version_launch_message, Toast.LENGTH_LONG, Gravity.CENTER);
            activity.finish();
        }

    }

    public static boolean polygonMode=false;
    /**
     * Binds the file without loading any field, for callers that only need the get and save
     * helpers.
     */
    public static void bindPreferences(Activity activity) {
        preferences = activity.getSharedPreferences("mysettings arplan lite", Context.MODE_PRIVATE);
    }

    public static void showSettings(Activity activity) {
        showSettingsDialog(activity, null);
    }

    /**
     * Shows the settings dialog. Each switch starts at the current field value, but a click flips
     * the field instead of reading the switch, so switch and field agree only while nothing else
     * changes the field during the dialog. In an ARBaseActivity the flip is posted with
     * runOnGlThread so the renderer's thread makes the change; other activities run it at once. A
     * non-null onDialogClosed runs after each plan-view toggle, not when the dialog is dismissed.
     */
    public static void showSettingsDialog(Activity activity, final Runnable onDialogClosed) {
        View settings_dim = LayoutInflater.from(activity).inflate(R.layout.settings_layout, null);
        final Dialog settings_dialog = new Dialog(activity, R.style.AlertDialogSettings);

        final TextView units_bt = settings_dim.findViewById(R.id.units_tv); // Retrieve units text view

        Switch magnifier_switch = settings_dim.findViewById(R.id.magnifier_switch);
        Switch rotate_90_switch = settings_dim.findViewById(R.id.degrees_90_switch);
        Switch show_planview_switch = settings_dim.findViewById(R.id.planview_switch);

        magnifier_switch.setChecked(showMagnifier);
        rotate_90_switch.setChecked(rotate90);
        show_planview_switch.setChecked(showPlanView);

        final boolean is_ar_activity = (activity instanceof ARBaseActivity);

        show_planview_switch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable switch_planview_action = new Runnable() {
                    @Override
                    public void run() {
                        showPlanView ^= true;
                        saveBoolean("show planview", showPlanView);
                    }
                };
                // The callback follows the toggle in both branches: it runs directly here, or is
                // posted after the toggle on the GL thread.
                if (!is_ar_activity) {
                    switch_planview_action.run();
                    if (onDialogClosed != null)
                        onDialogClosed.run();
                }
                else {
                    ((ARBaseActivity) activity).runOnGlThread(switch_planview_action);
                    if (onDialogClosed != null)
                        ((ARBaseActivity) activity).runOnGlThread(onDialogClosed);
                }
            }
        });

        rotate_90_switch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable switch_rotate90_action = new Runnable() {
                    @Override
                    public void run() {
                        rotate90 ^= true;
                        saveBoolean("check 90", rotate90);
                    }
                };
                if (!is_ar_activity)
                    switch_rotate90_action.run();
                else
                    ((ARBaseActivity) activity).runOnGlThread(switch_rotate90_action);
            }
        });
        magnifier_switch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable switch_magnifier_action = new Runnable() {
                    @Override
                    public void run() {
                        showMagnifier ^= true;
                        saveBoolean("show magnifier", showMagnifier);
                    }
                };
                if (!is_ar_activity)
                    switch_magnifier_action.run();
                else
                    ((ARBaseActivity) activity).runOnGlThread(switch_magnifier_action);
            }
        });

        // The label is set from RulerOverlay.unit now and again after each cycle. The click
        // listener sits on the text view's parent, so tapping anywhere in the row responds.
        units_bt.setText(AppData.getUnitLabel(RulerOverlay.unit));
        ((View) units_bt.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Vibrations.vibrate(activity, 3);

                // Changes the global unit immediately on the UI thread, unlike the switches, which
                // post to the GL thread in AR activities.
                RulerOverlay.cycleUnit();
                units_bt.setText(AppData.getUnitLabel(RulerOverlay.unit));
            }
        });

        settings_dialog.setContentView(settings_dim);
        settings_dialog.setCancelable(true);

        // Tapping the layout's background view closes the dialog, in addition to the back-key
        // cancel enabled above.
        settings_dim.findViewById(R.id.background_rl).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settings_dialog.dismiss();
            }
        });

        settings_dialog.show();
    }

    /**
     * Stores the unit as its integer code under key, and loadUnits reverses this. Any exception,
     * including one from an unbound preferences, is printed and swallowed.
     */
    public static void saveUnits(String key, RulerOverlay.Unit unit){
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, RulerOverlay.getUnitCode(unit));
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void  initUnits(){
        // If value in preferences don't exist, then get default value by client locale
        RulerOverlay.Unit defaultUnit = Locale.getDefault().getCountry().contentEquals("US") ? RulerOverlay.Unit.INCHES: RulerOverlay.Unit.CENTIMETERS;
        // Reads the key "values system"; a saveUnits call with that key changes what the next load
        // returns.
        RulerOverlay.unit = loadUnits("values system", defaultUnit);
    }

    /**
     * Re-reads the screen size and every stored value into the fields; preferences must already be
     * bound.
     */
    public static void reloadSettings(Activity activity) {
        loadSettings(activity);
    }
}
