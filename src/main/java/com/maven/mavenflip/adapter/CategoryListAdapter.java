/*
 * Adapts a category list to grid cells, reusing recycled views. Each cell gets the category's
 * title and is painted with the category's colour string when one is given.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Category;

import java.util.ArrayList;

/** Cells of the category grid: the title on the category's colour. */
public class CategoryListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Category> categories;

    public CategoryListAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the categories' own ids rather than positions.
        return categories.get(position).getCategoryId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        Category category = categories.get(position);
        TextView title = v.findViewById(R.id.title);
        title.setText(category.getTitle());
        // A null or empty colour skips painting, so the cell keeps whatever background it already
        // has.
        if (category.getColor() != null && !category.getColor().isEmpty()) {
            try {
                v.setBackgroundColor(Color.parseColor(category.getColor()));
            } catch (IllegalArgumentException e) {
                v.setBackgroundResource(R.color.categoryDefault);
            }
        }
        return v;
    }
}
