/*
 * Builds one zoomable image view per page of the application's page list, decoding each page file
 * from the app's files directory under cd/ed/file. The static flags are shared with other code.
 * webviewSuccess turns true once any page image decodes. Setting updatingPage before a data-set
 * change makes every page rebuild, and finishUpdate clears the flag afterwards.
 */
package com.maven.mavenflip.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.TouchImageViewCrisBanes;

import java.io.File;

/**
 * Pages of the open issue (App.pages); a page whose file has not arrived yet stays blank. While the issue
 * downloads (downloadingPage), the downloader's finishDownload reloads the pages with updatingPage set.
 */
public class PagesAdapter extends PagerAdapter {
    public static boolean downloadingPage = false;
    public static boolean webviewSuccess = false;
    public static boolean updatingPage = false;
    private final ViewActivity activity;
    private final MavenFlipApp app;

    public PagesAdapter(ViewActivity activity) {
        this.activity = activity;
        this.app = (MavenFlipApp) activity.getApplication();
    }

    @Override
    public int getCount() {
        // Before the page list is loaded, the pager shows no pages.
        return app.pages == null ? 0 : app.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = app.pages.get(position);
        TouchImageViewCrisBanes view = new TouchImageViewCrisBanes(activity);
        File file = new File(activity.getFilesDir(), page.getCd() + "/" + page.getEd() + "/" + page.getFile());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // A file that is missing or not yet written decodes to null, which leaves a blank view
        // with no page data or touch handling.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            view.setPage(page);
            view.constructTouch();
            webviewSuccess = true;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-instantiate each page, picking up files that
        // arrived since.
        return updatingPage ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        updatingPage = false;
    }
}
