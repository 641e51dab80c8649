/*
 * Lets the user pick openings for training from two lists, perspective openings in the white list
 * and the rest in the black list, both fed by SelectOpeningViewModel. Ids passed in the
 * "openingIds" extra start selected. Each tap flips that opening's selection in the view model,
 * whose LiveData then redraws both adapters. The done handler returns the chosen ids in the same
 * extra with RESULT_OK, while the up button finishes without setting a result.
 */
package com.galdazo.openingmanager.Training.selectOpenings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.util.PairHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectOpeningActivity extends AppCompatActivity implements OpeningCheckboxAdapter.OnOpeningCheckedListener {
	private RecyclerView whiteRecycler;
	private RecyclerView blackRecycler;
	private SelectOpeningViewModel viewModel;
	private OpeningCheckboxAdapter blackAdapter;
	private OpeningCheckboxAdapter whiteAdapter;



	@Override
	public void onOpeningChecked(OpeningRecord o, boolean checked) {
		// checked is the flag from before the tap, so its negation is the new state.
		viewModel.setSelected(o ,!checked);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_opening);
		setTitle("Select Openings");
		this.whiteRecycler = findViewById(R.id.white_openings_recyclerview);
		this.whiteRecycler.setLayoutManager(new LinearLayoutManager(this));
		this.whiteAdapter = new OpeningCheckboxAdapter(this, R.layout.white_opening_with_checkbox);
		this.whiteRecycler.setAdapter(whiteAdapter);
		this.blackRecycler = findViewById(R.id.black_openings_recyclerview);
		this.blackRecycler.setLayoutManager(new LinearLayoutManager(this));
		this.blackAdapter = new OpeningCheckboxAdapter(this, R.layout.black_opening_with_checkbox);
		this.blackRecycler.setAdapter(blackAdapter);
		this.viewModel = ViewModelProviders.of(this).get(SelectOpeningViewModel.class);
		// A missing extra gives null, which selectIds ignores.
		long[] preselected = getIntent().getLongArrayExtra("openingIds");
		viewModel.selectIds(preselected);
		// These observers keep each adapter in step with every later value the view model posts
		// for its list.
		viewModel.getBlackOpenings().observe(this, (List<PairHolder<OpeningRecord, Boolean>> o)-> blackAdapter.setCheckableItems(o));
		viewModel.getWhiteOpenings().observe(this, (List<PairHolder<OpeningRecord, Boolean>> o)-> whiteAdapter.setCheckableItems(o));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu_select_openings, m);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(m);
	}

	/**
	 * Copies the selected ids into an array in HashSet iteration order, so the order of the
	 * returned ids is not defined.
	 */
	public void onDoneClicked(View v) {
		Intent intent = new Intent();
		Set<Long> ids = viewModel.getSelectedIds();
		long[] selectedIds = new long[ids.size()];
		Iterator<Long> iterator = ids.iterator();
		for (int i = 0; i < selectedIds.length; i++) {
			selectedIds[i] = iterator.next();
		}
		intent.putExtra("openingIds", selectedIds);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.selectAll:
				// Acts as a toggle: a full selection is cleared and anything less selects every
				// listed opening; allSelected compares counts only.
				if (viewModel.allSelected()) {
					viewModel.clearSelection();
				} else {
					viewModel.selectAll();
				}
				return true;
			default:
				// Returning false leaves any other menu item to the default handling.
				return false;
		}
	}
}
