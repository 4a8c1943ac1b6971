/*
 * Supplies the rows of a navigation drawer list from DrawerItem objects. Items with parentId 0 use
 * the header layout and all others use the subitem layout. addAll flattens a menu tree one level
 * deep, keeping only items whose environment is non-null and not "I", and places each parent's
 * submenu entries right after it. Binding styles a row in successive passes that can overwrite
 * each other. The first pass handles the favorites, digital edition and home rows, matched by
 * name. Then come the server-provided colors, then the highlight for itemSelectedId, and last a
 * one-time highlight for the initial selection id.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamevan.pio.R;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.util.ScalableTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DrawerItemAdapter extends RecyclerView.Adapter<DrawerItemAdapter.DrawerItemHolder> implements Serializable {

    /**
     * View type for top-level rows (parentId 0); ITEM covers every other row.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private final Context context;
    private final List<DrawerItem> drawerItems;
    private final LayoutInflater inflater;
    /**
     * Set once the row whose id equals selectedInitial has been bound. After that the initial
     * highlight is never applied again, even when that same row is rebound.
     */
    private boolean hasCreated = false;
    private int selectedInitial;
    /**
     * Starts at 1, so the item with id 1 is highlighted until a caller changes it. The setter does
     * not notify the adapter, so the caller must refresh the rows itself.
     */
    private int itemSelectedId = 1;

    public int getItemSelectedId() {
        return itemSelectedId;
    }

    public void setItemSelectedId(int itemSelectedId) {
        this.itemSelectedId = itemSelectedId;
    }

    /**
     * Returns the backing list itself; changes made through it bypass notifyDataSetChanged.
     */
    public List<DrawerItem> getAll() {
        return drawerItems;
    }

    /**
     * Appends to the existing rows rather than replacing them. A parent that is filtered out still
     * has its submenus checked, e.g. a parent with environment "I" and a child with "A" adds only
     * the child. Submenus of submenus are not visited.
     */
    public void addAll(List<DrawerItem> list) {

        for (int i = 0; i < list.size(); i++) {
            DrawerItem drawerItem = list.get(i);

            if (drawerItem.getEnvironment() != null && !drawerItem.getEnvironment().equals("I")) {
                drawerItems.add(drawerItem);
            }

            List<DrawerItem> listSubMenu = drawerItem.getSubMenus();

            if (listSubMenu != null && listSubMenu.size() > 0) {
                for (int j = 0; j < listSubMenu.size(); j++) {
                    DrawerItem menuItem = listSubMenu.get(j);
                    if (menuItem.getEnvironment() != null && !menuItem.getEnvironment().equals("I")) {
                        drawerItems.add(listSubMenu.get(j));
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the given list as-is, without the environment filter or flattening that addAll
     * applies.
     */
    public DrawerItemAdapter(Context c, List<DrawerItem> list, int select) {
        context = c;
        inflater = LayoutInflater.from(context);
        drawerItems = new ArrayList<>();
        drawerItems.addAll(list);
        selectedInitial = select;
    }

    @Override
    public int getItemCount() {
        return drawerItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        DrawerItem item = drawerItems.get(position);
        int type = ITEM;

        if (item.getParentId() == 0) {
            type = HEADER;
        }

        return type;
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == HEADER ? R.layout.view_drawer_item : R.layout.view_drawer_subitem;
        View view = inflater.inflate(layout, parent, false);
        return new DrawerItemHolder(view);
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        DrawerItem actual = drawerItems.get(position);

        holder.name.setText(actual.getName());

        // Built-in rows are recognised by their displayed name matching the localized strings, so
        // any server item with one of those names gets the built-in icon and color.
        if(holder.name.getText().equals(context.getString(R.string.favoritos))){
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite));
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.icons_color));
        } else if(holder.name.getText().equals(context.getString(R.string.edicao_digital))){
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_digital));
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.icons_color));
        }else if(holder.name.getText().equals(context.getString(R.string.home))){
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_home));
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.icons_color));
            holder.divider_bottom.setVisibility(View.GONE);
        } else {
            // For other rows the icon is loaded from its URL, with a default icon when none is
            // given. bgcolor and color go through Color.parseColor, which throws
            // IllegalArgumentException on an unparsable string and is not caught here.
            if(actual.getIconeMenuapp() != null && !actual.getIconeMenuapp().equalsIgnoreCase(""))
                Glide.with(context)
                        .load(actual.getIconeMenuapp())
                        .into(holder.icon);
            else
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item));
            if(actual.getBgcolor() != null && !actual.getBgcolor().equals(""))
                holder.bg.setBackgroundColor(Color.parseColor(actual.getBgcolor()));

            if(actual.getColor() != null && !actual.getColor().equals(""))
                holder.name.setTextColor(Color.parseColor(actual.getColor()));

            // The divider shows only when the item has at least one submenu. With null submenus,
            // the divider keeps whatever visibility the recycled view had.
            if(actual.getSubMenus() != null){
                if(actual.getSubMenus().size() > 0){
                    holder.divider_bottom.setVisibility(View.VISIBLE);
                } else{
                    holder.divider_bottom.setVisibility(View.GONE);
                }

            }
        }

        // Second pass for items with a text color. Built-in rows get the icon tint again. Other
        // rows without an icon URL get bgcolor reparsed, and any parse failure there is caught and
        // printed rather than aborting the bind.
        if (actual.getColor() != null && !actual.getColor().equals("")) {
            try {
                if(holder.name.getText().equals(context.getString(R.string.favoritos)) || holder.name.getText().equals(context.getString(R.string.edicao_digital)) || holder.name.getText().equals(context.getString(R.string.home))) {
                    holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));
                } else {
                    if (actual.getIconeMenuapp() == null || actual.getIconeMenuapp().equalsIgnoreCase(""))
                        holder.bg.setBackgroundColor(Color.parseColor(actual.getBgcolor()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a text color, built-in rows are tinted and every other row has its icon
            // filter cleared, so a recycled view does not keep an earlier row's tint.
            if(holder.name.getText().equals(context.getString(R.string.favoritos)) || holder.name.getText().equals(context.getString(R.string.edicao_digital)) || holder.name.getText().equals(context.getString(R.string.home))){
                holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.icons_color));
            } else {
                try {
                    holder.icon.clearColorFilter();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        // In the selected row, the text color follows the same priority as below, but the
        // background is always the selection color, overriding any bgcolor.
        if (actual.getId() == itemSelectedId) {

            if (actual.getColor() != null && !actual.getColor().equals("")) {
                if (holder.name.getText().equals(context.getString(R.string.favoritos)) || holder.name.getText().equals(context.getString(R.string.edicao_digital)) || holder.name.getText().equals(context.getString(R.string.home))) {
                    holder.name.setTextColor(ContextCompat.getColor(context, R.color.icons_color));
                } else {
                    holder.name.setTextColor(Color.parseColor(actual.getColor()));
                }
            } else{
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.cor_title));
            }
                holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.drawer_selected_color));
        } else {

            // For unselected rows, the text color priority is the server color, then the built-in
            // tint, then the default. The background is bgcolor if given, else a default that
            // depends on whether the row is a subitem.
            if (actual.getColor() != null && !actual.getColor().equals("")) {
                holder.name.setTextColor(Color.parseColor(actual.getColor()));
            } else if (holder.name.getText().equals(context.getString(R.string.favoritos)) || holder.name.getText().equals(context.getString(R.string.edicao_digital)) || holder.name.getText().equals(context.getString(R.string.home))){
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.icons_color));
            } else {
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.drawer_item_text_color));
            }

            boolean isSubItem = actual.getParentId() != 0;
            if (actual.getBgcolor() != null && !actual.getBgcolor().equals(""))
                holder.bg.setBackgroundColor(Color.parseColor(actual.getBgcolor()));
            else
                holder.bg.setBackgroundColor(ContextCompat.getColor(context, isSubItem ? R.color.drawer_subitem_color : R.color.cor_base));
        }

        // Applies the constructor's initial selection only until the first match is bound, even if
        // it differs from itemSelectedId.
        if(!hasCreated) {
            if (actual.getId() == selectedInitial) {
                try {
                    holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.drawer_selected_color));
                    hasCreated = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public DrawerItem getItem(int index) {
        return drawerItems.get(index);
    }

    /**
     * Linear scan that returns the first item with the given id, or null when none matches.
     */
    public DrawerItem getItemById(int idNeedToBeFound) {
        for(int i=0;i<drawerItems.size();i++){
            if(drawerItems.get(i).getId() == idNeedToBeFound){
                return drawerItems.get(i);
            }
        }
        return null;
    }

    public class DrawerItemHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ScalableTextView name;
        public View divider_bottom;
        public View divider_top;
        public View bg;

        public DrawerItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.drawer_item_ic);
            name = itemView.findViewById(R.id.drawer_item_text);
            divider_bottom = itemView.findViewById(R.id.divider_bottom);
            divider_top = itemView.findViewById(R.id.divider_top);
            bg = itemView.findViewById(R.id.llDrawerMenuItem);
            MavenFlipApp.addTV(name);
        }

    }
}
