/* Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served at any version): see FirebaseAuth. */
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
