/*
 * Exposes two methods to WebView JavaScript. openLogin shows the splash login dialog as a fragment
 * on the wrapped activity. isLogged reports whether the session is logged in or the application
 * has an active subscription. The SessionManager is built once, from the application context, in
 * the constructor.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

public class MavenAppExportAuth {

    private Activity activity;
    private SessionManager session;

    public MavenAppExportAuth(Activity activity) {
        this.activity = activity;
        session = new SessionManager(activity.getApplicationContext());
    }

    @JavascriptInterface
    public void openLogin() {
        Log.d("JavaScriptConsole", "::openLogin()");
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        LoginDialogSplash loginDialog = LoginDialogSplash.newInstance(true);
        // The layout resource id, turned into a string, serves as the fragment tag.
        transaction.add(loginDialog, String.valueOf(R.layout.fragment_login_splash));
        transaction.commit();
    }

    @JavascriptInterface
    public boolean isLogged() {
        boolean isLogged = session.isLoggedIn() || ((MavenFlipApp)activity.getApplicationContext()).hasActiveSubscription();
        Log.d("JavaScriptConsole", "::isLogged()=" + isLogged);
        return isLogged;
    }
}
