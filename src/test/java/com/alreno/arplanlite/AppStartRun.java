package com.alreno.arplanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alreno.arplanlite.archive.ArchiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the app from its launcher intent as a phone would, grants the
 * camera permissions when asked, and follows the screens it opens, printing each one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {

    /**
     * Lets time pass (and background tasks end, within ten seconds) until {@code from} starts
     * another activity, then starts that one as the system would and prints it.
     */
    public static Activity follow(Activity from) {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; SystemClock.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            next = shadowOf(from).getNextStartedActivity();
        }
        Activity activity = controllerFor(next).setup().get();
        System.out.println("-> " + activity.getClass().getSimpleName());
        return activity;
    }

    /**
     * The launcher's start of the app. It asks for the camera permissions; they are granted at the
     * prompt, which pauses and resumes the screen as the system's dialog does.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> start = controllerFor(launcher).setup();
        System.out.println("launcher -> " + start.get().getClass().getSimpleName());
        Intent prompt = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        start.pause();
        shadowOf(app).grantPermissions(PermissionHelper.CAMERA_AND_VIBRATE_PERMISSIONS);
        start.get().onRequestPermissionsResult(1, PermissionHelper.CAMERA_AND_VIBRATE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        start.resume();
        return start.get();
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> controllerFor(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view under root of that type, and with that text when text is not null. */
    public static <T extends View> T find(View root, Class<T> type, CharSequence text) {
        if (type.isInstance(root) && (text == null || text.toString().equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger's tap on the view, at (x, y) in it. */
    public static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        // buttons act when their release fade ends, a frame each idle
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap, through the window, at the centre of the shown word of a button. */
    public static void touchWord(Activity a, int word) {
        View root = a.getWindow().getDecorView();
        TextView label = find(root, TextView.class, a.getString(word));
        assertTrue(label.isShown());
        int[] at = new int[2];
        label.getLocationInWindow(at);
        touch(root, at[0] + label.getWidth() / 2f, at[1] + label.getHeight() / 2f);
    }

    /** Title and value of each shown row of the document's figures. */
    public static List<String> figures(Activity doc) {
        List<String> out = new ArrayList<>();
        ViewGroup rows = doc.findViewById(R.id.values_container_ll);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                out.add(((TextView) rows.getChildAt(i).findViewById(R.id.value_title_tv)).getText().toString());
                out.add(((TextView) rows.getChildAt(i).findViewById(R.id.value_tv)).getText().toString());
            }
        return out;
    }

    @Test
    public void firstStartReachesTheArchive() {
        Activity start = launch();
        Activity units = follow(start);
        assertEquals(SelectUnitsActivity.class, units.getClass());
        units.findViewById(R.id.meters).performClick();
        Activity intro = follow(units);
        assertEquals(HelpIntroActivity.class, intro.getClass());
        ViewPager slides = find(intro.getWindow().getDecorView(), ViewPager.class, null);
        slides.setCurrentItem(slides.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        find(slides, Button.class, intro.getString(R.string.start)).performClick();
        assertEquals(ArchiveActivity.class, follow(intro).getClass());
    }
}
