/*
 * Holds both opening lists and the selected opening ids for the selection screen. Each list pairs
 * an opening with whether its id is in selectedIds. loadOpenings rebuilds both lists from
 * OpeningDao, and each selection change goes through applySelection, which rewrites the flags in
 * place and reposts the same lists. Registering with OpeningDao in the constructor lets refresh
 * reload after openings change, and onCleared removes that registration.
 */
package com.galdazo.openingmanager.Training.selectOpenings;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.database.Refreshable;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.util.PairHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectOpeningViewModel extends AndroidViewModel implements Refreshable {
	private MutableLiveData<List<PairHolder<OpeningRecord,Boolean>>> whiteOpenings;
	private MutableLiveData<List<PairHolder<OpeningRecord,Boolean>>> blackOpenings;
	private Set<Long> selectedIds;


	public SelectOpeningViewModel(Application application) {
		super(application);
		whiteOpenings = new MutableLiveData<>();
		blackOpenings = new MutableLiveData<>();
		selectedIds = new HashSet<>();
		// Reloads whenever openings change, until onCleared unregisters it.
		OpeningDao.addListener(this);
		loadOpenings();
	}

	/**
	 * Selection is kept by id, so a reloaded record with the same id keeps its flag.
	 */
	private boolean isSelected(OpeningRecord o){
		return selectedIds.contains(o.id);
	}

	/**
	 * Non-perspective openings fill the black list and perspective openings the white list.
	 */
	private void loadOpenings(){
		Account acc = AccountManager.getInstance().getCurrentAccount();
		List<PairHolder<OpeningRecord, Boolean>> bl = new ArrayList<>();
		for(OpeningRecord o : OpeningDao.listNonPerspectiveOpenings(acc)){
			bl.add(new PairHolder<>(o, isSelected(o)));
		}
		List<PairHolder<OpeningRecord, Boolean>> wh = new ArrayList<>();
		for(OpeningRecord o : OpeningDao.listPerspectiveOpenings(acc)){
			wh.add(new PairHolder<>(o, isSelected(o)));
		}
		// setValue delivers at once and, under LiveData's rules, must run on the main thread,
		// unlike postValue in applySelection.
		this.blackOpenings.setValue(bl);
		this.whiteOpenings.setValue(wh);
	}

	private void applySelection(){
		List<PairHolder<OpeningRecord, Boolean>> black = this.blackOpenings.getValue();
		List<PairHolder<OpeningRecord, Boolean>> white = this.whiteOpenings.getValue();
		// Before the first load there is nothing to flag; the ids stay in selectedIds and the next
		// loadOpenings reads them.
		if(black == null || white == null){
			return;
		}
		for(PairHolder<OpeningRecord, Boolean> p : black){
			p.second = isSelected(p.first);
		}
		for(PairHolder<OpeningRecord, Boolean> p : white){
			p.second = isSelected(p.first);
		}
		// The same list objects are posted, their pairs already changed in place; postValue hands
		// the update to the main thread.
		this.blackOpenings.postValue(black);
		this.whiteOpenings.postValue(white);
	}
	@Override
	public void refresh() {
		loadOpenings();
	}

	public void setSelected(OpeningRecord o, boolean selected) {
		if(selected){
			this.selectedIds.add(o.id);
		}else{
			this.selectedIds.remove(o.id);
		}
		applySelection();
	}

	/**
	 * Null means no preselection. Example: [3, 7] adds both ids and any listed opening with id 3
	 * or 7 gets its flag set to true.
	 */
	public void selectIds(long[] ids) {
		if(ids == null){
			return;
		}
		for(long id : ids){
			this.selectedIds.add(id);
		}
		applySelection();
	}

	@Override
	public void onCleared() {
		OpeningDao.removeListener(this);
	}

	public boolean allSelected() {
		// Compares counts only: 2 white and 3 black openings with 5 selected ids returns true.
		int numOpenings = this.whiteOpenings.getValue() == null?0:this.whiteOpenings.getValue().size();
		numOpenings += this.blackOpenings.getValue() == null?0:this.blackOpenings.getValue().size();
		return selectedIds.size() == numOpenings;
	}

	public LiveData<List<PairHolder<OpeningRecord, Boolean>>> getBlackOpenings() {
		return blackOpenings;
	}

	public Set<Long> getSelectedIds() {
		return selectedIds;
	}

	public LiveData<List<PairHolder<OpeningRecord, Boolean>>> getWhiteOpenings() {
		return whiteOpenings;
	}

	public void selectAll() {
		// Does nothing while the white list has not been loaded; white ids are added before black
		// ones.
		if(whiteOpenings.getValue() == null) return;
		for(PairHolder<OpeningRecord, Boolean> b : whiteOpenings.getValue() ){
			selectedIds.add(b.first.id);
		}
		if(blackOpenings.getValue() == null) return;
		for(PairHolder<OpeningRecord, Boolean> b : blackOpenings.getValue() ){
			selectedIds.add(b.first.id);
		}
		applySelection();
	}

	public void clearSelection() {
		// Replaces the set instead of clearing it, so a set returned earlier by getSelectedIds
		// keeps the old ids.
		selectedIds = new HashSet<>();
		applySelection();
	}
}
