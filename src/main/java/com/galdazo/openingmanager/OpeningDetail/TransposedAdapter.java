/*
 * A RecyclerView adapter listing related openings by name, with each row's border chosen by its
 * highlighted flag. A tap hands that row's item to the listener given at construction. setItems
 * replaces the whole list and redraws every row, and the view holder reads the adapter's current
 * list at click time.
 */
package com.galdazo.openingmanager.OpeningDetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;

import java.util.ArrayList;

public class TransposedAdapter extends RecyclerView.Adapter<TransposedAdapter.TransposedViewHolder> {

    private TransposedListener listener;
    private ArrayList<OpeningSnapshot.OpeningSnapshotData.RelatedOpening> items;

    public TransposedAdapter(TransposedListener listener) {
        this.listener = listener;
        items = new ArrayList<>();
    }

    @Override
    public TransposedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transposed_to_list_item, parent, false);
        return new TransposedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransposedViewHolder holder, int position) {
        // A highlighted opening gets white_border; every other opening gets blue_border.
        holder.itemView.setBackgroundResource(items.get(position).highlighted?
                R.drawable.white_border:R.drawable.blue_border);
        holder.label.setText(items.get(position).name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<OpeningSnapshot.OpeningSnapshotData.RelatedOpening> items) {
        // Keeps the caller's list itself, not a copy, and notifyDataSetChanged rebinds all rows.
        this.items = items;
        notifyDataSetChanged();
    }

    public interface TransposedListener {
        void onItemClicked(OpeningSnapshot.OpeningSnapshotData.RelatedOpening relatedOpening);
    }

    class TransposedViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public TransposedViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.opening_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up when the tap happens, so the click maps to the
                    // item bound at that moment.
                    listener.onItemClicked(items.get(getAdapterPosition()));
                }
            });
        }
    }
}
