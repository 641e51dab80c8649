/*
 * Shows per-opening training results in a RecyclerView, one row per index of the OpeningStatistics
 * arrays. Each row shows the opening name and a ratio graph that starts at the base ratio and
 * animates to the current ratio. It also shows a percentage label for the change between the two,
 * colored as a gain, a loss or no change. The caller passes in the row layout, which must contain
 * views with ids opening_name, score and graph; the view holder looks these up once for each
 * inflated row.
 */
package com.galdazo.openingmanager.Training;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.CustomViews.CorrectIncorrectRatioGraph;
import com.galdazo.openingmanager.R;

public class OpeningScoreAdapter extends RecyclerView.Adapter<OpeningScoreAdapter.ResultViewHolder> {
    private OpeningStatistics statistics;
    private int layoutResId;

    public OpeningScoreAdapter(OpeningStatistics statistics, int layoutResId) {
        this.statistics = statistics;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemCount() {
        // A null statistics object gives an empty list; otherwise the names array sets the row
        // count, so baseRatios and currentRatios must be at least as long.
        return statistics == null ? 0 : statistics.names.length;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        holder.openingNameView.setText(statistics.names[position]);
        holder.ratioGraph.setRatio(statistics.baseRatios[position]);
        // The graph is placed at the base ratio first, so the two-second animation visibly moves
        // from the earlier result to the new one.
        holder.ratioGraph.animateRatio(statistics.currentRatios[position], 2000L);

        // Ratios are fractions, so a delta of 0.15 means 15 points; for example, base 0.60 and
        // current 0.75 display as "75% (+15%)" in the correct_move color.
        double ratingDelta = statistics.currentRatios[position] - statistics.baseRatios[position];
        String currentRateText = Math.round(statistics.currentRatios[position] * 100) + "%";
        String deltaText;
        // A change within one point either way counts as no change and is shown in gray; a
        // negative delta already carries its minus sign from Math.round, so only gains need the
        // explicit plus.
        if (ratingDelta < -0.01) {
            deltaText = Math.round((ratingDelta) * 100) + "%";
            holder.scoreView.setTextColor(ContextCompat.getColor(App.appContext, R.color.wrong_move));
        } else if (ratingDelta > 0.01) {
            deltaText = "+" + Math.round((ratingDelta) * 100) + "%";
            holder.scoreView.setTextColor(ContextCompat.getColor(App.appContext, R.color.correct_move));
        } else {
            deltaText = Math.round((ratingDelta) * 100) + "%";
            holder.scoreView.setTextColor(Color.GRAY);
        }
        holder.scoreView.setText(currentRateText + " (" + deltaText + ")");
    }

    @Override
    public OpeningScoreAdapter.ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    /**
     * Keeps the three row views found at creation, so binding does not search the layout again.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView openingNameView;
        TextView scoreView;
        CorrectIncorrectRatioGraph ratioGraph;

        public ResultViewHolder(View itemView) {
            super(itemView);
            openingNameView = itemView.findViewById(R.id.opening_name);
            scoreView = itemView.findViewById(R.id.score);
            ratioGraph = itemView.findViewById(R.id.graph);
        }
    }

}
