/*
 * Application subclass whose onCreate runs once at process start, before any activity, and copies
 * localized strings, colours and drawables from resources into public static fields that the rest
 * of the app reads directly. parseUnit and getUnitLabel use the unit label fields to convert
 * between displayed labels and RulerOverlay.Unit values. Once the fields are filled, onCreate
 * initialises RulerOverlay's fill paint and RealtimeSetup. It then compares the package name and
 * aborts startup when it differs.
 */
package com.alreno.arplanlite;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Toast;

import com.alreno.arplanlite.util.Toasts;
import com.alreno.arplanlite.realtime.RealtimeSetup;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;

public class AppData extends Application {

    public static String unitCentimeters;
    public static String unitMeters;
    public static String unitMillimeters;
    public static String unitInches;
    public static String unitFeet;
    public static String unitYards;
    /**
     * onCreate fills it in the order centimeters, meters, millimeters, inches, feet, yards.
     */
    public static String [] unitLabels;
    public static String [] adviceTexts;

    public static String areaLabel;
    public static String perimeterLabel;
    public static String heightLabel;
    public static String doorsLabel;
    public static String windowsLabel;
    public static String wallsLabel;
    public static String volumeLabel;

    public static String sessionCreationError;
    public static String arNotSupportedMessage;
    public static String installArcoreMessage;
    public static String updateArcoreMessage;
    public static String updateAppMessage;
    public static String errorTitle;

    public static int greenColor;
    public static int yellowColor;
    public static int yellow;
    public static int textColor;
    public static int bcgBlue;
    public static int bcgBlueDark;
    public static int themeColor;
    public static int heightBcgColor;
    public static int pvsBcgColor;
    public static int planDocBorderColor;
    public static int planDocTextColor;
    public static int planDocValuesColor;
    public static int fillDoorPlanColor;
    public static int fillWindowPlanColor;
    /** Colour of the room ruler's outline and fill in the AR screen (becomes RulerOverlay.color). */
    public static int roomRulerColor;

    public static Drawable unactiveDocDrawable, whiteCornerDrawable;

    public static Vector2f_custom screenSize = new Vector2f_custom(1080f, 2148f);
    public static String doorLabel;
    public static String windowLabel;
    public static String floorLabel;

    /**
     * Maps a displayed label back to a unit by exact content comparison with the localized labels,
     * so it works only after onCreate has loaded them; if two labels were equal, the earlier
     * branch wins. Unknown text returns null, and a null argument throws NullPointerException, so
     * callers need to handle both.
     */
    public static RulerOverlay.Unit parseUnit(String unit){
        if      (unit.contentEquals(unitCentimeters))   return RulerOverlay.Unit.CENTIMETERS;
        else if (unit.contentEquals(unitMeters))        return RulerOverlay.Unit.METERS;
        else if (unit.contentEquals(unitMillimeters))   return RulerOverlay.Unit.MILLIMETERS;
        else if (unit.contentEquals(unitInches))        return RulerOverlay.Unit.INCHES;
        else if (unit.contentEquals(unitFeet))          return RulerOverlay.Unit.FOOT;
        else if (unit.contentEquals(unitYards))         return RulerOverlay.Unit.YARD;
        else                                            return null;
    }
    /**
     * Inverse of parseUnit; a null unit throws NullPointerException at the switch, and the default
     * branch returns the centimeter label.
     */
    public static String getUnitLabel(RulerOverlay.Unit units){
        switch (units) {
            case FOOT: return unitFeet;
            case INCHES: return unitInches;
            case YARD: return unitYards;
            case METERS: return unitMeters;
            case CENTIMETERS: return unitCentimeters;
            case MILLIMETERS: return unitMillimeters;
            default: return unitCentimeters;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Values are read once here; onConfigurationChanged only calls super, so a later locale
        // change does not reload them.
        areaLabel = getString(R.string.area);
        perimeterLabel = getString(R.string.perimeter);
        doorsLabel = getString(R.string.doors);
        windowsLabel = getString(R.string.windows);
        wallsLabel = getString(R.string.walls);
        volumeLabel = getString(R.string.volume);
        heightLabel = getString(R.string.height);
        heightBcgColor = getColor(R.color.height_bcg_color);
        pvsBcgColor = getColor(R.color.pvs_bcg_color);
        fillDoorPlanColor = getColor(R.color.fill_door_plan_color);
        fillWindowPlanColor = getColor(R.color.fill_window_plan_color);

        unactiveDocDrawable = getDrawable(R.drawable.roundcornersrect_small_doc_unactive);
        whiteCornerDrawable = getDrawable(R.drawable.roundcornersrect_small_white);
        planDocBorderColor = getColor(R.color.color_plan_doc_border);
        // Text and value colours come from one resource.
        planDocTextColor = planDocValuesColor = getColor(R.color.color_plan_doc_values);

        doorLabel = getString(R.string.door);
        windowLabel = getString(R.string.window);
        floorLabel = getString(R.string.floor);

        adviceTexts = new String[]{
                getString(R.string.advise_1),
                getString(R.string.advise_2),
                getString(R.string.advise_3),
                getString(R.string.advise_4),
                getString(R.string.advise_5)
        };
        unitCentimeters = getString(R.string.cm);
        unitMeters = getString(R.string.m);
        unitMillimeters = getString(R.string.mm);
        unitInches = getString(R.string.in);
        unitFeet = getString(R.string.ft);
        unitYards = getString(R.string.yd);
        unitLabels = new String[]{unitCentimeters, unitMeters, unitMillimeters, unitInches, unitFeet, unitYards};

        sessionCreationError = getString(R.string.ar_session_creation_error);
        installArcoreMessage = getString(R.string.install_arcore);
        arNotSupportedMessage = getString(R.string.ar_not_supported);
        updateArcoreMessage = getString(R.string.update_arcore);
        updateAppMessage = getString(R.string.update_app);
        errorTitle = getString(R.string.error);

        greenColor = 0xFF00FF00;
        // yellow and yellowColor hold the same resource colour.
        yellow = getResources().getColor(R.color.yellow);
        textColor = getResources().getColor(R.color.text_color);
        yellowColor = getResources().getColor(R.color.yellow);
        bcgBlue = getResources().getColor(R.color.bcg_blue);
        bcgBlueDark = getResources().getColor(R.color.bcg_blue_dark);
        themeColor = getResources().getColor(R.color.arplan_theme_color);
        roomRulerColor = themeColor;

        // Both run only after every static field above has been set.
        RulerOverlay.initFillPaint();
        RealtimeSetup.init();

        // When the runtime package name differs from com.alreno.arplanlite, a centred long toast
        // is shown and a RuntimeException escapes onCreate, which stops the app from starting.
        if (!getPackageName().contentEquals("com.alreno.arplanlite")) {
            Toasts.showToastWithGravityCtx(getApplicationContext(), R.string.pirate_version_launch_message, Toast.LENGTH_LONG, Gravity.CENTER);
            throw new RuntimeException();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
