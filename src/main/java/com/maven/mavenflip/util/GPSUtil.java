/*
 * Runs the location permission flow. A check requires both coarse and fine location to be granted.
 * A dialog's OK button launches the system request with REQUEST_GPS_CODE. A result handler records
 * a permanent denial in default shared preferences, and shouldAskPermission reads that stored
 * flag. The activity must route results for REQUEST_GPS_CODE to onRequestPermissionResult for the
 * flag to be written.
 */
package com.maven.mavenflip.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.maven.mavenflip.R;

public class GPSUtil {

    /**
     * Request code the calling activity matches in onRequestPermissionsResult to route results
     * here.
     */
    public static final int REQUEST_GPS_CODE = 9001;

    /**
     * Preference key for the flag written when the user denies and no rationale would be shown
     * again; nothing here clears it.
     */
    private static final String PREFERENCE_GPS_DENIED_FOREVER = "PGDF";

    public static boolean hasGPSPermission(Context context) {
        int fineLocationStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both permissions must be granted; fine alone or coarse alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && fineLocationStatus == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS_CODE);
    }

    public static boolean shouldAskPermission(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return !sharedPreferences.getBoolean(PREFERENCE_GPS_DENIED_FOREVER, false);
    }

    /**
     * Shows requestText in a dialog with only a positive button; dismissing it without pressing OK
     * requests nothing.
     */
    public static void requestForSpecificPermission(final Activity activity, final String requestText, final GPSResult gpsResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(activity.getResources().getDrawable(R.drawable.ic_launcher));
        builder.setTitle(activity.getString(R.string.gps_title_request));
        builder.setMessage(requestText);
        builder.setPositiveButton(activity.getString(R.string.gps_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(activity);
            }
        });
        builder.create().show();
    }

    public interface GPSResult {
        void GPSNaoPermitido();
    }

    public static boolean onRequestPermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only the first result is checked, and then both permissions are re-read. If coarse is
        // granted but fine is denied, grantResults[0] is granted yet the method returns false.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            granted = hasGPSPermission(activity);
        } else {
            // A denial with no rationale to show means the system will not prompt again, so the
            // flag is stored with commit, which writes synchronously.
            if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                sharedPreferences.edit().putBoolean(PREFERENCE_GPS_DENIED_FOREVER, true).commit();
            }
        }
        return granted;
    }

}
