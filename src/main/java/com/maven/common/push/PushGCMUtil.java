/*
 * Static bridge between GCMManager callbacks and the app. registerListener caches the application
 * object and registers the context as the listener, so it must run before onDeviceRegisted, which
 * reads that cached object to store a changed token and send it to the backend. tratarOpenPush
 * consumes a URL saved from a push.
 */
package com.maven.common.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.mobiwise.fastgcm.GCMListener;
import co.mobiwise.fastgcm.GCMManager;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

public class PushGCMUtil {

    private static MavenFlipApp App;

    public static void registerListener(Context context) {
        // Only the first call registers; while App is set, later calls do nothing. The context
        // must implement GCMListener, or the cast throws.
        if (App == null) {
            App = (MavenFlipApp) context.getApplicationContext();
            GCMManager.getInstance(context).registerListener((GCMListener) context);
        }
    }

    public static void unregisterListener(Context context) {
        GCMManager.getInstance(context).unRegisterListener();
    }

    public static void onDeviceRegisted(String deviceToken) {
        if (deviceToken != null) {
            Log.d("maven gcm", "onDeviceRegisted");
            Repository dataSource = App.getDatasourceWrite();
            String oldToken = dataSource.getConfig("REG_ID");
            // An unchanged token returns early, so the backend is contacted only when the stored
            // REG_ID differs or is absent.
            if (oldToken != null && oldToken.equals(deviceToken)) {
                return;
            }
            dataSource.setConfig("REG_ID", deviceToken);
            Log.d("maven gcm", "Novo registro REG_ID " + deviceToken);
            App.sendRegistrationIdToBackend(deviceToken);
        } else {
            Log.d("maven gcm", "on device registered");
        }
    }

    public static void onMessage(String message, Bundle bundle) {
        Log.d("maven gcm", "OnMesssage " + message + "-" + bundle);
    }

    public static void onPlayServiceError() {
        Log.d("maven gcm", "onPlayServiceError ");

    }

    public static void tratarOpenPush(PushGCMOpenAction openAction){
        if(App != null && App.openUrlFromPush != null && !App.openUrlFromPush.isEmpty()){
            Log.d("maven","tratarOpenPush - " + App.openUrlFromPush);
            openAction.openUrl(App.openUrlFromPush);
            // Clearing the URL after opening it means each pushed URL opens once.
            App.openUrlFromPush = "";
        } else {
            openAction.otherwise();
        }

    }

}
