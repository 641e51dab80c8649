/*
 * Loads TrainingStats for the current account on a background executor and publishes each result
 * with postValue, which delivers it to observers on the main thread. subscribeAndRefresh registers
 * the view model as an OpeningDao listener and loads once. refresh, the Refreshable callback,
 * reloads the same way, and onCleared unregisters the listener.
 */
package com.galdazo.openingmanager.AllOpenings.training;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.database.Refreshable;
import com.galdazo.openingmanager.util.BackgroundExecutor;

/**
 * Calculates and provides up-to-date statistics about the user's repertoire
 */
public class TrainingViewModel extends ViewModel 
implements Refreshable {
    private MutableLiveData<TrainingStats> statsLiveData = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
        OpeningDao.removeListener(this);
    }
    
    public LiveData<TrainingStats> getStats(){
        return statsLiveData;
    }

    @Override
    public void refresh() {
        refreshStats();
    }

    public void subscribeAndRefresh() {
        OpeningDao.addListener(this);
        refreshStats();
    }

    public void refreshStats() {
        BackgroundExecutor.execute(() -> {
            // The account is read when the task runs, not when it is queued.
            TrainingStats stats = OpeningDao.loadAccountStats(AccountManager.getInstance().getCurrentAccount());
            statsLiveData.postValue(stats);
        });
    }
}
