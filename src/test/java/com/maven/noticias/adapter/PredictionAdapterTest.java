/*
 * Checks that PredictionAdapter shows news titles but never more than ten rows, and that its count
 * follows the list it was given. The static show helper, also used by the other adapter tests in
 * this package, gives a RecyclerView the news theme and a fixed size and lays it out, so rows
 * exist without an activity.
 */
package com.maven.noticias.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.maven.noticias.model.News;
import com.quamevan.pio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PredictionAdapterTest {

    static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.NewsTheme); // the news screens' theme
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Measuring, then laying out in a tall fixed box, makes the RecyclerView bind every row at
        // once; without layout it has no children or view holders.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    @Test
    public void showsTitlesCappedAtPesqMax() {
        ArrayList<News> news = new ArrayList<>();
        for (int i = 0; i < 12; i++) news.add(new News("News " + i, "http://127.0.0.1:8089/n/" + i));
        RecyclerView list = show(new PredictionAdapter(RuntimeEnvironment.getApplication(), news));

        // Twelve items go in and ten rows come out, each a plain TextView whose text is the title.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(10, list.getChildCount());
        assertEquals("News 9", ((TextView) list.getChildAt(9)).getText().toString());

        // Shrinking the backing list to three brings the count below the cap, so the adapter reads
        // the list it was given, not a copy.
        news.subList(3, 12).clear();
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
