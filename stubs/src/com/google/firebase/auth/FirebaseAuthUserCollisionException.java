/* Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served at any version): see FirebaseAuth. */
package com.google.firebase.auth;

/** The email already has an account with another sign-in method. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    private final String email;

    public FirebaseAuthUserCollisionException(String errorCode, String message, String email) {
        super(errorCode, message);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
