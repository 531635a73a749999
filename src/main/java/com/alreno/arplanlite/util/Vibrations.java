package com.alreno.arplanlite.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Device vibration utilities.
 */
public class Vibrations {

    /**
     * Vibrates on UI thread.
     * @param activity Activity context
     * @param duration Vibration duration in milliseconds
     */
    public static void vibrateOnUiThread(final Activity activity, final int duration) {
        // runOnUiThread runs at once when already on the UI thread, and posts otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing service or permission throws here and is swallowed, so the call
                    // silently does nothing.
                    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Vibrates using device.
     * @param context Application context
     * @param duration Vibration duration in milliseconds
     */
    public static void vibrate(Context context, final int duration) {
        // Runs on the caller's thread. Failures are swallowed as above.
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(duration);
        }catch (Exception e){e.printStackTrace();}
    }
}
