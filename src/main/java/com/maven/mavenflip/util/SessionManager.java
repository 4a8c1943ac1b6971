/*
 * Reports whether a user is logged in by parsing the "LOGIN_USER" config entry of the
 * application's read-only data source as a LoginUser.
 */
package com.maven.mavenflip.util;

import android.content.Context;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.model.LoginUser;

/** The login session saved by the app. */
public class SessionManager {

    private final MavenFlipApp app;

    public SessionManager(Context context) {
        app = (MavenFlipApp) context.getApplicationContext();
    }

    public boolean isLoggedIn() {
        LoginUser user = LoginUser.getFromJson(app.getDatasourcereadonly().getConfig("LOGIN_USER"));
        // A null user, or a logged flag that is null or false, counts as logged out.
        return user != null && Boolean.TRUE.equals(user.getLogged());
    }
}
