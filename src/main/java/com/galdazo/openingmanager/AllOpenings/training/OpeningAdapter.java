/*
 * Binds a list of opening summaries to horizontal cards in a RecyclerView, choosing a white or
 * black card layout from each summary's isWhite flag. Two constructor flags decide whether cards
 * show the last-trained time with a recency-tinted clock, and whether they show the score with its
 * ratio graph. Data arrives through setOpenings, which replaces the whole list and redraws every
 * card. getOpenings hands that same list back, so callers act on exactly what is displayed.
 */
package com.galdazo.openingmanager.AllOpenings.training;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.CustomViews.CorrectIncorrectRatioGraph;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.util.ColorGradient;

import java.util.ArrayList;
import java.util.List;

public class OpeningAdapter extends RecyclerView.Adapter<OpeningAdapter.OpeningViewHolder> {
    private boolean showLastTrained;  //whether to show when the opening was last trained and a clock icon, or hide these
    private boolean showScore; //whether to show an opening's score and correct/incorrect ratio

    /**
     * Starts empty rather than null so the adapter can be attached before any data arrives;
     * setOpenings replaces this reference without copying the list.
     */
    private List<TrainingStats.OpeningSummary> openings = new ArrayList<>();


    public OpeningAdapter(boolean showScore, boolean showLastTrained) {
        this.showLastTrained = showLastTrained;
        this.showScore = showScore;
    }

    @Override public int getItemViewType(int position) {
        // View type 1 marks a white opening and 0 a black one; onCreateViewHolder maps these same
        // values to layouts, so the two must stay in step.
        return openings.get(position).isWhite? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Reports zero when setOpenings has been given null.
        return openings == null? 0: openings.size();
    }

    @Override
    public void onBindViewHolder(OpeningViewHolder holder, int position) {
        // Summaries are read through their OpeningRecord fields; lastTrained and score are boxed
        // and may be null, and the checks below hide those parts of the card when they are.
        OpeningRecord opening = openings.get(position);
        holder.openingNameView.setText(opening.name);

        //display when the opening was last trained if desired
        if (showLastTrained && opening.lastTrained != null){
            holder.lastTrainedContainer.setVisibility(View.VISIBLE);
            holder.lastTrainedView.setText("Last trained: " + DateUtils.getRelativeTimeSpanString(opening.lastTrained));

            //display the training freshness (recency) with the clock icon
            double TWO_MONTHS_IN_MS = 2000.0 * 60 * 60 * 24 * 30;
            // Recency falls linearly from 1 when trained just now to 0 at sixty days, and stays at
            // 0 beyond that. For example, trained 15 days ago gives 1 - 15/60 = 0.75, while 90
            // days ago clamps 90/60 to 1 and gives 0.
            double recency = 1 - Math.min(1, (System.currentTimeMillis() - opening.lastTrained)/TWO_MONTHS_IN_MS);
            // The gradient colour for the recency gets alpha 184 of 255, so the clock stays
            // slightly translucent.
            int color = androidx.core.graphics.ColorUtils.setAlphaComponent(ColorGradient.gradientColor((float) recency), 184);
            // Mutated so the tint stays with this card instead of the state all clocks share.
            Drawable drawable = DrawableCompat.wrap(holder.clockIcon.getDrawable()).mutate();
            DrawableCompat.setTint(drawable, color);
        } else {
            // Hiding in the else branch is needed because holders are recycled and may still show
            // a previous card's time.
            holder.lastTrainedContainer.setVisibility(View.GONE);
        }

        //display the average score and correct/incorrect ratio if necessary
        if (showScore && opening.score != null){
            holder.scoreView.setVisibility(View.VISIBLE);
            holder.ratioGraph.setVisibility(View.VISIBLE);
            // The score is treated as a fraction and rounded to a whole percent, e.g. 0.876 is
            // shown as 88%.
            holder.scoreView.setText(Math.round(opening.score*100) + "%");
            holder.ratioGraph.setRatio(opening.score);
        } else {
            holder.scoreView.setVisibility(View.GONE);
            holder.ratioGraph.setVisibility(View.GONE);
        }
        // The no-training-data label is hidden on every bind, whatever the flags.
        holder.noTrainingDataView.setVisibility(View.GONE);
    }

    public void setOpenings(List<TrainingStats.OpeningSummary> openings) {
        this.openings = openings;
        // Redraws all cards, since no per-item change information is computed.
        notifyDataSetChanged();
    }

    @Override
    public OpeningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int openingViewId = viewType == 1 ? R.layout.white_opening_horizontal
                : R.layout.black_opening_horizontal;
        // Passing false for attachToRoot lets the RecyclerView attach the card itself while the
        // card still gets the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(openingViewId, parent, false);
        return new OpeningViewHolder(view);
    }

    public List<TrainingStats.OpeningSummary> getOpenings() {
        return openings;
    }

    public class OpeningViewHolder extends RecyclerView.ViewHolder {
        TextView openingNameView;
        LinearLayout lastTrainedContainer;
        ImageView clockIcon;
        TextView lastTrainedView;
        TextView noTrainingDataView;
        TextView scoreView;
        CorrectIncorrectRatioGraph ratioGraph;

        /**
         * Looks up each child view once per holder so onBindViewHolder can reuse the references on
         * every rebind.
         */
        public OpeningViewHolder(View itemView) {
            super(itemView);
            openingNameView = itemView.findViewById(R.id.opening_name);
            lastTrainedContainer = itemView.findViewById(R.id.lastTrainedContainer);
            lastTrainedView = itemView.findViewById(R.id.last_trained);
            clockIcon = itemView.findViewById(R.id.clock);
            noTrainingDataView = itemView.findViewById(R.id.noTrainingDataView);
            scoreView = itemView.findViewById(R.id.score);
            ratioGraph = itemView.findViewById(R.id.graph);
        }
    }
}
