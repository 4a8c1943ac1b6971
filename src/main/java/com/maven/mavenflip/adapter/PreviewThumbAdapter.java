/*
 * Feeds a strip of preview thumbnails. Each entry is an image URL that Picasso loads into a
 * fixed-width image view, and recycled views are reused.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PreviewThumbAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> items;

    public PreviewThumbAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, since the URLs carry none.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(context);
            // Converts 80 dp to pixels: at density 2.0 this is 160 px wide, while the height fills
            // the parent.
            int width = (int) (80 * context.getResources().getDisplayMetrics().density);
            iv.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Picasso rejects an empty path, so an empty URL loads nothing into the view.
        if (!items.get(position).isEmpty())
            Picasso.with(context).load(items.get(position)).into(iv);
        return iv;
    }
}
