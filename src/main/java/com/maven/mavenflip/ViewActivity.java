/*
 * Shows an issue's pages in a swipeable pager. It loads the pages of the issue named by the
 * id_issue extra into the shared page list when that list is empty, and it decodes the overlay
 * button bitmaps. It then hands the pager a PagesAdapter, which it also exposes statically for
 * other code.
 */
package com.maven.mavenflip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.maven.mavenflip.adapter.PagesAdapter;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

public class ViewActivity extends MavenFlipBaseActivity {
    public static PagesAdapter mAdapter;
    public Bitmap btGaleria;
    public Bitmap btPlay;
    public Bitmap btAudio;
    public Bitmap btVejaMais;
    public Bitmap btLink;
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int idIssue = getIntent().getExtras().getInt("id_issue");
        // An existing list is reused as it is, whatever issue it belongs to. Passing false asks
        // for full pages rather than lite ones.
        if (App.pages == null) {
            App.pages = App.getDatasourcereadonly().getAllPage(idIssue, false);
        }
        btGaleria = BitmapFactory.decodeResource(getResources(), R.drawable.bt_galeria);
        btPlay = BitmapFactory.decodeResource(getResources(), R.drawable.bt_play);
        btAudio = BitmapFactory.decodeResource(getResources(), R.drawable.bt_audio);
        btVejaMais = BitmapFactory.decodeResource(getResources(), R.drawable.bt_vejamais);
        btLink = BitmapFactory.decodeResource(getResources(), R.drawable.bt_link);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        setContentView(pager);
        // Any download status other than 30 marks the adapter as still receiving pages. The
        // success flag is reset before the first page is built.
        PagesAdapter.downloadingPage = App.getDatasourcereadonly().getIssue(idIssue).getDownloadStatus() != 30;
        PagesAdapter.webviewSuccess = false;
        mAdapter = new PagesAdapter(this);
        pager.setAdapter(mAdapter);
    }

    // "anchN" links name page N, counted from 1
    public void gotoPage(int page) {
        pager.setCurrentItem(page - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter = null;
    }
}
