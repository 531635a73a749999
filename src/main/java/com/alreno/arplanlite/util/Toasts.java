/*
 * Shows toasts through one static currentToast, so each new toast first cancels the previous one
 * and only the latest stays on screen. The Activity variants post their work with runOnUiThread
 * and may be called from any thread. The Context variants run on the calling thread, which needs a
 * Looper for Toast.makeText. Every member is static.
 */
package com.alreno.arplanlite.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alreno.arplanlite.R;

public class Toasts extends Toast {
    private static Toast currentToast;
    protected Toasts() {
        super(null);
    }

    /**
     * Runs on the calling thread and keeps the reference; the next show cancels it again before
     * replacing it.
     */
    public static void cancelCurrentToast() {
        if (currentToast != null)
            currentToast.cancel();
    }

    public static void showErrorToast(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, R.string.error, LENGTH_SHORT);
                currentToast.show();
            }
        });
    }

    /**
     * Resolves the text from the activity first, so stringId must be a valid string resource id.
     */
    public static void showToastResource(Activity activity, final int stringId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, activity.getString(stringId), LENGTH_SHORT);
                currentToast.show();
            }
        });
    }

    /**
     * duration goes to makeText unchanged, so it should be LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToastWithDuration(Activity activity, final int stringId, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, stringId, duration);
                currentToast.show();
            }
        });
    }

    public static void showToastWithGravity(Activity activity, int stringId, int duration, int gravity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, stringId, duration);
                // Zero x and y offsets put the toast right at the gravity position.
                currentToast.setGravity(gravity, 0, 0);
                currentToast.show();
                Log.e("TEST", "show new toast");
            }
        });
    }

    public static void showToastText(Activity activity, CharSequence text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, text, LENGTH_SHORT);
                currentToast.show();
                Log.e("TEST", "show new toast");
            }
        });
    }

    public static void showToastTextWithDuration(Activity activity, CharSequence text, int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, text, duration);
                currentToast.show();
            }
        });
    }

    /**
     * Unlike the Activity overload, this runs on the calling thread and posts nothing.
     */
    public static void showErrorToast(Context context) {
        if (currentToast != null) currentToast.cancel();
        currentToast = makeText(context, R.string.error, LENGTH_SHORT);
        currentToast.show();

    }

    /**
     * Same as showToastWithGravity, but runs on the calling thread.
     */
    public static void showToastWithGravityCtx(Context context, int stringId, int duration, int gravity) {
        if (currentToast != null) currentToast.cancel();
        currentToast = makeText(context, stringId, duration);
        currentToast.setGravity(gravity, 0, 0);
        currentToast.show();
        Log.e("TEST", "show new toast");
    }

    /**
     * Same as showToastWithDuration, posted through runOnUiThread.
     */
    public static void showToastOnUiThread(Activity activity, int stringId, int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, stringId, duration);
                currentToast.show();
            }
        });
    }
}
