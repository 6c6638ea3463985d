/*
 * Requests runtime permissions for one Activity and closes that Activity if any of them is denied.
 * The request methods ask only for permissions not yet granted, all under request code 2013. The
 * Activity must forward its onRequestPermissionsResult here for a denial to take effect.
 */
package com.ixrevik.etraf.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionHelper {
    private Activity activity;
    public final int requestCode = 2013;

    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final String[] phonePermissions = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    private void requestPermissions(ArrayList<String> permissions) {
        // toArray with a presized array produces the String[] that requestPermissions takes.
        activity.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
    }

    private void requestMissingPermissions(String[] requestedPermissions) {
        // Before Android M, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> missingPermissions = new ArrayList<>();

        for (String permission : requestedPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        // The system dialog is skipped when every permission is already granted.
        if (missingPermissions.size() > 0) {
            requestPermissions(missingPermissions);
        }
    }

    public void requestStoragePermissions() {
        requestMissingPermissions(storagePermissions);
    }

    /**
     * Results with other request codes are ignored. A single denied entry finishes the Activity,
     * while an empty result array leaves it open.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    activity.finish();
                    break;
                }
            }
        }
    }

    public void requestPhonePermissions() {
        requestMissingPermissions(phonePermissions);
    }
}
