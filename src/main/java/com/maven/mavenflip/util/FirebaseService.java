/*
 * Handles Firebase Cloud Messaging callbacks. Incoming data payloads go to HandsUtil, and every
 * message triggers an issue refresh on the application object. A new registration token is saved
 * to default shared preferences and sent to the backend when it differs from the stored REG_ID or
 * no DEVICE_ID exists, then handed to HandsUtil. A local "registration_completed" broadcast
 * follows the token step whether or not registration succeeded.
 */
package com.maven.mavenflip.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a data payload are forwarded; messages without one still reach the
        // refresh call below.
        if (remoteMessage.getData().size() > 0) {
            HandsUtil.receivedMessage(getApplicationContext(), remoteMessage.getData());
            Log.d("Debug", "FirebaseService::onMessageReceived");
        }
        ((MavenFlipApp)getApplicationContext()).refreshIssues();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token) {
        Log.d("Push", "Token Firebase=" +  token);
        sendBackEnd(token);
        HandsUtil.registerRemote(getApplicationContext(), token);
    }

    /**
     * Records has_token and the token in default shared preferences, then compares the token with
     * REG_ID from the repository config. Example: with stored REG_ID "abc", new token "xyz" and a
     * non-empty DEVICE_ID, the mismatch sends "xyz" to the backend and REG_ID becomes "xyz". The
     * same token with a DEVICE_ID present is only logged.
     */
    private void sendBackEnd(String token) {
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putBoolean("has_token", true).apply();
            sharedPreferences.edit().putString("token", token).apply();

            if (token != null) {
                MavenFlipApp app = (MavenFlipApp)getApplicationContext();
                Repository data = app.getDatasourcereadonly();
                String regId = data.getConfig("REG_ID");
                String deviceId = data.getConfig("DEVICE_ID");
                // A null or empty DEVICE_ID forces a resend even when the token is unchanged.
                if (deviceId == null || deviceId.isEmpty() || regId == null || (!regId.equals(token))) {
                    Log.d("maven gcm","Novo registro REG_ID " + token);

                    app.sendRegistrationIdToBackend(token);
                    // REG_ID is written only after the send call returns, so if that call throws,
                    // REG_ID keeps its old value and a later token will be sent again.
                    data.setConfig("REG_ID", token);
                } else {
                    Log.d("maven gcm","TOKEN ja existia " + token + " - " + deviceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            Log.d("maven gcm","ERRO RegistrationService onHandleIntent" + e.getMessage());
            // On any failure has_token is set back to false.
            sharedPreferences.edit().putBoolean("has_token", false).apply();
        }
        // Sent on both the success and failure paths, so listeners learn that the attempt ended,
        // not that it succeeded.
        Intent registrationComplete = new Intent("registration_completed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
