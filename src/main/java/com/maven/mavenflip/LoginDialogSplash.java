/*
 * Dialog that reads a login and a password, hands them to a background LoginTask and dismisses
 * itself at once without waiting for the result. The task runs LoginUtil's login off the main
 * thread, then back on the main thread either shows a failure toast or records the login. It
 * records the login in the hosting MavenFlipBaseActivity when there is one, and otherwise only
 * sets the app's isLogin flag.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

/**
 * Login against the login webservice (LoginUtil). Asked by a web page (fromWeb), a good login
 * sends the "login-done" broadcast, so the page is built again for the logged user.
 */
public class LoginDialogSplash extends DialogFragment {

    /**
     * fromWeb goes in the arguments so it survives the system recreating the fragment.
     */
    public static LoginDialogSplash newInstance(boolean fromWeb) {
        LoginDialogSplash dialog = new LoginDialogSplash();
        Bundle args = new Bundle();
        args.putBoolean("fromWeb", fromWeb);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login_splash, null);
        final EditTextMaven login = v.findViewById(R.id.editLogin);
        final EditTextMaven password = v.findViewById(R.id.editPassword);
        v.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task takes the activity and the field text now, because dismiss follows at
                // once and the dialog's views are gone when the result arrives.
                new LoginTask(getActivity(), login.getText().toString(), password.getText().toString(),
                        getArguments().getBoolean("fromWeb")).execute();
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(v).create();
    }

    /**
     * Static, so it holds no reference to the dismissed dialog, only to the activity, until
     * onPostExecute runs.
     */
    private static class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private final LoginUtil util;
        private final boolean fromWeb;

        LoginTask(Activity activity, String user, String password, boolean fromWeb) {
            this.activity = activity;
            this.fromWeb = fromWeb;
            util = new LoginUtil(activity, (MavenFlipApp) activity.getApplication());
            util.setUser(user);
            util.setPassword(password);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return util.login(false);
        }

        @Override
        protected void onPostExecute(Boolean logged) {
            if (!logged) {
                Toast.makeText(activity, R.string.loginFailed, Toast.LENGTH_LONG).show();
                return;
            }
            // A host other than MavenFlipBaseActivity gets only the app-wide flag; user name,
            // password and email are not passed anywhere in that case.
            if (activity instanceof MavenFlipBaseActivity) {
                ((MavenFlipBaseActivity) activity).Login(true, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false);
            } else {
                ((MavenFlipApp) activity.getApplication()).isLogin = true;
            }
            if (fromWeb) {
                // Sent only after a successful login asked for by a page, and after the local
                // login state is set, so receivers already see the user as logged in.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login-done"));
            }
        }
    }
}
