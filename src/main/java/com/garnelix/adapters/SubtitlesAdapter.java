/*
 * Lists the subtitle tracks for PlayerActivity and marks the selected one with a check. setItems
 * preselects the first track flagged off. Clicking a row records it as the selection and passes it
 * to PlayerActivity.selectSubtitle.
 */
package com.garnelix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.activities.PlayerActivity;
import com.garnelix.models.GarnelixSubtitle;
import com.garnelix.utilities.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class SubtitlesAdapter extends RecyclerView.Adapter{

    private PlayerActivity playerActivity;
    private List<GarnelixSubtitle> subtitles;
    /**
     * The selected track, compared by reference with the list entries, so only one of the current
     * list's own objects gets the check.
     */
    private GarnelixSubtitle selectedSubtitle;

    /**
     * Starts with an empty list, so getItemCount is 0 until setItems is called.
     */
    public SubtitlesAdapter(PlayerActivity playerActivity){
        this.playerActivity = playerActivity;
        this.subtitles = new ArrayList<>();
        selectedSubtitle = null;
    }

    /**
     * If no entry has off set, the previous selection is kept even when it is not in the new list.
     */
    public void setItems(List<GarnelixSubtitle> subtitles){
        this.subtitles = subtitles;

        if(subtitles != null){
            for(GarnelixSubtitle s : subtitles){
                if(s != null && s.off){
                    selectedSubtitle = s;
                    break;
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtitle, parent, false);
        return new SubtitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubtitleViewHolder subtitleHolder = (SubtitleViewHolder)holder;

        if(subtitles != null && subtitles.size() > position) {
            subtitleHolder.text.setText(subtitles.get(position) != null ? TextUtil.checkNullEmpty(subtitles.get(position).displayName) : "");

            // The last row hides its separator; INVISIBLE keeps its space so the rows stay the
            // same height.
            if(position == (subtitles.size() - 1)){
                subtitleHolder.separator.setVisibility(View.INVISIBLE);
            } else {
                subtitleHolder.separator.setVisibility(View.VISIBLE);
            }

            if(selectedSubtitle == subtitles.get(position)) {
                subtitleHolder.check.setVisibility(View.VISIBLE);
            }
            else {
                subtitleHolder.check.setVisibility(View.GONE);
            }

            // The listener captures the bind-time position and re-checks it against the current
            // list size before selecting. It does not notify the adapter, so the check mark moves
            // only after the rows are rebound.
            subtitleHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(subtitles != null && subtitles.size() > position) {
                        selectedSubtitle = subtitles.get(position);
                        playerActivity.selectSubtitle(subtitles.get(position));
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        if(subtitles != null)
            return subtitles.size();
        else
            return 0;
    }

    /**
     * Holds the row's views, looked up once for each inflated row_subtitle layout.
     */
    public class SubtitleViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        LinearLayout separator;
        RelativeLayout root;
        ImageView check;

        public SubtitleViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.subtitle_text);
            separator = itemView.findViewById(R.id.subtitle_separator);
            root = itemView.findViewById(R.id.subtitle_root);
            check = itemView.findViewById(R.id.subtitle_check);
        }
    }

}
