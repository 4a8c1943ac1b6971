/* Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served at any version): see FirebaseAuth. */
package com.google.firebase.auth;

import java.util.Map;

/** The account's ID token from the stand-in server, with its subscriptions as claims. */
public class GetTokenResult {

    private final String token;
    private final Map<String, Object> claims;

    GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
