/*
 * Shows News titles as suggestion rows, with the row count capped by the integer resource pesqMax.
 * The adapter keeps the caller's ArrayList by reference, so changes made to it, or through
 * getNews, appear only after the caller notifies the adapter.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevan.pio.R;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.News;
import com.maven.noticias.util.ScalableTextView;

import java.util.ArrayList;

public class PredictionAdapter extends RecyclerView.Adapter<PredictionAdapter.PredictionHolder> {
    private final Context context;
    private final ArrayList<News> news;

    /**
     * Returns the same list the adapter reads from, not a copy.
     */
    public ArrayList<News> getNews() {
        return news;
    }

    public PredictionAdapter(Context c, ArrayList<News> list) {
        context = c;
        news = list;
    }

    @Override
    public PredictionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_prediction, parent, false);
        return new PredictionHolder(view);
    }

    @Override
    public void onBindViewHolder(PredictionHolder holder, int position) {
        holder.bind(news.get(position));
    }

    @Override
    public int getItemCount() {
        // Re-read on every call. For example, with pesqMax 5, twelve news give 5 rows and three
        // news give 3 rows.
        int maxItensResult = context.getResources().getInteger(R.integer.pesqMax);
        return (news.size() < maxItensResult) ?  news.size() :  maxItensResult;
    }

    class PredictionHolder extends RecyclerView.ViewHolder {

        private ScalableTextView title;

        PredictionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.prediction);
            MavenFlipApp.addTV(title);
        }

        void bind(News news) {
            title.setText(news.getTitle());
        }
    }

}
