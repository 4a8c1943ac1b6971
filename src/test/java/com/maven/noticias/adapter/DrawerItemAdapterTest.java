/*
 * Checks that DrawerItemAdapter flattens a menu tree parsed from JSON into rows, leaves out
 * entries whose environment is I, and colours each row by its kind and by selection.
 * PredictionAdapterTest.show lays the list out, so view holders exist for every position that bg
 * reads.
 */
package com.maven.noticias.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.maven.noticias.model.DrawerItem;
import com.quamevan.pio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrawerItemAdapterTest {

    /**
     * Reads the solid background colour of a row's menu item layout. The list must already be laid
     * out, or the view holder lookup finds nothing.
     */
    private static int bg(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((ColorDrawable) row.findViewById(R.id.llDrawerMenuItem).getBackground()).getColor();
    }

    @Test
    public void keepsNonInternalItemsAndMarksSelectedRow() {
        Context context = RuntimeEnvironment.getApplication();
        // Gson's lenient parsing accepts the unquoted keys and the single-quoted strings.
        DrawerItem[] items = new Gson().fromJson("["
                + "{id:1,parentId:0,name:'Home',environment:'A'},"
                + "{id:2,parentId:0,name:'Esportes',environment:'A',subMenus:["
                + "{id:3,parentId:2,name:'Futebol',environment:'A'},{id:4,parentId:2,name:'Interno',environment:'I'}]},"
                + "{id:5,parentId:0,name:'Oculto',environment:'I',subMenus:[{id:6,parentId:5,name:'Vela',environment:'A'}]},"
                + "{id:7,parentId:0,name:'Sem ambiente'}]", DrawerItem[].class);
        DrawerItemAdapter adapter = new DrawerItemAdapter(context, new ArrayList<>(), 0);
        adapter.addAll(Arrays.asList(items));
        adapter.setItemSelectedId(3);
        RecyclerView list = PredictionAdapterTest.show(adapter);

        // Traced: 1 stays, 2 stays with its child 3 while 4 (environment I) goes, 5 is dropped but
        // its child 6 is kept, and 7 has no environment and is left out, leaving ids 1, 2, 3 and
        // 6.
        assertEquals(4, adapter.getItemCount());
        assertEquals(Arrays.asList(1, 2, 3, 6), Arrays.asList(adapter.getItem(0).getId(),
                adapter.getItem(1).getId(), adapter.getItem(2).getId(), adapter.getItem(3).getId()));
        // Position 1 (id 2) is a top-level row of type 0, and position 2 (id 3) is a submenu row
        // of type 1.
        assertEquals(0, list.findViewHolderForAdapterPosition(1).getItemViewType());
        assertEquals(1, list.findViewHolderForAdapterPosition(2).getItemViewType());
        // Selection outranks kind: row 3 is a submenu row but takes the selected colour, while the
        // unselected submenu row 6 takes the subitem colour.
        assertEquals(context.getColor(R.color.drawer_selected_color), bg(list, 2));
        assertEquals(context.getColor(R.color.cor_base), bg(list, 1));
        assertEquals(context.getColor(R.color.drawer_subitem_color), bg(list, 3));
    }
}
