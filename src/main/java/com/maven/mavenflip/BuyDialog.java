/*
 * Shows a login-and-purchase dialog for one issue of a publication. The three-argument constructor
 * stores the context, issue and publish, and onCreateDialog inflates the layout and wires every
 * control through findViews. onClick then dispatches each control: login runs loginASync and
 * closes the dialog, buy opens the web store or the activity's issue purchase, and the forgot and
 * subscribe links open GenericWebActivity. loginASync reopens a new dialog after a failed login
 * and otherwise passes the credentials to the hosting activity's Login.
 */
package com.maven.mavenflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TextViewMaven;

public class BuyDialog extends DialogFragment implements View.OnClickListener{

    private EditTextMaven mEditLogin;
    private EditTextMaven mEditPassword;
    private Button mLogin;
    private ImageView mFundo;
    private View mLineView;
    /**
     * Static, so every instance shares issue and publish. A dialog built with the no-argument
     * constructor, or rebuilt by loginASync, uses the values from the last three-argument
     * construction.
     */
    private static Issue issue;
    private static Publish publish;
    private MavenFlipApp App;
    private Button mBtnBuy;
    private Context context;
    private TextViewMaven mTxtForget;
    private View mLLForgets;
    private TextViewMaven mTxtForgetPassword;
    private TextViewMaven mTxtForgetUserName;
    private String urlForgetUsername;
    private String forgetUrl;
    private Button mBtnAssine;
    private String assineUrl;

    /**
     * At construction the fragment is not yet attached, so getActivity gives null here;
     * onCreateDialog fills in context and App later.
     */
    public BuyDialog() {
        context = getActivity();
    }

    public BuyDialog(Context context, Issue i, Publish p) {
        this.context = context;
        App = (MavenFlipApp) context.getApplicationContext();
        issue = i;
        publish = p;
        // Also stores publish on the application object as actualPublish, before any view exists.
        App.actualPublish = publish;
    }

    /**
     * Must run after inflation. Every button and link gets this dialog as its click listener, so
     * onClick tells them apart by view identity.
     */
    private void findViews(View v){
        mFundo = v.findViewById(R.id.fundo);
        mEditLogin = v.findViewById(R.id.editLogin);
        mEditPassword = v.findViewById(R.id.editPassword);
        mLogin = v.findViewById(R.id.login);
        mLineView = v.findViewById(R.id.lineView);
        mTxtForget = v.findViewById(R.id.txtForget);
        mLLForgets = v.findViewById(R.id.LLForgets);
        mTxtForgetPassword = v.findViewById(R.id.txtForgetPassword);
        mTxtForgetUserName = v.findViewById(R.id.txtForgetUserName);
        mBtnBuy = v.findViewById(R.id.btn_buy);
        mBtnAssine = v.findViewById(R.id.btn_assineby);

        mTxtForgetPassword.setOnClickListener(this);
        mTxtForgetUserName.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mBtnBuy.setOnClickListener(this);
        mBtnAssine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mLogin)
        {
            // The credentials are read now and handed to the task's constructor. execute gets no
            // arguments, so doInBackground receives an empty params array.
            new loginASync(context,mEditLogin.getText().toString(),
                    mEditPassword.getText().toString()).execute();
            // The dialog closes at once; the task keeps its own context and shows a progress
            // dialog on it.
            this.dismiss();
        }
        else if (v == mBtnBuy)
        {
            // A non-empty store URL takes precedence. Otherwise the purchase starts only when the
            // context is a MavenFlipBaseActivity, keyed by the issue's database id.
            if (publish.getLojaProdutoUrl() != null && !publish.getLojaProdutoUrl().isEmpty()){
                startActivity(new Intent(getActivity(), WebStoreActivity.class));
            } else {
                if (context instanceof MavenFlipBaseActivity) {
                    ((MavenFlipBaseActivity)context).openIssueBuy(issue.getDbId());
                }
            }
            this.dismiss();
        } else if (v == mTxtForgetUserName){
            // The three link branches differ only in the URL extra, and they leave the dialog
            // open.
            Intent i = new Intent(context, GenericWebActivity.class);
            i.putExtra("url", urlForgetUsername);
            context.startActivity(i);
        } else if (v == mTxtForgetPassword){
            Intent i = new Intent(context, GenericWebActivity.class);
            i.putExtra("url", forgetUrl);
            context.startActivity(i);
        } else if (v == mBtnAssine){
            Intent i = new Intent(context, GenericWebActivity.class);
            i.putExtra("url", assineUrl);
            context.startActivity(i);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = null;
        // When the fragment is recreated, context is null here, so both it and App are taken from
        // the attached activity.
        if (context == null)
        {
            context = getActivity();
            App = (MavenFlipApp) context.getApplicationContext();
        }
        // Without a context no view can be inflated, so null is returned instead of a dialog.
        if (context != null)
        {
            LayoutInflater li = LayoutInflater.from(context);
             v = li.inflate(R.layout.fragment_buy, null);
        }
        else return null;
        findViews(v);
        urlForgetUsername = ((MavenFlipApp)getActivity().getApplication()).getDatasourcereadonly().getConfig("urlForgetUsername");
        forgetUrl = ((MavenFlipApp)getActivity().getApplication()).getDatasourcereadonly().getConfig("forgetUrl");
        // When both URLs are empty the whole links row is hidden. When only one is empty, that
        // link is made invisible but keeps its space in the layout.
        if (urlForgetUsername.isEmpty() && forgetUrl.isEmpty()){
            mLLForgets.setVisibility(View.GONE);
        }else if (urlForgetUsername.isEmpty()){
            mTxtForgetUserName.setVisibility(View.INVISIBLE);
        }else if (forgetUrl.isEmpty()){
            mTxtForgetPassword.setVisibility(View.INVISIBLE);
        }
        assineUrl = getResources().getString(R.string.urlWebserviceAssine);
        // An empty subscribe URL resource removes the subscribe button from the layout.
        if(assineUrl == null || assineUrl.isEmpty()){
            mBtnAssine.setVisibility(View.GONE);
        }
        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = false;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            landscape = true;
        }
        // Picks the portrait or landscape background from the app object. When the matching
        // drawable is null, the layout's default image stays.
        if (landscape == false)
        {
            if (App.background != null)
            {
                ImageView fundo = v.findViewById(R.id.fundo);
                fundo.setImageDrawable(App.background);
            }
        }
        else
        {
            if (App.backgroundLand != null)
            {
                ImageView fundo = v.findViewById(R.id.fundo);
                fundo.setImageDrawable(App.backgroundLand);
            }
        }

        // The theme's line colour is applied only when a theme is loaded and defines that colour.
        if (App != null)
        {
            if (App.mavenTheme != null)
            {
                if (App.mavenTheme.hasColorLineColor())
                {
                    mLineView.setBackgroundColor(App.mavenTheme.getColorLineColor());
                }
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }

    /**
     * Runs a LoginUtil login off the UI thread, with a blocking progress dialog around it.
     */
    private class loginASync extends AsyncTask<String, Void, Boolean>
    {
        Context context;
        ProgressDialog progressDialog;
        LoginUtil util;
        public loginASync(Context context, String login, String password)
        {
            this.context = context;
            // LoginUtil is built with the outer dialog's App, so App must be set before the task
            // is constructed.
            this.util =  new LoginUtil(context,App);
            this.util.setPassword(password);
            this.util.setUser(login);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute()
        {

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage((getResources().getString(R.string.pleaseWait)));
            // Not cancelable, so the user cannot dismiss the progress until onPostExecute removes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Boolean doInBackground(String ... params)
        {
            // Returns LoginUtil's verdict, which onPostExecute uses to choose between retrying and
            // signing in.
            return util.login(false,params);
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // On failure a new dialog is shown with the static issue and publish so the user can
            // try again. This branch requires the context to be a MavenFlipBaseActivity.
            if (result == false)
            {

                BuyDialog buyDialog = new BuyDialog(context, issue, publish);
                buyDialog.show(((MavenFlipBaseActivity)context).getFragmentManager(),"loginbuy");
            }
            else
            {
                // IssueDetailActivity is tested first, so it both logs in and refreshes through
                // update. Any other MavenFlipBaseActivity only logs in, and other contexts ignore
                // the result.
                if (context instanceof  IssueDetailActivity)
                {
                    ((MavenFlipBaseActivity)context).Login(result,util.getUser(),util.getPassword(),util.getEmail(),util.getUserLogin(),false);
                    ((IssueDetailActivity) context).update();
                }
                else if (context instanceof MavenFlipBaseActivity)
                {
                    ((MavenFlipBaseActivity)context).Login(result,util.getUser(),util.getPassword(),util.getEmail(),util.getUserLogin(),false);
                }
            }
        }

    }
}
