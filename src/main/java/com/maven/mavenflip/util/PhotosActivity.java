/*
 * Shows a full-screen, swipeable row of zoomable photos. Picasso loads each photo from the URL
 * list in the "pics" extra, and the pager opens at the index in the "position" extra. Each page is
 * a PhotoView that is built when the pager asks for it and removed when the pager drops it.
 */
package com.maven.mavenflip.util;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PhotosActivity extends AppCompatActivity {
    protected ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        // A view without an id does not have its state saved, so the current page would not be
        // restored after recreation.
        pager.setId(android.R.id.list);
        setContentView(pager);
        final List<String> pics = getPics();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photo = new PhotoView(container.getContext());
                Picasso.with(PhotosActivity.this).load(pics.get(position)).into(photo);
                container.addView(photo);
                return photo;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // This runs after setAdapter so there are pages to move to; ViewPager clamps an index past
        // the end to the last page.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    /**
     * Overridable source of the URLs, read once in onCreate.
     */
    protected List<String> getPics() {
        return getIntent().getStringArrayListExtra("pics");
    }
}
