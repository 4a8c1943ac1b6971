package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.maven.mavenflip.adapter.CategoryListAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

/**
 * Grid of categories that have publications; tapping a cell opens that category.
 */
public class CategoriesActivity extends MavenFlipBaseActivity {


    private Repository datasource;
    private GridView gridView;
    ArrayList<Category> categories;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        viewBackground = findViewById(R.id.linearLayout);
        datasource = App.getDatasourcereadonly();

        // read categories
        categories = datasource.getAllCategoryWithPublish();

        gridView = findViewById(R.id.gridview1);
        gridView.setAdapter(new CategoryListAdapter(this, categories));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id)
            {
                // position indexes the same list handed to the adapter, so the two must stay in
                // the same order.
                openCategory(categories.get(position).getCategoryId());
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Dispatch onResume() to fragments.  Note that for better inter-operation
     * with older versions of the platform, at the point of this call the
     * fragments attached to the activity are <em>not</em> resumed.  This means
     * that in some cases the previous state may still be saved, not allowing
     * fragment transactions that modify the state.  To correctly interact
     * with fragments in their proper state, you should instead override
     * {@link #onResumeFragments()}.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finished-publish events are ignored on this screen.
     */
    protected void onFinishPublish(Bundle bundle)
    {
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu     The options menu in which you place your items.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);    //reuse all publish menu
        menu.findItem(R.id.menu_categories).setVisible(false);

        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // With login off, both items stay hidden. onPrepareOptionsMenu toggles them only when
        // loginOn is set.
        if (!App.loginOn) {
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if (!App.languageOn) {
            menu.findItem(R.id.menu_language).setVisible(false);
        }
        // The contact item appears only for a non-empty contactUrl.
        if (App.contactUrl != null && !App.contactUrl.isEmpty()) {
            menu.findItem(R.id.action_contact).setVisible(true);
        } else {
            menu.findItem(R.id.action_contact).setVisible(false);
        }
        // An empty help_categories string means this screen has no help, so the item is hidden.
        if (getResources().getString(R.string.help_categories).isEmpty()) {
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        return true;
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before every showing, so login and logout visibility follows App.isLogin. Exactly
        // one of the two is visible.
        if (App.loginOn)
        {
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            MenuItem menuLogout = menu.findItem(R.id.menuLogout);

            if (App.isLogin)
            {
                menuLogout.setVisible(true);
                menuLogin.setVisible(false);
            } else
            {
                menuLogout.setVisible(false);
                menuLogin.setVisible(true);
            }
        }

        return true;
    }

    /**
     * Callback para salvar o idioma no banco para ser utilizado global
     */
    @Override
    public void saveLanguage(String language)
    {
        // The language is saved before the restart, so the recreated activity reads the new value.
        datasource.setConfig("LANGUAGE",language);
        restartActivity();
    }

}
