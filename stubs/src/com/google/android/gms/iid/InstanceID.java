/*
 * Stand-in for the GCM client's InstanceID (com.google.android.gms:play-services-gcm/-iid, not served,
 * and GCM's servers are gone). getToken() asks the local stand-in server (stubs/server/StubServer.java,
 * POST push/token) at the URL of the app's string setting gcm_service_url, for this install's id.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** This install's id, kept in the app's preferences. */
    public String getId() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String body = "instance=" + URLEncoder.encode(getId(), "UTF-8") + "&sender=" + URLEncoder.encode(authorizedEntity, "UTF-8")
                + "&scope=" + URLEncoder.encode(scope, "UTF-8");
        try {
            return new JSONObject(post(context, "token", body)).getString("token");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** POSTs a form to the stand-in push service; a refusal comes back as an IOException with its message. */
    public static String post(Context context, String path, String body) throws IOException {
        int id = context.getResources().getIdentifier("gcm_service_url", "string", context.getPackageName());
        HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(id) + path).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = conn.getResponseCode() == 200;
            try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!ok) throw new IOException(text);
                return text;
            }
        } finally {
            conn.disconnect();
        }
    }
}
