/* Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served at any version): see FirebaseAuth. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The signed-in account; its ID tokens come from the stand-in server through its refresh token. */
public class FirebaseUser {

    private final FirebaseAuth auth;
    final String uid;
    final String email;
    final String displayName;
    final String providers;
    final String refreshToken;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, String providers, String refreshToken) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.providers = providers;
        this.refreshToken = refreshToken;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers.split(",")) {
            if (!provider.isEmpty()) data.add(() -> provider);
        }
        return data;
    }

    /** Always asks the server: a fresh token with the account's current subscriptions as claims. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.request("token", FirebaseAuth.form("refreshToken", refreshToken), json -> {
            Map<String, Object> claims = new HashMap<>();
            JSONObject values = json.getJSONObject("claims");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                claims.put(key, values.get(key));
            }
            return new GetTokenResult(json.getString("token"), claims);
        });
    }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) {
        return auth.request("signInWithIdp", FirebaseAuth.form("provider", credential.provider, "token", credential.token), json -> {
            if (!uid.equals(json.getString("uid"))) {
                throw new FirebaseAuthException("ERROR_USER_MISMATCH", "The credential belongs to another account.");
            }
            return () -> this;
        });
    }
}
