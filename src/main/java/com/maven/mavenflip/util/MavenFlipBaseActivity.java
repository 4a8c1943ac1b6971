/*
 * Every screen extending this class picks up the saved interface language and the application
 * object in onCreate, and registers for push messages. On each resume it becomes the app's current
 * activity, listens for the catalogue-finished broadcast and sets its background for the
 * orientation. The remaining public methods are shared actions: the open methods start a screen
 * with an id as intent extra. Login and logout update the shared App state and the options menu,
 * and onOptionsItemSelected routes the common menu entries to them.
 */
package com.maven.mavenflip.util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.mobiwise.fastgcm.GCMListener;

import com.maven.common.push.PushGCMOpenAction;
import com.maven.common.push.PushGCMUtil;
import com.maven.mavenflip.CategoriesActivity;
import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.util.auth.AuthenticationFlip;
import com.maven.noticias.WebViewActivity;

import java.util.Locale;

/**
 * Base of the app's screens: the app, the screen background, navigation between the screens,
 * login state and the actions of the publish menu.
 */
public class MavenFlipBaseActivity extends AppCompatActivity implements GCMListener {

    /**
     * Set from getApplication() in onCreate; it is null before that, so subclasses must not use it
     * earlier.
     */
    protected MavenFlipApp App;
    /**
     * Null here; when a subclass assigns it, onResume applies the orientation background to it.
     */
    protected View viewBackground;
    /**
     * Registered only between onResume and onPause, so a screen in the background does not react
     * to the broadcast.
     */
    private final BroadcastReceiver finishPublishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.onResume(); // the new catalogue may flag new issues for automatic download
            onFinishPublish(intent.getExtras());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App = (MavenFlipApp) getApplication();
        // Applied before super.onCreate so that resources loaded for this screen already use the
        // chosen locale; a null or empty value keeps the device language.
        String language = App.getDatasourcereadonly().getConfig("LANGUAGE");
        if (language != null && !language.isEmpty()) {
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(new Locale(language));
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
        super.onCreate(savedInstanceState);
        // Set here and again in onResume, so the visible screen is current both after creation and
        // after returning to it.
        App.setCurrentActivity(this);
        PushGCMUtil.registerListener(this);
    }

    /**
     * The push callbacks forward unchanged to PushGCMUtil, which reaches this screen because
     * onCreate registered it.
     */
    @Override
    public void onDeviceRegisted(String token) {
        PushGCMUtil.onDeviceRegisted(token);
    }

    @Override
    public void onMessage(String message, Bundle bundle) {
        PushGCMUtil.onMessage(message, bundle);
    }

    @Override
    public void onPlayServiceError() {
        PushGCMUtil.onPlayServiceError();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivity(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishPublishReceiver, new IntentFilter(MavenFlipApp.ACTION_FINISH_PUBLISH));
        if (viewBackground != null) {
            // Landscape uses backgroundLand and any other orientation uses background; when the
            // matching drawable is null the view keeps what it had.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape && App.backgroundLand != null) {
                viewBackground.setBackground(App.backgroundLand);
            } else if (!landscape && App.background != null) {
                viewBackground.setBackground(App.background);
            }
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishPublishReceiver);
        super.onPause();
    }

    /** Called when the catalogue has been loaded again. */
    protected void onFinishPublish(Bundle bundle) {
    }

    public void openpublish(String cd) {
        // The chosen cd is also kept on the app as lastcd before IssueActivity opens.
        App.lastcd = cd;
        Intent intent = new Intent(this, IssueActivity.class);
        intent.putExtra("cd", cd);
        startActivity(intent);
    }

    public void openCategory(int id) {
        Intent intent = new Intent(this, IssueActivity.class);
        // cd goes as an empty string alongside id_category, whereas openpublish passes a real cd
        // and no category.
        intent.putExtra("cd", "");
        intent.putExtra("id_category", id);
        startActivity(intent);
    }

    public void openIssue(int id) {
        Intent intent = new Intent(this, IssueDetailActivity.class);
        intent.putExtra("id_issue", id);
        startActivity(intent);
    }

    public void openViewIssue(int id) {
        Intent intent = new Intent(this, ViewActivity.class);
        intent.putExtra("id_issue", id);
        startActivity(intent);
    }

    /** Asks the store to sell the issue; the answer comes back to onActivityResult as request 1001. */
    public void openIssueBuy(int id) {
        // A missing issue makes getSku throw inside the try below, and the catch then leads to the
        // unavailable toast.
        Issue issue = App.getDatasourcereadonly().getIssue(id);
        try {
            // Billing API version 3 buy request for an in-app product named by the issue's SKU,
            // with an empty developer payload.
            Bundle buyIntentBundle = App.getIabService().getBuyIntent(3, getPackageName(), issue.getSku(), "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Only response code 0 together with a pending intent launches the purchase; any other
            // code, a missing intent or an exception falls through to the toast.
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0 && pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            Log.e("maven billing", "buy intent", e);
        }
        Toast.makeText(this, R.string.buyUnavailable, Toast.LENGTH_LONG).show();
    }

    public void openLogin() {
        AuthenticationFlip.openLogin(this);
    }

    /** Records the result of a login; flag restarts the screen so that it shows the new state. */
    public void Login(boolean logged, String user, String password, String email, LoginUser loginUser, boolean flag) {
        // isLogin follows logged even when the login failed. The saved user and the LOGIN and
        // EMAIL config are written only on success, so a failed attempt leaves the earlier values.
        App.isLogin = logged;
        if (logged) {
            App.saveLoginUser(loginUser);
            App.getDatasourceWrite().setConfig("LOGIN", user);
            App.getDatasourceWrite().setConfig("EMAIL", email);
        }
        // Makes the system rebuild the options menu, so the menu can show the new login state.
        invalidateOptionsMenu();
        if (flag) {
            restartActivity();
        }
    }

    public void logout() {
        AuthenticationFlip.logout(this);
        App.isLogin = false;
        // Clears the stored user as well as the flag; the LOGIN and EMAIL config values that Login
        // wrote are left in place.
        App.saveLoginUser(null);
        invalidateOptionsMenu();
    }

    public void restartActivity() {
        // The same intent, extras included, starts a fresh instance, which reruns onCreate and so
        // picks up a new language.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void saveLanguage(String language) {
        // Saved first so that the restarted screen reads it in onCreate.
        App.getDatasourceWrite().setConfig("LANGUAGE", language);
        restartActivity();
    }

    public void tratarOpenPush() {
        // a tapped push starts the launcher with the push's data as extras
        if (getIntent().hasExtra("url")) {
            // The url extra is moved onto the app and removed from the intent, so a second call on
            // the same intent does not pick it up again.
            App.openUrlFromPush = getIntent().getStringExtra("url");
            getIntent().removeExtra("url");
        }
        // PushGCMUtil decides which action runs: a URL passed to openUrl opens through an
        // ACTION_VIEW intent, and otherwise does nothing.
        PushGCMUtil.tratarOpenPush(new PushGCMOpenAction() {
            @Override
            public void openUrl(String url) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void otherwise() {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menuLogin) {
            openLogin();
        } else if (id == R.id.menuLogout) {
            logout();
        } else if (id == R.id.menu_language) {
            // language_codes must list the same entries in the same order as language_names, since
            // the tapped index picks the code.
            final String[] codes = getResources().getStringArray(R.array.language_codes);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_language)
                    .setItems(R.array.language_names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveLanguage(codes[which]);
                        }
                    }).show();
        } else if (id == R.id.menu_categories) {
            startActivity(new Intent(this, CategoriesActivity.class));
        } else if (id == R.id.menu_news) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.newsUrl));
            startActivity(intent);
        } else if (id == R.id.menu_sobre) {
            new AlertDialog.Builder(this).setTitle(R.string.title_about).setMessage(R.string.aboutText)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else if (id == R.id.action_contact) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.contactUrl)));
        } else if (id == R.id.menuAppRelated) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.appRelatedUrl))));
        } else if (id == R.id.menu_help) {
            new AlertDialog.Builder(this).setTitle(R.string.title_help).setMessage(helpText())
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            // Unhandled items go to the superclass; every handled branch returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private String helpText() {
        // The help text depends on the concrete screen: CategoriesActivity and IssueDetailActivity
        // have their own, and every other screen gets help_listPublish.
        if (this instanceof CategoriesActivity) {
            return getString(R.string.help_categories);
        } else if (this instanceof IssueDetailActivity) {
            return getString(R.string.help_issueDetail);
        }
        return getString(R.string.help_listPublish);
    }
}
