/*
 * Exercises the publication list screen over the three publications of the test catalogue. Tapping
 * a grid item opens the issue screen with that publication's code. The grid fills when a load that
 * was still running at screen start ends later. The options menu shows items according to the
 * app's settings, and its items open the categories screen and the news page, or pick a language
 * that restarts the screen.
 */
package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.MenuBuilder;

import com.maven.mavenflip.Catalogue;
import com.maven.mavenflip.CategoriesActivity;
import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Publish;
import com.maven.noticias.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListPublishActivityTest {

    @Test
    public void gridShowsThePublishesAndOpensTheTappedOne() throws Exception {
        Catalogue.load();
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview1);
        ListAdapter adapter = grid.getAdapter();
        // The test catalogue yields three grid items.
        assertEquals(3, adapter.getCount());

        // Clicks the third item through the grid so the activity's item listener runs; it must
        // start the issue screen with the publication's code in the "cd" extra.
        grid.performItemClick(adapter.getView(2, null, grid), 2, adapter.getItemId(2));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("revista-serra", next.getStringExtra("cd"));
    }

    @Test
    public void gridFillsWhenTheCatalogueArrivesAfterTheScreenOpened() throws Exception {
        MavenFlipApp app = Catalogue.load();
        // A load is marked as still running before the screen opens, and the adapter is then
        // swapped for an empty one, so the grid starts empty whatever the screen did on creation.
        app.loadingPublishs = true;
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview1);
        grid.setAdapter(new com.maven.mavenflip.adapter.PublishAdapter(activity, new java.util.ArrayList<Publish>()));

        app.loadingPublishs = false;
        // Up to 40 rounds of 50 ms (about two seconds), idling the main looper each time, until
        // the screen notices the load ended and refills the grid.
        for (int i = 0; i < 40 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void menuFollowsTheAppSettings() throws Exception {
        MavenFlipApp app = Catalogue.load();
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        // These settings change after setup, so the menu built below must read them at build time,
        // not at screen creation.
        app.isLogin = false;
        app.languageOn = true;
        app.contactUrl = "";
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);

        // jumpPublish is false: the list screen never offers login or logout
        assertFalse(menu.findItem(R.id.menuLogin).isVisible());
        assertFalse(menu.findItem(R.id.menuLogout).isVisible());
        assertTrue(menu.findItem(R.id.menu_language).isVisible());
        // An empty contact address hides the contact item.
        assertFalse(menu.findItem(R.id.action_contact).isVisible());
        assertTrue(menu.findItem(R.id.menu_news).isVisible());
        assertTrue(menu.findItem(R.id.menu_help).isVisible());

        app.contactUrl = "http://127.0.0.1:8089/contato";
        app.languageOn = false;
        // Only onCreateOptionsMenu runs on this fresh menu, so these two items are set while the
        // menu is built: with a contact address the contact item shows, and with language off the
        // language item hides.
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_contact).isVisible());
        assertFalse(menu.findItem(R.id.menu_language).isVisible());
    }

    @Test
    public void menuOpensTheCategoriesAndTheNewsPage() throws Exception {
        Catalogue.load();
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_categories));
        assertEquals(CategoriesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_news));
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        // The news item opens the in-app web view on the news address from the resources.
        assertEquals("http://127.0.0.1:8089/content/news", news.getStringExtra("url"));
    }

    @Test
    public void choosingALanguageSavesItAndRestarts() throws Exception {
        MavenFlipApp app = Catalogue.load();
        ListPublishActivity activity = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_language));
        // Picking the second entry of the language list stores "en" in the config, finishes this
        // screen and starts a new list screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("en", app.getDatasourcereadonly().getConfig("LANGUAGE"));
        assertTrue(activity.isFinishing());
        assertEquals(ListPublishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
