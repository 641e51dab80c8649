/*
 * Lists opening records by name in a RecyclerView, using a row layout chosen by the caller that
 * must contain an opening_name text view. The list starts empty, and setOpenings replaces it as a
 * whole and then redraws every row.
 */
package com.galdazo.openingmanager.Training.configureTraining;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;

import java.util.ArrayList;
import java.util.List;

public class OpeningListAdapter extends RecyclerView.Adapter<OpeningListAdapter.OpeningViewHolder> {
    private List<OpeningRecord> openings = new ArrayList<>();
    private int layoutResId;

    public OpeningListAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemCount() {
        // A null list passed to setOpenings shows as an empty list instead of failing here.
        return openings == null ? 0 : openings.size();
    }

    @Override
    public void onBindViewHolder(OpeningViewHolder holder, int position) {
        OpeningRecord currentOpening = openings.get(position);
        holder.openingNameView.setText(currentOpening.name);
    }

    public void setOpenings(List<OpeningRecord> openings) {
        // The given list is stored as is, not copied, so later changes to it only appear after
        // another notify call.
        this.openings = openings;
        notifyDataSetChanged();
    }

    @Override
    public OpeningListAdapter.OpeningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OpeningViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    class OpeningViewHolder extends RecyclerView.ViewHolder {
        TextView openingNameView;

        public OpeningViewHolder(View itemView) {
            super(itemView);
            openingNameView = itemView.findViewById(R.id.opening_name);
        }
    }
}
