package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MavenAppExportAuthTest {

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static LoginDialogSplash logIn(IssueActivity activity, MavenAppExportAuth auth, String user, String password) {
        auth.openLogin();
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialogSplash dialog = (LoginDialogSplash) activity.getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash));
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        ((EditText) shown.findViewById(R.id.editLogin)).setText(user);
        ((EditText) shown.findViewById(R.id.editPassword)).setText(password);
        shown.findViewById(R.id.login).performClick();
        return dialog;
    }

    @Test
    public void theWebPageLogsInThroughTheLoginDialogAndSeesTheSession() throws Exception {
        MavenFlipApp app = Catalogue.load();
        IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, new Intent().putExtra("cd", "pioneiro")).setup().get();
        MavenAppExportAuth auth = new MavenAppExportAuth(activity);
        AtomicInteger loginDone = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginDone.incrementAndGet();
            }
        }, new IntentFilter("login-done"));
        assertFalse(auth.isLogged());

        logIn(activity, auth, "assinante", "senha123");
        waitFor(() -> loginDone.get() > 0);

        assertEquals(1, loginDone.get());
        assertTrue(auth.isLogged());
        assertTrue(app.isLogin);
        assertEquals("assinante", app.getDatasourcereadonly().getConfig("LOGIN"));

        activity.logout();
        assertFalse(auth.isLogged());
    }

    @Test
    public void aBadLoginLeavesThePageLoggedOut() throws Exception {
        Catalogue.load();
        IssueActivity activity = Robolectric.buildActivity(IssueActivity.class, new Intent().putExtra("cd", "pioneiro")).setup().get();
        MavenAppExportAuth auth = new MavenAppExportAuth(activity);

        logIn(activity, auth, "assinante", "errada");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isLogged());
    }
}
