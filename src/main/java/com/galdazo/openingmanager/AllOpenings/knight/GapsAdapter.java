/*
 * Shows a filtered snapshot of a shared gap list in a RecyclerView. setGaps keeps the list by
 * reference and calls refresh, which copies the gaps whose white flag matches this adapter's side
 * into shownGaps and redraws the rows. Counting and binding read only that snapshot, so gaps added
 * to the shared list later stay hidden until refresh runs again, and positions stay stable between
 * refreshes.
 */
package com.galdazo.openingmanager.AllOpenings.knight;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the gaps of one colour. It keeps the list it is given, which the search keeps adding to,
 * and shows that list's gaps of its colour as of the last refresh. A tap passes the gap to the
 * listener.
 */
public class GapsAdapter extends RecyclerView.Adapter<GapsAdapter.GapViewHolder> {

    private GapListener listener;
    private boolean white;
    /**
     * Starts empty, so a refresh before setGaps shows no rows instead of failing.
     */
    private List<KnightSearchModels.SearchGap> allGaps = new ArrayList<>();
    private List<KnightSearchModels.SearchGap> shownGaps = new ArrayList<>();

    public GapsAdapter(GapListener listener, boolean white) {
        this.listener = listener;
        this.white = white;
    }

    public void setGaps(List<KnightSearchModels.SearchGap> gaps) {
        allGaps = gaps;
        refresh();
    }

    public void refresh() {
        // A new list is built from scratch on each call rather than patched, and every row is
        // redrawn because notifyDataSetChanged reports no finer change.
        shownGaps = new ArrayList<>();
        for (KnightSearchModels.SearchGap gap : allGaps) {
            if (gap.white == white) {
                shownGaps.add(gap);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public GapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gap_list_item, parent, false);
        return new GapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GapViewHolder holder, int position) {
        KnightSearchModels.SearchGap gap = shownGaps.get(position);
        holder.openingName.setText(gap.openingName);
        holder.moves.setText(gap.notation);
        holder.games.setText(gap.games + " games");
        // The click listener is set again on every bind, because a recycled holder would otherwise
        // still report the gap it showed before.
        holder.itemView.setOnClickListener(v -> listener.onGapClick(gap));
    }

    @Override
    public int getItemCount() {
        return shownGaps.size();
    }

    public interface GapListener {
        void onGapClick(KnightSearchModels.SearchGap gap);
    }

    class GapViewHolder extends RecyclerView.ViewHolder {
        TextView openingName;
        TextView moves;
        TextView games;

        public GapViewHolder(View itemView) {
            super(itemView);
            openingName = itemView.findViewById(R.id.gapOpeningName);
            moves = itemView.findViewById(R.id.gapMoves);
            games = itemView.findViewById(R.id.gapGames);
        }
    }
}
