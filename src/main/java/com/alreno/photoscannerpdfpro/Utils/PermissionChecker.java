/*
 * Checks and requests the runtime permissions listed in one array, and closes the activity when
 * its package name differs from the expected id. hasAllPermissions is true only if every listed
 * permission is granted. requestAllPermissions asks for the whole array at once, so results reach
 * the activity's permission callback with request code 0.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Toast;

public class PermissionChecker {

    /**
     * The same six permissions that hasAllPermissions checks, requested together by
     * requestAllPermissions.
     */
    public static final String[] permissions = new String[] {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.BLUETOOTH
    };

    public static boolean hasAllPermissions(Activity activity) {
        // Refuse to run under a repackaged application id
        if(!activity.getPackageName().contentEquals("com.alreno.photoscannerpdfpro")) {
            // finish() does not stop this method: it still checks the permissions and returns
            // their result.
            ToastHelper.showTextToastOnUiWithDurationAndGravity(activity, "Pirate virsion!!", Toast.LENGTH_LONG, Gravity.CENTER);
            activity.finish();
        }
        // Checks short-circuit in this order, so the first denied permission ends the check with
        // false.
        return hasCameraPermission(activity)
                && hasReadStoragePermission(activity)
                && hasWriteStoragePermission(activity)
                && hasVibratePermission(activity)
                && hasNetworkStatePermission(activity)
                && hasBluetoothPermission(activity);
    }

    public static boolean hasNetworkStatePermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasCameraPermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasReadStoragePermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasWriteStoragePermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasVibratePermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);
    }
    public static boolean hasBluetoothPermission(Activity activity) {
        return (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestAllPermissions(Activity activity) {
        // Request code 0 is what the activity's onRequestPermissionsResult receives for this
        // batch.
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }
}
