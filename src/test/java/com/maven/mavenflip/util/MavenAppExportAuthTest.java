/*
 * Checks the JavaScript bridge that the news web page uses for login state. The test opens the web
 * view screen on the news address, takes the bridge registered under its interface name, and logs
 * in through the dialog the bridge opens. A good login must rebuild the web view, and the bridge
 * must then report a session that follows the app's saved user. A bad login shows a failure toast
 * and leaves the bridge logged out.
 */
package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.noticias.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MavenAppExportAuthTest {

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), idling the main looper each round.
     * It returns quietly when time runs out, so callers assert the condition afterwards.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The bridge of the news page the activity shows. */
    private static MavenAppExportAuth bridge(WebViewActivity activity) {
        return (MavenAppExportAuth) shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("MavenAppExportAuth");
    }

    private static WebViewActivity newsPage(MavenFlipApp app) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", app.getString(R.string.newsUrl))).setup().get();
    }

    /**
     * The dialog is looked up after idling the main looper, by the tag made from its layout
     * resource id; the two fields are then filled and the login button is clicked.
     */
    private static void logIn(WebViewActivity activity, MavenAppExportAuth auth, String user, String password) {
        auth.openLogin();
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialogSplash dialog = (LoginDialogSplash) activity.getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash));
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        ((EditText) shown.findViewById(R.id.editLogin)).setText(user);
        ((EditText) shown.findViewById(R.id.editPassword)).setText(password);
        shown.findViewById(R.id.login).performClick();
    }

    @Test
    public void theWebPageLogsInThroughTheLoginDialogAndSeesTheSession() throws Exception {
        MavenFlipApp app = Catalogue.load();
        WebViewActivity activity = newsPage(app);
        MavenAppExportAuth auth = bridge(activity);
        WebView page = activity.findViewById(R.id.web_view);
        assertFalse(auth.isLogged());

        logIn(activity, auth, "assinante", "senha123");
        // the "login-done" broadcast builds the page again
        waitFor(() -> activity.findViewById(R.id.web_view) != page);

        // The rebuilt view is a different object from the one the test kept.
        assertNotSame(page, activity.findViewById(R.id.web_view));
        assertTrue(auth.isLogged());
        assertTrue(app.isLogin);
        // A fresh lookup of the bridge on the rebuilt page also reports the session.
        assertTrue(bridge(activity).isLogged());

        // Clearing the saved user must make the bridge report logged out with no further step, so
        // isLogged follows the app's current state.
        app.saveLoginUser(null);
        assertFalse(bridge(activity).isLogged());
    }

    @Test
    public void aBadLoginLeavesThePageLoggedOut() throws Exception {
        WebViewActivity activity = newsPage(Catalogue.load());
        MavenAppExportAuth auth = bridge(activity);

        logIn(activity, auth, "assinante", "errada");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // A failed login shows the loginFailed string as a toast.
        assertEquals(activity.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isLogged());
    }
}
