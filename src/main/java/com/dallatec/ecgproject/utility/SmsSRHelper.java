/*
 * Asks for the RECEIVE_SMS runtime permission only if it is not yet granted. The user's answer
 * comes back to the activity's onRequestPermissionsResult under request code 1010.
 */
package com.dallatec.ecgproject.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SmsSRHelper {
    private static final int PERMISSION_REQUEST_CODE = 1010;

    public static void requestSmsPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_CODE);
        }
    }
}
