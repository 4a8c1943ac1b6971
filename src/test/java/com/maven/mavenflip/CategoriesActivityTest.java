/*
 * Checks the category grid and the options menu of CategoriesActivity against the catalogue served
 * by the stub server. Each test first calls Catalogue.load, so the database is filled before the
 * activity is built. The grid test follows one tap from the adapter through to the intent that
 * opens IssueActivity. The menu test drives onCreateOptionsMenu and onPrepareOptionsMenu by hand,
 * after changing the app's loginOn and isLogin flags.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

    @Test
    public void gridShowsCategoriesWithPublishesAndOpensTheTappedOne() throws Exception {
        Catalogue.load();
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview1);
        ListAdapter adapter = grid.getAdapter();
        // Only categories that hold a publish are listed, so the catalogue gives two entries.
        assertEquals(2, adapter.getCount());
        assertEquals("Revistas", ((TextView) adapter.getView(1, null, grid).findViewById(R.id.title)).getText().toString());

        // The tap goes through the grid's item click listener with the same position and id the
        // adapter reports, as a real tap would.
        grid.performItemClick(adapter.getView(1, null, grid), 1, adapter.getItemId(1));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), next.getComponent().getClassName());
        // The second entry, "Revistas", must hand on category id 2 to the issue list.
        assertEquals(2, next.getIntExtra("id_category", -1));
    }

    @Test
    public void loginItemsFollowLoginOnAndTheLoginState() throws Exception {
        MavenFlipApp app = Catalogue.load();
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // A bare MenuBuilder lets the test inflate and prepare the menu itself and read item
        // visibility, without a toolbar.
        Menu menu = new MenuBuilder(activity);
        app.loginOn = true;
        app.isLogin = false;
        activity.onCreateOptionsMenu(menu);
        // Both calls are needed: create inflates the items, and prepare sets their visibility from
        // the current flags.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuLogin).isVisible());
        assertFalse(menu.findItem(R.id.menuLogout).isVisible());

        app.isLogin = true;
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuLogin).isVisible());
        assertTrue(menu.findItem(R.id.menuLogout).isVisible());

        app.loginOn = false;
        // A fresh menu is built so that onCreateOptionsMenu runs again with loginOn false, not
        // only onPrepareOptionsMenu.
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuLogin).isVisible());
        assertFalse(menu.findItem(R.id.menuLogout).isVisible());
        assertFalse(menu.findItem(R.id.menu_categories).isVisible()); // the publish menu's way here
    }
}
