/*
 * Syncs one account's openings with the server on a single background thread and reports the
 * outcome through LiveData. Each sync first pulls: it diffs server versions against the local
 * store, fetches new or changed openings, drops local ones the diff flags and links their pending
 * moves. It then pushes local added, modified and deleted openings, and pulls again if any update
 * hit a version conflict. Failures travel as SyncException carrying a SyncError, and sync maps I/O
 * and database exceptions onto the same codes.
 */
package com.galdazo.openingmanager.sync;

import static com.galdazo.openingmanager.sync.OpeningSyncManager.SyncError.ACCOUNT_DELETED;
import static com.galdazo.openingmanager.sync.OpeningSyncManager.SyncError.GENERIC;
import static com.galdazo.openingmanager.sync.OpeningSyncManager.SyncError.NO_CONNECTION;
import static com.galdazo.openingmanager.sync.OpeningSyncManager.SyncError.SIGNED_OUT;
import static com.galdazo.openingmanager.sync.SyncState.ADDED;
import static com.galdazo.openingmanager.sync.SyncState.DELETED;
import static com.galdazo.openingmanager.sync.SyncState.MODIFIED;
import static com.galdazo.openingmanager.sync.SyncState.SYNCED;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountType;
import com.galdazo.openingmanager.network.AccountApi;
import com.galdazo.openingmanager.network.ApiClient;
import com.galdazo.openingmanager.client.model.Opening;
import com.galdazo.openingmanager.client.request.CreateOpeningRequest;
import com.galdazo.openingmanager.client.request.UpdateOpeningRequest;
import com.galdazo.openingmanager.client.response.CreateOpeningResponse;
import com.galdazo.openingmanager.client.response.GetOpeningsResponse;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.sync.changes.LocalChange;
import com.galdazo.openingmanager.sync.changes.ServerCreate;
import com.galdazo.openingmanager.sync.changes.ServerUpdate;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpeningSyncManager {

    /**
     * A null error means success. The success path builds the no-argument form, so account stays
     * null there.
     */
    public static class SyncResult {
        public Account account;
        public SyncError error;

        public SyncResult() {
        }

        public SyncResult(Account account, SyncError error) {
            this.account = account;
            this.error = error;
        }

        public SyncError getError() {
            return error;
        }

        public boolean isSuccess() {
            return error == null;
        }

    }

    public enum SyncError {
        SIGNED_OUT,
        NO_CONNECTION,
        GENERIC,
        ACCOUNT_DELETED
    }

    /**
     * Shared manager whose one HandlerThread runs every sync task in the order they are posted.
     */
    private static OpeningSyncManager instance;

    private HandlerThread syncThread;

    private OpeningSyncManager() {
        syncThread = new HandlerThread("SyncThread");
        // The thread is started here so that getLooper has a looper to return when sync builds its
        // Handler.
        syncThread.start();
    }

    public static OpeningSyncManager getInstance() {
        if (instance == null) {
            instance = new OpeningSyncManager();
        }

        return instance;
    }

    /**
     * Runs the call synchronously on the caller's thread and turns a 401 into SIGNED_OUT. Any
     * other status returns the body, which Retrofit leaves null for a failed response.
     */
    private <T> T execute(Call<T> call) throws SyncException, IOException {
        Response<T> response = call.execute();

        if (response.code() == 401) {
            throw new SyncException(SIGNED_OUT);
        }

        return response.body();
    }

    /**
     * Has the same 401 check as execute but returns the whole response, so callers can test for
     * 404, 409 or success.
     */
    private <T> Response<T> executeRaw(Call<T> call) throws SyncException, IOException {
        Response<T> response = call.execute();

        if (response.code() == 401) {
            throw new SyncException(SIGNED_OUT);
        }

        return response;
    }


    private void pullOpenings(Account account) throws SyncException, IOException {
        Response<GetOpeningsResponse> response = executeRaw(getApi(account).getOpenings());
        // A 404 on the list means the account no longer exists on the server.
        if (response.code() == 404) {
            throw new SyncException(ACCOUNT_DELETED);
        }

        List<SyncItem> syncItems = OpeningDao.diffVersions(account, response.body().openings);

        Map<String, List<PendingMove>> openingUpdateMap = new HashMap<>();

        for (SyncItem syncItem : syncItems) {
            Opening opening;
            List<PendingMove> moves;

            if (syncItem instanceof ServerCreate) {
                opening = execute(getApi(account).getOpening(((ServerCreate) syncItem).openingId)).opening;
                moves = OpeningDao.saveOpeningTree(account, opening, true, true).first;
            } else if (syncItem instanceof ServerUpdate) {
                opening = execute(getApi(account).getOpening(((ServerUpdate) syncItem).openingId)).opening;
                moves = OpeningDao.replaceOpening(account, opening);
            } else {
                // A LocalChange from the diff removes the local row, and any other item type is
                // skipped.
                if (syncItem instanceof LocalChange) {
                    OpeningDao.deleteOpening(((LocalChange) syncItem).localId, false, true);
                }
                continue;
            }

            // Keyed by server id so the opening can be marked SYNCED by that id once its moves
            // link. A repeated id replaces the earlier move list.
            openingUpdateMap.put(opening._id, moves);
        }

        for (Map.Entry<String, List<PendingMove>> entry : openingUpdateMap.entrySet()) {
            // Sorted by PendingMove's own ordering, since the index shift below depends on the
            // order the moves are visited.
            Collections.sort(entry.getValue());

            int failureCounter = 0;
            // Shift each move's index by the number of moves that could not be applied before it.
            for (PendingMove pendingMove : entry.getValue()) {
                // Example: indexes 2, 5 and 7. If 2 fails to link, the counter becomes 1, so 5 is
                // tried as 4 and 7 as 6.
                pendingMove.index -= failureCounter;
                if (!OpeningDao.tryLinkPendingMove(pendingMove)) failureCounter++;
            }

            // An opening with any unlinked move keeps whatever sync state the DAO gave it.
            if (failureCounter == 0) {
                OpeningDao.updateSyncStateByServerId(entry.getKey(), SYNCED);
            }
        }
    }

    private void createOpening(Account account, long localId, Opening opening, boolean complete) throws SyncException, IOException {
        CreateOpeningRequest request = new CreateOpeningRequest();
        request.opening = opening;

        CreateOpeningResponse response = execute(getApi(account).createOpening(request));
        // The server id has to be stored first, because the state update that follows looks the
        // row up by that id.
        OpeningDao.updateServerId(localId, response._id);
        // An incomplete opening is left MODIFIED, so the next push sends the rest as an update.
        OpeningDao.updateSyncStateByServerId(response._id, complete ? SYNCED : MODIFIED);
    }

    private boolean deleteOpening(Account account, long localId) throws SyncException, IOException {
        String serverId = OpeningDao.loadServerId(localId);

        // A null server id means the opening never reached the server, so only the local row is
        // removed.
        if (serverId != null) {
            Response<?> response = executeRaw(getApi(account).deleteOpening(serverId));

            // On any other failure the row stays DELETED and is tried again on a later sync.
            if (response.isSuccessful()) {
                OpeningDao.deleteOpening(localId, false, true);
                return true;
            }
        } else {
            OpeningDao.deleteOpening(localId, false, true);
            return true;
        }
        return false;
    }

    // Returns true when the server reports a version conflict.
    private boolean updateOpening(Account account, long localId, Opening opening, boolean complete) throws SyncException, IOException {
        // The request carries the next version. For example, local version 3 is sent as 4 and is
        // saved locally only if the server accepts it.
        opening.version += 1;

        UpdateOpeningRequest request = new UpdateOpeningRequest();
        request.opening = opening;

        String serverId = OpeningDao.loadServerId(localId);
        Response<?> response = executeRaw(getApi(account).updateOpening(serverId, request));

        if (response.isSuccessful()) {
            OpeningDao.updateOpeningVersion(localId, opening.version);
            OpeningDao.updateSyncStateByServerId(serverId, complete ? SYNCED : MODIFIED);
        } else if (response.code() == 409) {
            return true;
        }

        return false;
    }

    private AccountApi getApi(Account account) {
        return ApiClient.getApiFor(account);
    }

    /**
     * Sends creates, then updates, then deletes, and pulls again at the end if any update
     * conflicted.
     */
    private void pushChanges(Account account) throws SyncException, IOException {
        List<Long> addedOpenings = OpeningDao.findOpeningIdsBySyncState(account, ADDED);
        for (long localId : addedOpenings) {
            // The Pair's first value is whether the opening is complete, which decides if it ends
            // up SYNCED or stays MODIFIED.
            Pair<Boolean, Opening> openingPair = OpeningDao.loadOpening(localId, true);
            createOpening(account, localId, openingPair.second, openingPair.first);
        }

        boolean hasConflict = false;
        List<Long> modifiedOpenings = OpeningDao.findOpeningIdsBySyncState(account, MODIFIED);
        for (long localId : modifiedOpenings) {
            Pair<Boolean, Opening> openingPair = OpeningDao.loadOpening(localId, true);
            // The or-assignment lets every update run while remembering any single conflict.
            hasConflict |= updateOpening(account, localId, openingPair.second, openingPair.first);
        }

        List<Long> deletedOpenings = OpeningDao.findOpeningIdsBySyncState(account, DELETED);
        for (long localId : deletedOpenings) {
            deleteOpening(account, localId);
        }

        if (hasConflict) {
            pullOpenings(account);
        }
    }

    /**
     * The returned LiveData receives one SyncResult per call, posted from the sync thread with
     * postValue.
     */
    public LiveData<SyncResult> sync(Account account) {
        MutableLiveData<SyncResult> liveData = new MutableLiveData<>();

        // Offline accounts get LiveData that never receives a value.
        if (account.type == AccountType.OFFLINE) return liveData;

        // All Handlers share the sync thread's looper, so repeated sync calls queue up instead of
        // running in parallel.
        Handler handler = new Handler(syncThread.getLooper());

        handler.post(() -> {
            try {
                pullOpenings(account);
                pushChanges(account);
                // Listeners are notified only after both pull and push finish without an
                // exception.
                OpeningDao.notifyListeners();
                liveData.postValue(new SyncResult());
            } catch (IOException e) {
                liveData.postValue(new SyncResult(account, NO_CONNECTION));
            } catch (SQLiteException | IllegalArgumentException | NullPointerException e) {
                liveData.postValue(new SyncResult(account, GENERIC));
            } catch (SyncException e) {
                liveData.postValue(new SyncResult(account, e.getError()));
            }
        });

        return liveData;
    }

    /**
     * Carries the SyncError that sync posts unchanged in its SyncResult.
     */
    private static class SyncException extends Exception {
        private SyncError error;

        public SyncException(SyncError error) {
            this.error = error;
        }

        public SyncError getError() {
            return error;
        }
    }

}
