/*
 * Drives subscriber sign-in end to end under Robolectric. A logged-out issue detail's button
 * starts the login screen for a result, the login screen is filled in and submitted as a user
 * would, and its result is handed back to the detail. One test checks that a subscriber ends
 * logged in, with the e-mail stored and the button switched to download. The other checks that an
 * account without the subscription is signed out again, shown the permission dialog and sent to
 * the consents screen. openLoginFromTheDetail must run before signIn because it sets the app and
 * detail fields, and the @After method signs the module out so the next test starts logged out.
 */
package com.maven.mavenflip.util.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.IssueDetailActivityTest;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.util.SessionManager;
import com.quamevan.authnossa.InteractionNossa;
import com.quamevan.authnossa.NossaApplication;
import com.quamevan.authnossa.ui.login.LoginActivity;
import com.quamevan.authnossa.ui.terms.TermsAndPoliciesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationFlipTest {

    /**
     * Set by openLoginFromTheDetail; the tests read the login flag and the stored config from it.
     */
    private MavenFlipApp app;
    /**
     * The detail that started the login screen: signIn delivers the login result to it, and the
     * tests read its button afterwards.
     */
    private IssueDetailActivity detail;

    @After
    public void signOut() throws Exception {
        // the session sync the sign-in started ends in this test, not in the next one
        Thread.sleep(1500);
        // Runs what the background work posted to the main thread during the sleep, before the
        // session is cleared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Ends the session and then clears the stored user data, so the shared module is signed
        // out before the next test.
        InteractionNossa.INSTANCE.singOut();
        InteractionNossa.INSTANCE.clearDataUser();
    }

    /** The detail of a subscribers' issue, logged out: its button opens the login screen. */
    private Intent openLoginFromTheDetail() throws Exception {
        // The issue key is turned into the id the detail reads from its id_issue extra.
        app = IssueDetailActivityTest.load();
        detail = Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class)
                .putExtra("id_issue", IssueDetailActivityTest.dbId(app, "102"))).setup().get();
        TextView button = detail.findViewById(R.id.button);
        // Logged out, the button shows the subscribers' price text rather than download, and
        // clicking it must start the login screen for a result.
        assertEquals(app.getString(R.string.priceAssinante), button.getText().toString());
        button.performClick();
        // The for-result record keeps the request code, which receiveResult needs later to route
        // the answer back to the detail.
        ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return login.intent;
    }

    /** Signs in on the login screen as the user would and hands its answer to the detail. */
    private void signIn(Intent login, String email, String password) throws Exception {
        // The login screen is built only once the remote config fetch has completed.
        com.google.android.gms.tasks.Task<Boolean> config = NossaApplication.Companion.getRemoteConfig().fetchAndActivate();
        IssueDetailActivityTest.waitFor(config::isComplete);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login).setup();
        LoginActivity screen = controller.get();
        ((EditText) screen.findViewById(com.quamevan.authnossa.R.id.email)).setText(email);
        // Continue reveals the password step asynchronously, so the test waits until its layout is
        // shown before typing the password.
        screen.findViewById(com.quamevan.authnossa.R.id.buttonContinue).performClick();
        IssueDetailActivityTest.waitFor(() -> screen.findViewById(com.quamevan.authnossa.R.id.layoutPassword).isShown());
        ((EditText) screen.findViewById(com.quamevan.authnossa.R.id.password)).setText(password);
        screen.findViewById(com.quamevan.authnossa.R.id.buttonLogin).performClick();
        // The screen finishes itself after signing in, and only then are its result code and
        // intent final.
        IssueDetailActivityTest.waitFor(screen::isFinishing);
        // Hands the login screen's result to the detail as the system would, matched to the
        // request recorded in openLoginFromTheDetail.
        shadowOf(detail).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Takes the login screen through the rest of its lifecycle so it is released before the
        // assertions run.
        controller.pause().stop().destroy();
    }

    @Test
    public void aSubscriberSignsInFromTheDetailAndCanDownload() throws Exception {
        signIn(openLoginFromTheDetail(), "assinante@exemplo.com.br", "senha123");

        // A subscriber is logged in both on the app object and in the session manager, and the
        // detail now offers the download.
        assertTrue(app.isLogin);
        assertTrue(new SessionManager(app).isLoggedIn());
        assertEquals("assinante@exemplo.com.br", app.getDatasourcereadonly().getConfig("EMAIL"));
        assertEquals(app.getString(R.string.download), ((TextView) detail.findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void aReaderWithoutTheSubscriptionIsSignedOutAndTold() throws Exception {
        signIn(openLoginFromTheDetail(), "leitor@exemplo.com.br", "senha123");

        // An account without the subscription ends signed out both in the app and in the account
        // module, and the button keeps the price text.
        assertFalse(app.isLogin);
        assertFalse(InteractionNossa.INSTANCE.userLogged());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permissions_denied), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.priceAssinante), ((TextView) detail.findViewById(R.id.button)).getText().toString());
        // the reader has given no consents yet
        assertEquals(TermsAndPoliciesActivity.class.getName(), nextStarted());
    }

    /**
     * Returns the class name of the next activity the detail started, or null when none is left;
     * each call consumes one started intent.
     */
    private String nextStarted() {
        Intent next = shadowOf(detail).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
