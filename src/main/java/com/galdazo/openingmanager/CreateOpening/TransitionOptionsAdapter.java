/*
 * Lists OpeningEntry items by name and passes the entry that was tapped to OptionListener. The
 * list given to the constructor is used directly for the row count and for binding, and each row's
 * border shows whether its entry is selected.
 */
package com.galdazo.openingmanager.CreateOpening;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;

import java.util.ArrayList;

public class TransitionOptionsAdapter extends RecyclerView.Adapter<TransitionOptionsAdapter.OptionViewHolder> {
    private ArrayList<OpeningEntry> entries;
    private OptionListener listener;

    class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.opening_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is looked up when the click happens, so the row's current adapter
                    // position decides which entry is reported.
                    listener.onOptionClick(entries.get(getAdapterPosition()));
                }
            });
        }
    }

    public TransitionOptionsAdapter(ArrayList<OpeningEntry> entries, OptionListener listener) {
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.transition_options_listitem, viewGroup, false);
        return new OptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder optionViewHolder, int i) {
        // Selected entries get the white border and all others get the blue one.
        optionViewHolder.itemView.setBackgroundResource(entries.get(i).selected ? R.drawable.white_border : R.drawable.blue_border);
        optionViewHolder.nameView.setText(entries.get(i).name);
    }

    public interface OptionListener {
        void onOptionClick(OpeningEntry entry);
    }
}
