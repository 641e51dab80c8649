/*
 * A view model that holds the snapshot of one opening as LiveData for the detail screen.
 * loadOpening reads it from OpeningDao and posts it. refresh, called through the listener
 * registered in the constructor, reloads the same id once a snapshot is present. Rename and delete
 * use the id of the current snapshot, so a loaded value must be there first. postValue delivers
 * later, so getValue right after loadOpening can still return the old value.
 */
package com.galdazo.openingmanager.OpeningDetail;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.Training.OpeningRating;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.database.Refreshable;

import java.util.ArrayList;
import java.util.List;

public class OpeningSnapshot extends AndroidViewModel implements Refreshable {
    MutableLiveData<OpeningSnapshotData> opening;

    public OpeningSnapshot(Application application) {
        super(application);
        opening = new MutableLiveData<>();
        // Registers this view model with OpeningDao as a Refreshable, so DAO notifications reach
        // refresh().
        OpeningDao.addListener(this);
    }

    private void refreshOpening() {
        opening.postValue(OpeningDao.loadOpeningSnapshot(opening.getValue().openingId));
    }

    @Override
    public void refresh() {
        // Refreshes that arrive before the first snapshot or after deletion are ignored, because
        // there is no id to reload.
        if (opening.getValue() != null) {
            refreshOpening();
        }
    }

    public void loadOpening(long openingId) {
        opening.postValue(OpeningDao.loadOpeningSnapshot(openingId));
    }

    public void renameOpening(String newName) {
        OpeningDao.renameOpening(opening.getValue().openingId, newName);
    }

    public void deleteOpening() {
        OpeningDao.deleteOpening(opening.getValue().openingId, true, true);
        // Posting null marks the opening as gone; observers skip null.
        opening.postValue(null);
    }

    public LiveData<OpeningSnapshotData> getOpening() {
        return opening;
    }

    public static class OpeningSnapshotData {
        public String name;
        public long openingId;
        public boolean orientation;
        public String fen;
        /**
         * lastTrained and ratio are boxed, so null can stand for "no training data".
         */
        public Long lastTrained;
        public Double ratio;
        public ArrayList<RelatedOpening> transposedTo;

        public List<OpeningRating> points;

        public static class RelatedOpening {
            public String name;
            public long openingId;
            public boolean highlighted;

            public RelatedOpening(long openingId, String name, boolean highlighted) {
                this.openingId = openingId;
                this.name = name;
                this.highlighted = highlighted;
            }
        }
    }
}
