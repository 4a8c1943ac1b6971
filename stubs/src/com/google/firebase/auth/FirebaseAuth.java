/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served at any version), a sign-in
 * service: the accounts live on the local stand-in server (stubs/server/StubServer.java, section
 * Account, paths /account/auth/...) at the URL of the app's string setting firebase_auth_url.
 * Sign-in succeeds only for an account that exists there with that password (or that social token);
 * a wrong password fails with FirebaseAuthInvalidCredentialsException. The signed-in user is kept in
 * the app's preferences; results and auth-state changes are delivered on the main thread.
 */
package com.google.firebase.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseNetworkException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    interface Reply<T> {
        T from(JSONObject json) throws Exception;
    }

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    private static FirebaseAuth instance;

    private final Application app;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    /** One instance per running application (a new one for each Robolectric test's application). */
    public static synchronized FirebaseAuth getInstance() {
        Application app = currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    private FirebaseAuth(Application app) {
        this.app = app;
        prefs = app.getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid != null) {
            currentUser = new FirebaseUser(this, uid, prefs.getString("email", null), prefs.getString("name", null),
                    prefs.getString("providers", ""), prefs.getString("refreshToken", ""));
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    public void signOut() {
        setUser(null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return request("signIn", form("email", email, "password", password), this::signedIn);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return request("signInWithIdp", form("provider", credential.provider, "token", credential.token), this::signedIn);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return request("signInMethods?" + form("email", email), null, json -> {
            JSONArray values = json.getJSONArray("signInMethods");
            List<String> methods = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) methods.add(values.getString(i));
            return () -> methods;
        });
    }

    private AuthResult signedIn(JSONObject json) throws Exception {
        FirebaseUser user = new FirebaseUser(this, json.getString("uid"), json.optString("email", null),
                json.optString("name", null), json.getString("providers"), json.getString("refreshToken"));
        setUser(user);
        return () -> user;
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;
        if (user == null) {
            prefs.edit().clear().apply();
        } else {
            prefs.edit().putString("uid", user.uid).putString("email", user.email).putString("name", user.displayName)
                    .putString("providers", user.providers).putString("refreshToken", user.refreshToken).apply();
        }
        for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
    }

    /** Calls the server off the main thread; the reply is read and the task completed on the main thread. */
    <T> Task<T> request(String path, String form, Reply<T> reply) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        NETWORK.execute(() -> {
            JSONObject json = null;
            Exception error = null;
            try {
                json = call(path, form);
            } catch (Exception e) {
                error = e;
            }
            JSONObject result = json;
            Exception failure = error;
            main.post(() -> {
                try {
                    if (failure != null) throw failure;
                    source.setResult(reply.from(result));
                } catch (Exception e) {
                    source.setException(e);
                }
            });
        });
        return source.getTask();
    }

    private JSONObject call(String path, String form) throws Exception {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            JSONObject json = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            connection.disconnect();
            if (status < 400) return json;
            String code = json.optString("error");
            String message = json.optString("message", code);
            if (status == 409) throw new FirebaseAuthUserCollisionException(code, message, json.optString("email", null));
            if (code.equals("ERROR_WRONG_PASSWORD") || code.equals("ERROR_INVALID_CREDENTIAL")) {
                throw new FirebaseAuthInvalidCredentialsException(code, message);
            }
            throw new FirebaseAuthException(code, message);
        } catch (IOException e) {
            throw new FirebaseNetworkException(String.valueOf(e.getMessage()));
        }
    }

    static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private String serverUrl() {
        return app.getString(app.getResources().getIdentifier("firebase_auth_url", "string", app.getPackageName()));
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
