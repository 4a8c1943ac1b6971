/*
 * Adapts the InteractionNossa sign-in library to the app's LoginUser model and login flow.
 * onCreate initialises NossaApplication for Products.ZH_FLIP. openLogin launches the library's
 * login screen with request code 9999, which activityResult later matches together with RESULT_OK.
 * Instances hold no fields of their own; session data is read from and cleared on
 * InteractionNossa.INSTANCE, so separately created instances all see the same user.
 */
package com.maven.mavenflip.util.auth.customer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.NossaApplication;
import com.quamevan.authnossa.model.DataUser;
import com.quamevan.authnossa.model.Products;
import com.quamevan.authnossa.ui.terms.TermsAndPoliciesActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;

public class RbsAuthentication{

    /**
     * Passed to the login launch and compared in activityResult; both sides must keep using this
     * same constant.
     */
    private static final int REQUEST_ACTIVITY_LOGIN = 9999;
    public static final String PACKAGE_ZH = "com.quamevan.flip.zh";
    public static final String PACKAGE_PIONEIRO = "com.quamevan.pio";

    public RbsAuthentication(){}

    public void onCreate(Context context){
        new NossaApplication(context, Products.ZH_FLIP, "", true).setUpFirebase();
    }

    public void openLogin(Activity activity){
        InteractionNossa.INSTANCE.newInstance(activity, REQUEST_ACTIVITY_LOGIN, false, null, null, null, Products.ZH_FLIP);
    }

    public boolean isUserLogged(){
        return InteractionNossa.INSTANCE.userLogged();
    }

    public void logout(){
        InteractionNossa.INSTANCE.singOut();
        InteractionNossa.INSTANCE.clearDataUser();
    }

    /**
     * Returns null when the library has no user. Both the logged flag and tipo come from
     * getSubscribeJD, so a signed-in user without a subscription gets logged=false and tipo "NAO
     * ASSINANTE". The token comes from the library's anonymous hash rather than from DataUser.
     */
    public LoginUser getUser(Activity activity){
        LoginUser user = null;
        DataUser dataUser = InteractionNossa.INSTANCE.getUser();
        if(dataUser != null){
            Log.d("RbsAuthentication", "getSubscribe=="+dataUser.getSubscribeJD());
            user = new LoginUser();
            user.setLogged(dataUser.getSubscribeJD());
            user.setEmail(dataUser.getEmail());
            user.setNome(dataUser.getName());
            user.setToken(InteractionNossa.INSTANCE.getAnonymousHash());
            user.setMessage(getProvider(dataUser.getProvider()));
            user.setTipo(dataUser.getSubscribeJD() ? "ASSINANTE" : "NAO ASSINANTE");
            // A side effect of every successful lookup: the terms screen may be launched from here
            // whenever the library reports it should be shown.
            showPrivacy(activity);
        }else {
            Log.e("RbsAuthentication", "DataUser é nulo.");
        }
        return user;
    }

    public void showPrivacy(Activity activity){
        if(InteractionNossa.INSTANCE.shouldDisplayTermsAndPoliciesScreen()) {
            activity.startActivity(TermsAndPoliciesActivity.Companion.launchIntent(activity));
        }
    }

    /**
     * Signs out and clears stored user data before showing the notice. The dialog's Ok button has
     * a null listener, so it only dismisses the dialog.
     */
    public void userNotPermission(Activity activity){
        logout();
        messageDialog(activity);
    }

    private void messageDialog(Activity a) {

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(R.string.atencao);
        builder.setPositiveButton("Ok", null);
        builder.setMessage(R.string.permissions_denied);
        builder.create().show();

    }

    /**
     * Maps a provider id to a short label, e.g. "google.com" -> "google", "none" -> "local",
     * "password" -> "email". Unlisted ids give "". A null id makes the String switch throw
     * NullPointerException.
     */
    private String getProvider(String provider){
        String providerReturn = "";

        switch (provider) {
            case "apple.com":
                providerReturn = "apple";
                break;
            case "google.com":
                providerReturn = "google";
                break;
            case "facebook.com":
                providerReturn = "facebook";
                break;
            case "none":
                providerReturn = "local";
                break;
            case "password":
                providerReturn = "email";
                break;
        }

        return providerReturn;
    }

    /**
     * A cancelled login or any other request code gives false.
     */
    public boolean activityResult(int requestCode, int resultCode){
        return (requestCode == REQUEST_ACTIVITY_LOGIN && resultCode == Activity.RESULT_OK);
    }

}
