/* Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served at any version): see FirebaseAuth. */
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {

    List<String> getSignInMethods();
}
