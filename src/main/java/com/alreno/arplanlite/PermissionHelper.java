/*
 * Checks and requests Android runtime permissions for an activity through ContextCompat and
 * ActivityCompat. It handles two groups. Camera, vibration and network state are checked together
 * by hasAllPermissions and requested by requestCameraPermissions. External storage read and write
 * are checked by hasStoragePermissions and requested by requestStoragePermissions. Both grouped
 * checks also compare the running package name with com.alreno.arplanlite and finish the activity
 * when it differs.
 */
package com.alreno.arplanlite;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alreno.arplanlite.util.Toasts;

public class PermissionHelper {
    /**
     * Union of both request groups below, with storage included alongside camera, vibration and
     * network state.
     */
    public static final String[] ALL_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    /**
     * Holds the same three permissions that hasAllPermissions checks, so granting every entry of
     * this request makes that check return true.
     */
    public static final String[] CAMERA_AND_VIBRATE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
    };

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    public static boolean hasAllPermissions(Activity activity){
        // On a package name other than com.alreno.arplanlite this shows the launch message and
        // finishes the activity. It still goes on to return the permission result.
        if (!activity.getPackageName().contentEquals("com.alreno.arplanlite")) {
            Toasts.showToastWithGravity(activity, R.string.pirate_version_launch_message, Toast.LENGTH_LONG, Gravity.CENTER);
            activity.finish();
        }
        // The checks short-circuit in order, so a missing camera grant skips the vibration and
        // network checks.
        return  hasCameraPermission(activity) &&
                hasVibratePermission(activity) &&
                hasNetworkStatePermission(activity);
    }

    public static boolean hasStoragePermissions(Activity activity){
        // This is the same package-name guard as in hasAllPermissions, and the method still
        // returns the storage result after finish() is called.
        if (!activity.getPackageName().contentEquals("com.alreno.arplanlite")) {
            Toasts.showToastWithGravity(activity, R.string.pirate_version_launch_message, Toast.LENGTH_LONG, Gravity.CENTER);
            activity.finish();
        }
        // Both read and write must be granted; StoragePaths.initDirectories uses this result to
        // choose public external storage over the app-specific folder.
        return  hasReadStoragePermission(activity) &&
                hasWriteStoragePermission(activity);
    }

    public static boolean hasNetworkStatePermission(Activity activity)
    {
        // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and the comparison
        // turns that into a boolean.
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Activity activity)
    {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasVibratePermission(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermissions(Activity activity){
        // Request code 1 is passed back to the activity's onRequestPermissionsResult, which lets
        // it tell this request apart from the storage request, which uses 3.
        ActivityCompat.requestPermissions(activity, CAMERA_AND_VIBRATE_PERMISSIONS, 1);
    }

    public static void requestStoragePermissions(Activity activity){
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 3);
    }

}
