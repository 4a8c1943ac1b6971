/*
 * Tests BuyDialog on the issue detail screen for one catalogue issue. It covers logins against the
 * test server, the forget and subscribe links driven by config, and the buy button's choice
 * between in-app billing and the publish's web store. Each show call adds a fresh dialog under the
 * tag loginbuy.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.vending.billing.StoreScreen;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenAppExportAuthTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyDialogTest {

    private MavenFlipApp app;
    private IssueDetailActivity activity;
    private Issue issue;
    private Publish publish;

    private Dialog show() throws Exception {
        // Only the first call loads the catalogue and opens the detail activity; later calls reuse
        // them.
        if (activity == null) {
            app = Catalogue.load();
            issue = app.getDatasourcereadonly().getIssueBySku("pio.revista.202612");
            publish = app.getDatasourcereadonly().getPublish(issue.getIdPublish());
            activity = Robolectric.buildActivity(IssueDetailActivity.class,
                    new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId())).setup().get();
        }
        return show(activity);
    }

    private Dialog show(Activity screen) {
        new BuyDialog(screen, issue, publish).show(screen.getFragmentManager(), "loginbuy");
        // Idling runs the fragment transaction, so the fragment and its dialog exist when looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((BuyDialog) screen.getFragmentManager().findFragmentByTag("loginbuy")).getDialog();
    }

    private static void login(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.editLogin)).setText(user);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        // Fills both fields and presses login; the answer comes later, so callers wait for it.
        dialog.findViewById(R.id.login).performClick();
    }

    @Test
    public void aGoodLoginLogsInAndRefreshesTheDetail() throws Exception {
        login(show(), "assinante", "senha123");
        MavenAppExportAuthTest.waitFor(() -> app.isLogin);

        assertTrue(app.isLogin);
        assertEquals("assinante", app.getDatasourcereadonly().getConfig("LOGIN"));
        assertEquals("assinante@exemplo.com.br", app.getDatasourcereadonly().getConfig("EMAIL"));
        // A good login removes the dialog fragment from the detail screen.
        assertNull(activity.getFragmentManager().findFragmentByTag("loginbuy"));
    }

    @Test
    public void aBadLoginReopensTheDialogOnTheScreenThatOpenedIt() throws Exception {
        show();
        // A second screen, the issue list for the same publish, checks where a failed login
        // reopens the dialog.
        IssueActivity issues = Robolectric.buildActivity(IssueActivity.class,
                new Intent(app, IssueActivity.class).putExtra("cd", publish.getCd())).setup().get();
        Dialog first = show(issues);
        Object firstFragment = issues.getFragmentManager().findFragmentByTag("loginbuy");
        login(first, "assinante", "errada");
        // The wait ends when the tag on the issue list belongs to a different fragment than the
        // first, meaning a new dialog was shown there.
        MavenAppExportAuthTest.waitFor(() -> {
            Object f = issues.getFragmentManager().findFragmentByTag("loginbuy");
            return f != null && f != firstFragment;
        });

        BuyDialog again = (BuyDialog) issues.getFragmentManager().findFragmentByTag("loginbuy");
        assertNotSame(firstFragment, again);
        assertTrue(again.getDialog().isShowing());
        assertFalse(app.isLogin);
    }

    @Test
    public void theLinksOpenTheConfiguredPagesAndABlankConfigHidesThem() throws Exception {
        Dialog dialog = show();
        dialog.findViewById(R.id.txtForgetUserName).performClick();
        dialog.findViewById(R.id.txtForgetPassword).performClick();
        dialog.findViewById(R.id.btn_assineby).performClick();
        // the last started comes first
        String[] urls = {app.getString(R.string.urlWebserviceAssine), app.getDatasourcereadonly().getConfig("forgetUrl"),
                app.getDatasourcereadonly().getConfig("urlForgetUsername")};
        // Each start must open GenericWebActivity with its page as the url extra. The subscribe
        // page comes from a string resource, and the forget pages come from config.
        for (String url : urls) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(GenericWebActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(url, next.getStringExtra("url"));
        }
        // The username page is read from config served by the test server.
        assertTrue(urls[2].startsWith("http://127.0.0.1:8089/"));

        app.getDatasourceWrite().setConfig("forgetUrl", "");
        // A new dialog is shown after each config change. A blank forgetUrl makes only the
        // password link INVISIBLE, keeping its space, while also blanking urlForgetUsername hides
        // the whole LLForgets row as GONE.
        dialog = show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtForgetUserName).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.txtForgetPassword).getVisibility());
        app.getDatasourceWrite().setConfig("urlForgetUsername", "");
        assertEquals(View.GONE, show().findViewById(R.id.LLForgets).getVisibility());
    }

    @Test
    public void buyAsksTheStoreForTheIssueOrOpensThePublishWebStore() throws Exception {
        show().findViewById(R.id.btn_buy).performClick();
        Intent store = StoreScreen.request(activity);
        // With no store page URL, buy goes through in-app billing: StoreScreen.request reads the
        // buy intent, which carries request code 1001 and the issue's sku.
        assertEquals(1001, store.getIntExtra("requestCode", 0));
        assertEquals(issue.getSku(), store.getStringExtra("sku"));

        // Once the publish has a store page URL, buy opens WebStoreActivity instead. That
        // activity's WebView, the first child of the content view, must load that URL.
        publish.setLojaProdutoUrl("http://127.0.0.1:8089/login/assine.html");
        show().findViewById(R.id.btn_buy).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebStoreActivity.class.getName(), next.getComponent().getClassName());
        WebStoreActivity web = Robolectric.buildActivity(WebStoreActivity.class, next).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(publish.getLojaProdutoUrl(), shadowOf(page).getLastLoadedUrl());
    }
}
