/*
 * Start screen that shows a loading layout and, on each resume, checks camera and vibrate
 * permissions and ARCore availability before moving on after a splash delay. onResume drives the
 * flow. Without permissions it requests them, unless the go-to-settings dialog was already shown.
 * onRequestPermissionsResult offers the app's system settings page when permissions are still
 * missing. With permissions, onResume asks ARCore to install if needed and then schedules
 * navigation. navigateNext opens ArchiveActivity if units were already selected, otherwise
 * SelectUnitsActivity, and finishes this activity.
 */
package com.alreno.arplanlite.start_screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.PermissionHelper;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.SelectUnitsActivity;
import com.alreno.arplanlite.archive.ArchiveActivity;
import com.alreno.arplanlite.archive.ArchiveManager;
import com.alreno.arplanlite.help_activities.FullScreenActivity;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.Toasts;

public class StartActivity extends FullScreenActivity {

    /**
     * Delay before navigating once permissions and ARCore are ready; each successful onResume
     * starts a new timer with it.
     */
    public int splashDelayMs = 3200;
    private boolean paused = false;

    public boolean settingsDialogShown = false;
    /**
     * Set by the first navigateNext, so calls from extra timers (one per successful onResume) do
     * nothing.
     */
    volatile boolean launched = false;

    private boolean installRequested;  // Make sure install of ARCore is requested only once.
    /**
     * Posts to the Handler of the calling thread (the UI thread, from onResume). While the
     * activity is paused it reschedules itself every 1500 ms instead of navigating, so navigation
     * waits until the activity is back in the foreground.
     */
    private void scheduleNavigation(long delayMs) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused)
                    navigateNext();
                else
                    scheduleNavigation(1500L);
            }
        }, delayMs);
    }
    public void navigateNext() {
        if (!launched) {
            launched = true;
            Intent intent;
            if (AppSettings.unitsSelectShown) intent = new Intent(this, ArchiveActivity.class);
            else intent = new Intent(this, SelectUnitsActivity.class);
            intent.putExtra("came from", StartActivity.class.getSimpleName());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsDialogShown = false;
        // Loaded before anything reads AppSettings flags; the archive is then cleared each time
        // this screen is created.
        AppSettings.init(this);
        ArchiveManager.clearArchive();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading_activity);

        // Reset on each creation so the first requestInstall call in onResume gets true for its
        // prompt argument.
        installRequested = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(AppSettings.debugLogging)Log.e("TEST","onPause");

        // Read by the scheduled runnable, which postpones navigation while this is true.
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(AppSettings.debugLogging)Log.e("TEST","onRequestPermissionsResult + "+requestCode);

        // Reacts only to request code 1 when the number of permissions matches PermissionHelper's
        // camera-and-vibrate list; other results are ignored.
        if (requestCode == 1 && permissions.length == PermissionHelper.CAMERA_AND_VIBRATE_PERMISSIONS.length) {
            if (!PermissionHelper.hasAllPermissions(this)) {
                // onResume skips requesting permissions again while this is set, and only onCreate
                // clears it.
                settingsDialogShown = true;

                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyleRounded)).setMessage(getBaseContext().getString(R.string.permissionsGoToSettings))
                        .setPositiveButton(getBaseContext().getString(R.string.menu_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                Intent intent = new Intent(
                                                                   Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }).setNegativeButton(getBaseContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toasts.showToastOnUiThread(StartActivity.this, R.string.permissions_denied, Toast.LENGTH_LONG);
                                finish();
                            }
                        }).create();
                // The transparent window background leaves only the rounded dialog style's own
                // background visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Back and outside taps do nothing, so the user must choose settings or cancel;
                // cancel toasts and finishes.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!getPackageName().contentEquals("com.alreno.arplanlite")){Toasts.showToastWithGravity(this,R.string.pirate_version_launch_message, Toast.LENGTH_LONG, Gravity.CENTER);finish();}
        paused = false;

        if (PermissionHelper.hasAllPermissions(this)) {
            String msg = null;
            try {
                // Prompts only when no install was requested yet. INSTALL_REQUESTED hands over to
                // ARCore's install flow and returns, so the next onResume repeats the check.
                // INSTALLED falls through to navigation.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED: installRequested = true; return;
                    case INSTALLED: break;
                }
            } catch (UnavailableUserDeclinedInstallationException e) {
                msg = AppData.installArcoreMessage;
            } catch (UnavailableDeviceNotCompatibleException e) {
                msg = AppData.arNotSupportedMessage;
            }

            // A declined install or an incompatible device leaves msg set, which shows it as a
            // long toast and ends the start screen.
            if(msg != null){
                Toasts.showToastTextWithDuration(this, msg, Toast.LENGTH_LONG);
                finish();
                return;
            }
            else {
                AppSettings.init(this);
                scheduleNavigation(splashDelayMs);
            }

        } else {
            // Without permissions, requests them unless the settings dialog was already shown, so
            // a denial does not cause a new prompt on every resume.
            if(!settingsDialogShown) PermissionHelper.requestCameraPermissions(this);
        }

        if(AppSettings.debugLogging)Log.e("TEST","onResume");
    }
}
