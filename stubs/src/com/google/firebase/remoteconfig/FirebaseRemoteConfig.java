/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), whose fetch reaches only
 * Google's servers. fetchAndActivate() reads the key/values from the local stand-in server
 * (stubs/server/StubServer.java, GET /remote-config) at the URL of the app's string setting
 * firebase_remote_config_url; getString/getBoolean give "" / false until a fetch has succeeded.
 */
package com.google.firebase.remoteconfig;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One shared map, replaced by each successful fetch on a background thread, backs both getters.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                JSONObject values = new JSONObject(get(serverUrl()));
                synchronized (active) {
                    active.clear();
                    for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        active.put(key, values.getString(key));
                    }
                }
                // Always true here, unlike Firebase, which gives false when fetched values were
                // already active.
                source.setResult(true);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public String getString(String key) {
        synchronized (active) {
            String value = active.get(key);
            return value == null ? "" : value;
        }
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, reads as true here; Firebase also accepts 1, t, yes, y and on.
        return Boolean.parseBoolean(getString(key));
    }

    private static String serverUrl() throws Exception {
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        int id = app.getResources().getIdentifier("firebase_remote_config_url", "string", app.getPackageName());
        return app.getString(id);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
