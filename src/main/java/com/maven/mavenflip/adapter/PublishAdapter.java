/*
 * Adapts a list of publishes to cover cells, reusing recycled views. The caller can swap in a new
 * list, which is shown at once.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Publish;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/** Cells of the publish grid: cover and title. */
public class PublishAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Publish> publishs;

    public PublishAdapter(Context context, ArrayList<Publish> publishs) {
        this.context = context;
        this.publishs = publishs;
    }

    public void updatePublishs(ArrayList<Publish> publishs) {
        // The reference is stored, not a copy, so later changes to the caller's list show up on
        // the next redraw.
        this.publishs = publishs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return publishs.size();
    }

    @Override
    public Object getItem(int position) {
        return publishs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the publishes' database ids.
        return publishs.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_cover, parent, false);
        Publish publish = publishs.get(position);
        ((TextView) v.findViewById(R.id.title)).setText(publish.getTitulo());
        ImageView cover = v.findViewById(R.id.cover);
        // Without a cover URL no load starts, since Picasso rejects an empty path. Otherwise the
        // placeholder shows until the image arrives.
        if (publish.getCapa() != null && !publish.getCapa().isEmpty()) {
            Picasso.with(context).load(publish.getCapa()).placeholder(R.drawable.cover_placeholder).into(cover);
        }
        return v;
    }
}
