/*
 * Checks behaviour shared by the app's screens through their options menus, using the categories
 * and publication list screens. The help item must show the help text for the screen it is on. The
 * contact item must open the app's contact address in an outside viewer. Login followed by the
 * logout item must set, then clear, both the app's login flag and the stored session.
 */
package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.CategoriesActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.LoginUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MavenFlipBaseActivityTest {

    @Test
    public void menuActionsShowThisScreensHelpAndOpenTheContactUrl() throws Exception {
        MavenFlipApp app = Catalogue.load();
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_help));
        // The dialog's message view must hold the categories help string, so the text depends on
        // the screen it is shown on.
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.help_categories),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());

        app.contactUrl = "http://127.0.0.1:8089/contato";
        // The contact address is set after the menu was built, so it is read when the item is
        // picked.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_contact));
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(app.contactUrl, contact.getDataString());
    }

    @Test
    public void loginIsKeptInTheSessionUntilLogout() throws Exception {
        MavenFlipApp app = Catalogue.load();
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        SessionManager session = new SessionManager(activity);
        LoginUser user = LoginUser.getFromJson("{\"logged\":true,\"nome\":\"Ana\",\"email\":\"ana@example.com\",\"tipo\":\"ASSINANTE\"}");

        // Calls the screen's Login method directly with a user parsed from JSON, so no login
        // dialog is involved.
        activity.Login(true, "ana", "secret", "ana@example.com", user, false);
        assertTrue(app.isLogin());
        assertTrue(session.isLoggedIn());

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Logout reached through the menu clears both the app flag and the session.
        activity.onOptionsItemSelected(menu.findItem(R.id.menuLogout));
        assertFalse(app.isLogin());
        assertFalse(session.isLoggedIn());
    }
}
