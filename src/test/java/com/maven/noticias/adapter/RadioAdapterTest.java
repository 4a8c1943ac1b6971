/*
 * Checks that RadioAdapter binds each Radio's description, marks the selected radio with the
 * playing icon and the selected background, and passes row clicks to its listener with the
 * position. The rows are built through PredictionAdapterTest.show, so both are laid out in order.
 */
package com.maven.noticias.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.maven.noticias.model.Radio;
import com.quamevan.pio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioAdapterTest {

    @Test
    public void marksPlayingRowAndHandsClicksToListener() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the second radio sets selected; the first has no selected key.
        Radio[] radios = new Gson().fromJson("[{name:'FM',description:'102.3'},"
                + "{name:'AM',description:'1010',selected:true}]", Radio[].class);
        RadioAdapter adapter = new RadioAdapter(context, Arrays.asList(radios));
        List<Integer> clicks = new ArrayList<>();
        // The listener records each clicked position so the test can check what the adapter
        // reports.
        adapter.setClickListener((view, position) -> clicks.add(position));
        RecyclerView list = PredictionAdapterTest.show(adapter);

        View fm = list.getChildAt(0), am = list.getChildAt(1);
        assertEquals("102.3", ((TextView) fm.findViewById(R.id.tv_radionumber)).getText().toString());
        // The playing icon is hidden on the unselected row rather than merely invisible, and shown
        // on the selected one.
        assertEquals(View.GONE, fm.findViewById(R.id.ic_playing).getVisibility());
        assertEquals(View.VISIBLE, am.findViewById(R.id.ic_playing).getVisibility());
        assertEquals(context.getColor(R.color.drawer_selected_color),
                ((ColorDrawable) am.findViewById(R.id.player_background).getBackground()).getColor());
        assertEquals(context.getColor(R.color.base_color),
                ((ColorDrawable) fm.findViewById(R.id.player_background).getBackground()).getColor());
        assertTrue(ColorUtils.calculateContrast(((TextView) fm.findViewById(R.id.tv_radioname)).getCurrentTextColor(),
                context.getColor(R.color.base_color)) >= 3); // the row's text stays readable

        // Clicking the selected row reports its position, 1, through the listener.
        am.performClick();
        assertEquals(Arrays.asList(1), clicks);
        assertSame(radios[0], adapter.getItem(-1));
    }
}
