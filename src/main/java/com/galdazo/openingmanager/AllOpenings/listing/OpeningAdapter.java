/*
 * Displays a list of opening records in a RecyclerView: each row shows the opening's name, a
 * relative last-trained time with a clock icon tinted by how recent that training was, and a
 * rounded score with a ratio graph, or a no-data note when neither value exists. The adapter has
 * two modes. In CLICK mode a tap only reports the record to the selection listener. In SELECTION
 * mode a tap first toggles the record in a shared selected set. A long press on a selectable
 * adapter switches from CLICK to SELECTION and tells the mode listener.
 */
package com.galdazo.openingmanager.AllOpenings.listing;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.CustomViews.CorrectIncorrectRatioGraph;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.util.ColorGradient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OpeningAdapter extends RecyclerView.Adapter<OpeningAdapter.OpeningViewHolder> {

    /**
     * Row layout inflated for every view holder.
     */
    private int layoutRes;
    /**
     * Background used for unselected rows when the adapter is selectable; selected rows use the
     * light blue border instead.
     */
    private int borderRes;
    private SelectionMode mode;
    private ModeListener modeListener;

    /**
     * Gates both the long press that enters selection mode and the per-row selection background.
     */
    private boolean selectable;
    private List<OpeningRecord> items = new ArrayList<>();
    private OpeningSelectionListener selectionListener;
    /**
     * Lookups use OpeningRecord's equals/hashCode. The set is replaced rather than cleared, so a
     * set obtained earlier from getSelected keeps its old contents.
     */
    private Set<OpeningRecord> selected;


    /**
     * Builds a non-selectable adapter; the border of 0 is never applied because the background is
     * only set when selectable is true.
     */
    public OpeningAdapter(OpeningSelectionListener selectionListener, int layoutRes) {
        this(selectionListener, layoutRes, false, 0);
    }

    public OpeningAdapter(OpeningSelectionListener selectionListener, int layoutRes, boolean selectable, int borderRes) {
        this.selectionListener = selectionListener;
        this.layoutRes = layoutRes;
        this.borderRes = borderRes;
        this.selectable = selectable;

        mode = SelectionMode.CLICK;
        selected = new HashSet<>();
    }


    // items may be null if setItems was given null
    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    /**
     * Every row is redrawn even when the mode is unchanged. Entering SELECTION keeps the current
     * selection; only switching to CLICK discards it.
     */
    public void setMode(SelectionMode mode) {
        boolean changed = this.mode != mode;
        this.mode = mode;
        if (mode == SelectionMode.CLICK)
            selected = new HashSet<>();

        // Only inform the listener when the value has actually changed
        if (changed && modeListener != null) {
            modeListener.onModeChanged(mode);
        }

        notifyDataSetChanged();
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setSelectionListener(OpeningSelectionListener l) {
        this.selectionListener = l;
    }

    @Override
    public void onBindViewHolder(OpeningViewHolder holder, int position) {
        OpeningRecord opening = items.get(position);
        holder.title.setText(opening.name);


        // Hide the last trained element if the opening hasn't been trained yet
        if (opening.lastTrained == null) {
            holder.lastTrainedContainer.setVisibility(View.GONE);
        } else {
            holder.lastTrainedContainer.setVisibility(View.VISIBLE);
            // Elapsed milliseconds since training; the tint below divides this by 60 days in
            // milliseconds.
            long delta = System.currentTimeMillis() - opening.lastTrained;
            holder.lastTrainedText.setText("Last trained: " + DateUtils.getRelativeTimeSpanString(opening.lastTrained));

            // The clock tint fades linearly over 60 days since the last training
            double alpha = Math.min(1.0, delta / (1000.0 * 60 * 60 * 24 * 60));
            // Worked example: trained 30 days ago gives alpha 0.5 and decay 0.5; trained 60 days
            // ago or earlier caps alpha at 1, so decay is 0; just trained gives decay near 1.
            double decay = 1 - alpha;

            int color = ColorGradient.gradientColor((float) decay);
            // Fixes opacity at 184 out of 255, whatever alpha the gradient color had.
            color = ColorUtils.setAlphaComponent(color, 184);

            Drawable clock = holder.clockIcon.getDrawable();
            // Wrapping lets DrawableCompat apply the tint across API levels; mutating keeps the
            // tint to this row instead of the state all clocks share.
            clock = DrawableCompat.wrap(clock).mutate();
            DrawableCompat.setTint(clock, color);
        }

        // If opening hasn't been trained yet hide the train score
        if (opening.score == null) {
            holder.scoreText.setVisibility(View.GONE);
            holder.graph.setVisibility(View.GONE);
        } else {
            holder.scoreText.setVisibility(View.VISIBLE);
            holder.graph.setVisibility(View.VISIBLE);

            // Round percentage to integer and set text accordingly
            long percent = Math.round(opening.score * 100.0);
            String scoreText = String.valueOf(percent) + "%";
            holder.scoreText.setText(scoreText);
            holder.graph.setRatio(opening.score);
        }

        // If opening hasn't been trained yet show some text saying that
        if (opening.score == null && opening.lastTrained == null) {
            holder.noDataView.setVisibility(View.VISIBLE);
        } else {
            holder.noDataView.setVisibility(View.GONE);
        }

        if (selectable) {
            // Check if item is selected
            boolean isSelected = selected.contains(opening);
            // Non-selectable adapters never touch the background, so those rows keep whatever the
            // inflated layout defines.
            holder.itemView.setBackgroundResource(isSelected ? R.drawable.light_blue_border : borderRes);
        }
    }

    /**
     * Passing null is allowed: getItemCount then reports 0. Any new list also drops the current
     * selection.
     */
    public void setItems(List<OpeningRecord> items) {
        this.items = items;
        selected = new HashSet<>();
        notifyDataSetChanged();
    }

    @Override
    public OpeningAdapter.OpeningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);

        return new OpeningViewHolder(v);
    }

    /**
     * Returns the live set, not a copy; toggles made later in selection mode show up in it until
     * the set is replaced.
     */
    public Set<OpeningRecord> getSelected() {
        return selected;
    }

    public class OpeningViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout lastTrainedContainer;
        TextView lastTrainedText;
        ImageView clockIcon;
        TextView noDataView;
        TextView scoreText;
        CorrectIncorrectRatioGraph graph;

        public OpeningViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.opening_name);
            this.lastTrainedContainer = v.findViewById(R.id.lastTrainedContainer);
            this.lastTrainedText = v.findViewById(R.id.last_trained);
            this.clockIcon = v.findViewById(R.id.clock);
            this.noDataView = v.findViewById(R.id.noTrainingDataView);
            this.scoreText = v.findViewById(R.id.score);
            this.graph = v.findViewById(R.id.graph);

            // The selection is toggled before the listener runs, so the listener sees the updated
            // set in both modes. A row that is not bound to a position (after notifyDataSetChanged,
            // before the next layout) ignores taps.
            v.setOnClickListener(v1 -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                if (mode == SelectionMode.SELECTION) {
                    if (selected.contains(items.get(getAdapterPosition())))
                        selected.remove(items.get(getAdapterPosition()));
                    else
                        selected.add(items.get(getAdapterPosition()));
                    notifyItemChanged(getAdapterPosition());
                }
                selectionListener.onOpeningClicked(items.get(getAdapterPosition()));
            });

            // Sets mode directly rather than through setMode, so the existing selection is not
            // reset and only this row is redrawn. Returning true consumes the press, so no click
            // follows it. Returning false (already selecting, not selectable, or unbound) leaves
            // normal click handling in place.
            v.setOnLongClickListener(view -> {
                if (mode != SelectionMode.CLICK || !selectable || getAdapterPosition() == RecyclerView.NO_POSITION)
                    return false;
                mode = SelectionMode.SELECTION;
                selected.add(items.get(getAdapterPosition()));
                notifyItemChanged(getAdapterPosition());
                if (modeListener != null) {
                    modeListener.onModeChanged(mode);
                }
                return true;
            });
        }
    }

    public enum SelectionMode {
        CLICK,
        SELECTION
    }

    public interface ModeListener {
        void onModeChanged(SelectionMode newMode);
    }

    public interface OpeningSelectionListener {
        void onOpeningClicked(OpeningRecord opening);
    }
}
