/*
 * Shows the publications in a grid and opens one when tapped, unless the jumpPublish string
 * resource is "true". In that case it starts IssueActivity with an empty cd and finishes itself on
 * resume. While the application is still loading publications, a Timer polls every 100 ms and
 * swaps in a fresh adapter once loading ends. The menu is built from application flags and its
 * icons are tinted for the theme. Location permission is requested through HandsUtil, and
 * permission results are routed back to it.
 */
package com.maven.mavenflip.util;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ListPublishActivity extends MavenFlipBaseActivity{

	/**
	 * Polling timer, created only while publications are still loading and cancelled in onDestroy.
	 */
	private Timer timer;
	private GridView gridView;
	private Repository datasource;

	protected void onFinishPublish(Bundle savedInstanceState) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("maven debug", "List create");
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why it comes first in this
		// branch.
		if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")){
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			setProgressBarIndeterminateVisibility(true);
			// bigPreview selects the larger grid layout; either layout must contain activity_view
			// and gridview1.
			if(getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
				setContentView(R.layout.activity_publish_big);
			}else{
				setContentView(R.layout.activity_publish);
			}

			viewBackground = findViewById(R.id.activity_view);

			datasource = App.getDatasourcereadonly();
			ArrayList<Publish> list = datasource.getAllPublish();
			
			if (getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")){
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			gridView = findViewById(R.id.gridview1);
			// The grid starts with whatever the repository holds now; the timer task replaces the
			// adapter once loading finishes.
			gridView.setAdapter(new PublishAdapter(this, list));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Publish p = (Publish) parent.getItemAtPosition(position);
					openpublish(p.getCd());
				}
			});

			// If loading is still running, the spinner stays visible and the first check runs 100
			// ms later; otherwise the spinner is hidden at once.
			if (App.loadingPublishs){			
				timer = new Timer();
				timer.schedule(new UpdateTimePublishsTask(), 100L);
			}else{
				setProgressBarIndeterminateVisibility(false);
			}		
			
			super.tratarOpenPush();
			HandsUtil.startGPSService(this);

		} else {
			// In jump mode no layout is set and cd is passed as an empty string.
			Intent intent = new Intent(this, IssueActivity.class);
			Bundle b = new Bundle();
			b.putString("cd", "");
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes are ignored.
		if (requestCode == GPSUtil.REQUEST_GPS_CODE){
			HandsUtil.onRequestPermissionResult(this, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		Log.d("maven debug", "List resume");
		invalidateOptionsMenu();
		super.onResume();
		// Clears lastcd each time the list comes back to the foreground.
		App.lastcd = "";
		// In jump mode the activity finishes on its first resume, leaving only the IssueActivity
		// it started.
		if (getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")){
			finish();
		}
		App.onResume();
		
	}

	@Override
	protected void onDestroy() {
		if (timer != null) timer.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the Timer thread but does its work on the UI thread. Each run either fills the grid,
	 * or schedules a new task 100 ms later while the activity is not destroyed. Example: if
	 * loading ends at about 250 ms, the checks near 100 and 200 ms reschedule and the one near 300
	 * ms fills the grid.
	 */
	class UpdateTimePublishsTask extends TimerTask {


		@Override
		public void run() {
			runOnUiThread(new Runnable() {
			     public void run() {
					if (!App.loadingPublishs){		
						ArrayList<Publish> list = App.getDatasourcereadonly().getAllPublish();
						gridView.setAdapter(new PublishAdapter(ListPublishActivity.this, list));
						setProgressBarIndeterminateVisibility(false);
					}else if (!isDestroyed()){
						// A new task object is needed because a TimerTask cannot be scheduled
						// twice.
						timer.schedule(new UpdateTimePublishsTask(), 100L);
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("maven debug", "List menu ");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.publish, menu);
		
		// Associate searchable configuration with the SearchView
	    SearchManager searchManager =
	           (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView =
	            (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
	    // getActionView returns null when the search item has no action view, and search setup is
	    // skipped then.
	    if (null!=searchView) {
	        searchView.setSearchableInfo(
	                searchManager.getSearchableInfo(getComponentName()));
	    }
		
	    // Login and logout are hidden when login is off or jumpPublish is "false";
	    // onPrepareOptionsMenu uses the opposite condition to pick which one to show.
	    if (!App.loginOn || getResources().getString(R.string.jumpPublish).equalsIgnoreCase("false")){
	    	menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
	    }
		
		if (!App.languageOn) {
			menu.findItem(R.id.menu_language).setVisible(false);
		}
		if (!App.newsOn) {
			menu.findItem(R.id.menu_news).setVisible(false);
		}
		
		if (!App.aboutOn) {
			menu.findItem(R.id.menu_sobre).setVisible(false);
		}

        // Contact is shown only for a non-null, non-empty contactUrl.
        if (App.contactUrl != null && !App.contactUrl.isEmpty()){
            menu.findItem(R.id.action_contact).setVisible(true);
        } else {
            menu.findItem(R.id.action_contact).setVisible(false);
        }

		if (App.appRelatedOn) {
			menu.findItem(R.id.menuAppRelated).setVisible(true);
		} else {
			menu.findItem(R.id.menuAppRelated).setVisible(false);
		}
		// Help is hidden when the help_listPublish text is empty.
		if (getResources().getString(R.string.help_listPublish).isEmpty()) {
			menu.findItem(R.id.menu_help).setVisible(false);
		}
		for (int i =0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			Drawable drawable = menuItem.getIcon();
			if (drawable != null) {
				// mutate gives this icon its own drawable state, so the colour filter does not
				// tint other users of the same resource.
				drawable.mutate();
				// Light icons are used when no theme is set or the theme's system bar is not
				// white, and dark icons when it is white.
				if (App.mavenTheme == null || (!App.mavenTheme.getSystemBarWhite())) {
					drawable.setColorFilter(getResources().getColor(R.color.actionBarWhite), PorterDuff.Mode.SRC_ATOP);
				} else {
					drawable.setColorFilter(getResources().getColor(R.color.actionBarDark), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("maven debug", "menu prepare");
		// Runs each time the menu is prepared, including after invalidateOptionsMenu in onResume,
		// so a login change shows when the list returns.
		if (App.loginOn && !getResources().getString(R.string.jumpPublish).equalsIgnoreCase("false")){
			MenuItem loginMenu = menu.findItem(R.id.menuLogin);
			MenuItem logoutMenu = menu.findItem(R.id.menuLogout);
			if (App.isLogin){
				logoutMenu.setVisible(true);
				loginMenu.setVisible(false);
			} else {
				logoutMenu.setVisible(false);
				loginMenu.setVisible(true);
			}
		}
		return true;
	}

	/**
	 * Replaces the grid's data in place; the grid must already hold a PublishAdapter, which
	 * onCreate sets only outside jump mode.
	 */
	public void onPublishFinish(ArrayList<Publish> list) {
		((PublishAdapter)this.gridView.getAdapter()).updatePublishs(list);
		
	}
	
	
}
