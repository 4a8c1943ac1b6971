/*
 * Routes each authentication call to a customer-specific implementation chosen by the running
 * app's package name. Every method switches on getPackageName(). The two package constants
 * declared in RbsAuthentication lead to a newly created RbsAuthentication. Any other package falls
 * through to a no-op or a fixed default. No state is kept here, so every call builds its own
 * RbsAuthentication and relies on it reading shared library state.
 */
package com.maven.mavenflip.util.auth;

import android.app.Activity;
import android.content.Context;

import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.util.auth.customer.RbsAuthentication;

public class AuthenticationFlip {

    public static void onCreate(Context context) {
        switch (context.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                new RbsAuthentication().onCreate(context);
                break;

        }
    }

    /**
     * Returns false for packages without a customer implementation, so callers treat the result as
     * "no completed login" rather than as an error.
     */
    public static boolean activityResult(Context context, int requestCode, int resultCode) {

        switch (context.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                return new RbsAuthentication().activityResult(requestCode, resultCode);
        }
        return false;
    }

    /**
     * Yields null both for unrouted packages and when the routed implementation finds no signed-in
     * user; callers cannot tell the two cases apart.
     */
    public static LoginUser getUser(Activity activity) {
        switch (activity.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                return new RbsAuthentication().getUser(activity);

        }
        return null;
    }

    public static void openLogin(Activity activity) {
        switch (activity.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                new RbsAuthentication().openLogin(activity);
                break;
        }
    }

    public static void logout(Context context) {
        switch (context.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                new RbsAuthentication().logout();
                break;
        }
    }

    public static boolean isUserLogged(Context context) {
        switch (context.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                return new RbsAuthentication().isUserLogged();
        }
        return false;
    }

    public static void userNotPermission(Activity activity) {
        switch (activity.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                new RbsAuthentication().userNotPermission(activity);
                break;
        }
    }

    /**
     * Acts as the inverse of the routing used above: it is true exactly when none of the other
     * methods would delegate to RbsAuthentication.
     */
    public static boolean isAuthenticationDefault(Context context) {
        boolean isDefault = true;
        switch (context.getPackageName()) {
            case RbsAuthentication.PACKAGE_ZH:
            case RbsAuthentication.PACKAGE_PIONEIRO:
                isDefault = false;
                break;
        }
        return isDefault;
    }


}
