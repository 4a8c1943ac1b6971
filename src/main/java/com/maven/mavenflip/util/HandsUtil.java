/*
 * Gates location-permission prompting on the boolean resource R.bool.hands and passes permission
 * results through to GPSUtil. startGPSService prompts only when the flag is on, no permanent
 * denial is stored and location is not yet granted. The other three entry points read the flag and
 * return without further effect.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.R;

import java.util.Map;

public class HandsUtil {

    public static void registerRemote(Context context, String token) {
        context.getResources().getBoolean(R.bool.hands);
    }

    public static void receivedMessage(Context context, Map<String, String> data) {
        context.getResources().getBoolean(R.bool.hands);
    }

    public static void startHands(Context context) {
        context.getResources().getBoolean(R.bool.hands);
    }

    public static void startGPSService(Activity activity){
        if (activity.getResources().getBoolean(R.bool.hands)) {
            if (GPSUtil.shouldAskPermission(activity)) {
                if (!GPSUtil.hasGPSPermission(activity)) {
                    // The rationale text is gps_msg_hands formatted with the app name, and the
                    // callback passed here only logs.
                    GPSUtil.requestForSpecificPermission(
                            activity,
                            String.format(activity.getString(R.string.gps_msg_hands), activity.getString(R.string.app_name)),
                            new GPSUtil.GPSResult() {
                                @Override
                                public void GPSNaoPermitido() {
                                    Log.d("Hands", "GPS nao permitido");
                                }
                            });
                }
            }
        }
    }

    public static void onRequestPermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        // GPSUtil's granted result is discarded; the call matters because it records a permanent
        // denial.
        GPSUtil.onRequestPermissionResult(activity, permissions, grantResults);
    }
}
