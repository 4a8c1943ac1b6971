/*
 * Lists Radio entries, showing each one's name and description. A row whose radio reports
 * isSelected shows the playing icon and the selection background. The selection flag lives in the
 * Radio objects and the adapter never changes it. Row clicks are forwarded, with the adapter
 * position, to an optional ItemClickListener. The initial list is copied, and addAll appends to
 * that copy and refreshes every row.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevan.pio.R;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.Radio;
import com.maven.noticias.util.ScalableTextView;

import java.util.ArrayList;
import java.util.List;

public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.RadioHolder> {

    private ItemClickListener mClickListener;

    private final Context context;
    private final List<Radio> radios;

    /**
     * A negative position falls back to the first radio. An empty list, or a position at or beyond
     * the size, still throws IndexOutOfBoundsException.
     */
    public Radio getItem(int position) {
        return (position >= 0) ? radios.get(position) : this.radios.get(0);
    }

    public RadioAdapter(Context c, List<Radio> radios){
        this.context = c;
        this.radios = new ArrayList<>();
        this.radios.addAll(radios);
    }

    public void addAll(List<Radio> list) {
        for (int i = 0; i < list.size(); i++) {
            Radio radio = list.get(i);
            radios.add(radio);
        }
        notifyDataSetChanged();
    }



    @Override
    public RadioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_radio_adapter, parent, false);
        return new RadioHolder(view);
    }

    @Override
    public void onBindViewHolder(RadioHolder holder, int position) {
        Radio radio = radios.get(position);
        // Both the icon visibility and the background are set on every bind, so a recycled row
        // never keeps the previous radio's selected look.
        holder.ic_playing.setVisibility((radio.isSelected()) ? View.VISIBLE : View.GONE);
        (holder.player_background).setBackgroundColor((radio.isSelected()) ?
                context.getResources().getColor(R.color.drawer_selected_color) :
                context.getResources().getColor(R.color.base_color));
        holder.tv_radioname.setText(radio.getName());
        holder.tv_radionumber.setText(radio.getDescription());
    }

    @Override
    public int getItemCount() {
        return radios.size();
    }

    public class RadioHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ScalableTextView tv_radioname, tv_radionumber;
        private ImageView ic_playing;
        private LinearLayout player_background;

        public RadioHolder(View itemView) {
            super(itemView);
            ic_playing = itemView.findViewById(R.id.ic_playing);
            tv_radioname =  itemView.findViewById(R.id.tv_radioname);
            tv_radionumber =  itemView.findViewById(R.id.tv_radionumber);
            player_background = itemView.findViewById(R.id.player_background);
            MavenFlipApp.addTV(tv_radioname);
            MavenFlipApp.addTV(tv_radionumber);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
            // removed or laid out; getItem maps that case to the first radio.
            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * May be set at any time, and clicks are ignored while it is null.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
