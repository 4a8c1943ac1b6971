/*
 * Hosts a WebViewFragment in the section container beneath a toolbar with a tinted back arrow. The
 * fragment is built from the Intent extras: a serialized News under "news", or failing that a
 * "url" string, plus an optional "acess-token". While the activity is started, it listens for the
 * local "login-done" broadcast and rebuilds the fragment from the same extras, so the page reloads
 * after a login. The back key first asks the fragment to navigate back and closes the activity
 * only when the fragment cannot.
 */
package com.maven.noticias;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quamevan.pio.R;
import com.maven.noticias.fragment.WebViewFragment;
import com.maven.noticias.model.News;

public class WebViewActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private int idSection;
    /**
     * Replaced by every callFragment call; onBackPressed depends on it, which holds because
     * onCreate always calls callFragment.
     */
    private WebViewFragment fragment;

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Only receives while registered, between onStart and onStop, so a login finished while the
     * activity is stopped does not rebuild the fragment.
     */
    private BroadcastReceiver receiverLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callFragment();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_noticias);

        idSection = R.id.section;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        int color = getResources().getColor(R.color.icons_color);
        // Runs after the up indicator is configured, so the navigation ImageButton is already
        // among the toolbar's children when it is tinted.
        colorizeToolbar(toolbar, color);

        callFragment();
    }

    /**
     * Tints only direct ImageButton children with SRC_ATOP; other views and nested children keep
     * their original colors.
     */
    public static void colorizeToolbar(Toolbar toolbar, int color) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        for(int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);

            if(v instanceof ImageButton) {
                ((ImageButton)v).getDrawable().setColorFilter(colorFilter);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow closes the activity at once, unlike the back key, which first
            // tries the fragment's own history.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // The activity finishes only when goBack reports false.
        if(!fragment.goBack()){
            finish();
        }
    }

    /**
     * A News extra takes precedence over "url". The replace under tag "details" discards any
     * previous fragment, so repeated calls from the login receiver leave one fragment in the
     * container.
     */
    private void callFragment(){

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();

        News news = (News) getIntent().getSerializableExtra("news");
        String token = getIntent().getStringExtra("acess-token");
        if (news != null) {
            fragment = WebViewFragment.newInstance(news, token);
        } else {
            fragment = WebViewFragment.newInstance(getIntent().getStringExtra("url"), token);
        }
        fTransaction.replace(idSection, fragment, "details");

        fTransaction.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop; both must use the same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverLogin, new IntentFilter("login-done"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverLogin);
    }

}
