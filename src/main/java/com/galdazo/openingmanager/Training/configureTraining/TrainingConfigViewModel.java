/*
 * Holds the user's selected opening ids and splits them into white and black lists for display.
 * setSelectedIds stores the ids and calls loadOpenings. loadOpenings looks up each id among the
 * current account's perspective and non-perspective openings from OpeningDao, on the calling
 * thread, and then posts both lists.
 */
package com.galdazo.openingmanager.Training.configureTraining;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.OpeningRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainingConfigViewModel extends ViewModel {
    private MutableLiveData<List<OpeningRecord>> whiteOpenings = new MutableLiveData<>();
    private MutableLiveData<List<OpeningRecord>> blackOpenings = new MutableLiveData<>();
    private long[] selectedIds;

    private void loadOpenings() {
        // Currently logged in user.
        Account account = AccountManager.getInstance().getCurrentAccount();

        List<OpeningRecord> whiteOpeningsList = new ArrayList<>();
        List<OpeningRecord> blackOpeningsList = new ArrayList<>();

        Map<Long, OpeningRecord> perspectiveOpenings = OpeningDao.loadPerspectiveOpenings(account);
        Map<Long, OpeningRecord> nonPerspectiveOpenings = OpeningDao.loadNonPerspectiveOpenings(account);

        // For each selected id, look if the opening is in one of the two maps.
        for (long id : selectedIds) {
            // An id found in both maps goes only to the white list; an id found in neither appears
            // in no list but stays in selectedIds, so it is still passed on to training.
            if (perspectiveOpenings.containsKey(id)) {
                whiteOpeningsList.add(perspectiveOpenings.get(id));
            } else if (nonPerspectiveOpenings.containsKey(id)) {
                blackOpeningsList.add(nonPerspectiveOpenings.get(id));
            }
        }
        // Set observable values to let observers know.
        blackOpenings.postValue(blackOpeningsList);
        whiteOpenings.postValue(whiteOpeningsList);
    }

    public void setSelectedIds(long[] selectedIds) {
        if (selectedIds == null)
            selectedIds = new long[0];
        this.selectedIds = selectedIds;
        loadOpenings();
    }

    public MutableLiveData<List<OpeningRecord>> getBlackOpenings() {
        return blackOpenings;
    }

    /**
     * The stored array itself is returned, and the activity puts it into intents.
     */
    public long[] getSelectedIds() {
        return selectedIds;
    }

    public MutableLiveData<List<OpeningRecord>> getWhiteOpenings() {
        return whiteOpenings;
    }
}
