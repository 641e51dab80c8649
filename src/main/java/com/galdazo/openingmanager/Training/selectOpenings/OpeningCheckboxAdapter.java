/*
 * Shows openings in a list whose rows each carry a checkbox, built on the base opening adapter.
 * setCheckableItems stores the (opening, checked) pairs and gives the base adapter just the
 * openings in the same order, so a row position indexes both lists alike. A tap reported through
 * the selection listener is passed on to the listener with the opening's stored flag, not a new
 * one.
 */
package com.galdazo.openingmanager.Training.selectOpenings;

import android.widget.CheckBox;

import com.galdazo.openingmanager.AllOpenings.listing.OpeningAdapter;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.util.PairHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening list with a checkbox per row. The checked flags live in checkableItems,
 * index-aligned with the openings passed to the base adapter.
 */
public class OpeningCheckboxAdapter extends OpeningAdapter  {
	public interface OnOpeningCheckedListener{
		public void onOpeningChecked(OpeningRecord o, boolean checked);
	}
	private OnOpeningCheckedListener listener;
	private List<PairHolder<OpeningRecord, Boolean>> checkableItems = new ArrayList<>();
	private List<OpeningRecord> openings = new ArrayList<>();
	public OpeningCheckboxAdapter(OnOpeningCheckedListener listener,int layoutResource){
		// The base constructor gets a no-op listener because a lambda calling notifyChecked cannot
		// refer to this before super returns; the real listener is set just below.
		super(opening -> {

		},layoutResource);
		this.listener = listener;
		this.setSelectionListener (
				opening -> notifyChecked(opening)
		);
	}

	private void notifyChecked(OpeningRecord o) {
		for(PairHolder<OpeningRecord, Boolean> item : checkableItems){
			if(item.first.equals(o)){
				// Passes the flag stored before this tap; SelectOpeningActivity negates it to get
				// the new state. If the same opening appears twice, each match fires a call.
				this.listener.onOpeningChecked(item.first, item.second);
			}
		}
	}

	@Override
	public int getItemCount() {
		if(checkableItems == null){
			return 0;
		}
		return checkableItems.size();
	}

	@Override
	public void onBindViewHolder(OpeningViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		CheckBox cb = holder.itemView.findViewById(R.id.selectOpeningCheckbox);
		// Reads the flag by position, which relies on setCheckableItems having given the base
		// adapter the openings in the same order.
		cb.setChecked(checkableItems.get(position).second);
	}

	public void setCheckableItems(List<PairHolder<OpeningRecord, Boolean>> items) {
		this.checkableItems = items;
		// Built fresh each time, so the base adapter never shares the list from an earlier call.
		openings = new ArrayList<>();
		for(PairHolder<OpeningRecord, Boolean> p : items){
			openings.add(p.first);
		}
		this.setItems(openings);
		notifyDataSetChanged();
	}
}
