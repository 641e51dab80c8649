/*
 * Keeps the home screen's state as LiveData: the current account's openings split into a white
 * list and a black list, plus the selection mode and the selected openings. On construction it
 * registers with OpeningDao as a Refreshable, so every refresh() call reloads and reposts both
 * lists; onCleared removes that registration. Account, import, save, export and delete work runs
 * on BackgroundExecutor. Most of these methods return a new LiveData for each call, which receives
 * one posted value, and several of them use null to mean failure. The selection setters use
 * setValue, so they must be called on the main thread.
 */
package com.galdazo.openingmanager.AllOpenings;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.core.content.FileProvider;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.AllOpenings.listing.OpeningAdapter;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.GoogleSignInHelper;
import com.galdazo.openingmanager.client.model.Opening;
import com.galdazo.openingmanager.client.model.Repertoire;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.database.Refreshable;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.util.BackgroundExecutor;
import com.galdazo.openingmanager.util.RepertoireIO;
import com.galdazo.openingmanager.util.Warmup;

import java.io.File;
import java.util.List;
import java.util.Set;

public class OpeningsViewModel extends AndroidViewModel implements Refreshable {

    public enum Outcome {
        SUCCESS,
        FAILURE
    }

    /**
     * Written with postValue, which works from any thread; reloadOpenings runs on the constructing
     * thread and, through selectAccount, on the background executor.
     */
    private MutableLiveData<List<OpeningRecord>> whiteOpenings = new MutableLiveData<>();
    private MutableLiveData<List<OpeningRecord>> blackOpenings = new MutableLiveData<>();
    /**
     * Both selection fields are written with setValue, so their setters must run on the main
     * thread.
     */
    private MutableLiveData<OpeningAdapter.SelectionMode> selectionMode = new MutableLiveData<>();
    private MutableLiveData<Set<OpeningRecord>> selectedOpenings = new MutableLiveData<>();

    public OpeningsViewModel(Application application) {
        super(application);
        // Paired with removeListener in onCleared; from here on, each refresh() call reloads both
        // lists.
        OpeningDao.addListener(this);
        // The first load runs the DAO queries on the thread that constructs the view model.
        reloadOpenings();
    }

    /**
     * The white list holds openings with the perspective flag (Perspective = 1 means White) and the
     * black list those without it. saveRepertoire sets that flag from perspective.
     */
    private void reloadOpenings() {
        Account currentAccount = AccountManager.getInstance().getCurrentAccount();
        whiteOpenings.postValue(OpeningDao.listPerspectiveOpenings(currentAccount));
        blackOpenings.postValue(OpeningDao.listNonPerspectiveOpenings(currentAccount));
    }

    /**
     * Local data is deleted only after deleteAccountOnServer reports success; otherwise the posted
     * value stays null, which tells the observer that deletion failed.
     */
    public LiveData<Warmup> deleteAccount(Account account) {
        MutableLiveData<Warmup> result = new MutableLiveData<>();
        BackgroundExecutor.execute(
                () -> {
                    Warmup warmup = null;
                    if (AccountManager.getInstance().deleteAccountOnServer(account)) {
                        OpeningDao.deleteAccount(account);
                        warmup = new Warmup();
                    }
                    result.postValue(warmup);
                });
        return result;
    }

    /**
     * Only a JSON result is written to the database; any other format is posted back unsaved. A
     * null read result is posted as null, and so is a NullPointerException thrown during the
     * import.
     */
    public LiveData<Pair<RepertoireIO.RepertoireFormat, Repertoire>> importRepertoire(Account account, Uri uri) {
        MutableLiveData<Pair<RepertoireIO.RepertoireFormat, Repertoire>> result = new MutableLiveData<>();
        // Save this new repertoire
        BackgroundExecutor.execute(() -> {
            Pair<RepertoireIO.RepertoireFormat, Repertoire> readResult = RepertoireIO.readRepertoire(uri);
            try {
                if (readResult != null && readResult.first == RepertoireIO.RepertoireFormat.JSON) {
                    OpeningDao.importRepertoire(account, readResult.second);
                }

                result.postValue(readResult);
            } catch (NullPointerException e) {
                result.postValue(null);
            }
        });
        return result;
    }

    /**
     * Each opening's perspective flag is overwritten in place before import. For example, with
     * perspective = false every opening is stored as Black and appears in the black list. A
     * NullPointerException posts null instead of a Warmup.
     */
    public LiveData<Warmup> saveRepertoire(Account account, Repertoire repertoire, boolean perspective) {
        MutableLiveData<Warmup> result = new MutableLiveData<>();
        // Save this new repertoire
        BackgroundExecutor.execute(() -> {
            try {
                // Set the correct color
                for (Opening opening : repertoire.openings) {
                    opening.perspective = perspective;
                }

                OpeningDao.importRepertoire(account, repertoire);
                result.postValue(new Warmup());
            } catch (NullPointerException e) {
                result.postValue(null);
            }
        });
        return result;
    }

    /**
     * Posts null when no export file exists. Otherwise it posts a chooser that wraps an
     * ACTION_SEND intent, using the JSON MIME type for JSON and the PGN type for any other format.
     */
    public LiveData<Intent> exportOpenings(Set<OpeningRecord> openings, RepertoireIO.RepertoireFormat format) {
        MutableLiveData<Intent> result = new MutableLiveData<>();
        BackgroundExecutor.execute(
                () -> {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    File file = RepertoireIO.exportRepertoire(openings, format);

                    Intent shareIntent = null;
                    if (file != null && file.exists()) {
                        sendIntent.setType(format == RepertoireIO.RepertoireFormat.JSON ? "application/json" : "application/x-chess-pgn");
                        // FileProvider.getUriForFile needs the authority package name +
                        // ".fileprovider" to match a provider the app declares; if it doesn't, the
                        // call throws.
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.appContext, App.appContext.getPackageName() + ".fileprovider", file));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Here are some openings exported from Chess Reps!");
                        shareIntent = Intent.createChooser(sendIntent, "Share Openings");
                    }
                    result.postValue(shareIntent);
                }
        );
        return result;
    }

    @Override
    public void refresh() {
        reloadOpenings();
    }

    public void setSelectionMode(OpeningAdapter.SelectionMode selection) {
        selectionMode.setValue(selection);
    }

    /**
     * Returns no result. Each id is deleted one by one on the executor, so nothing here waits for
     * the deletions to finish.
     */
    public void deleteOpenings(Set<OpeningRecord> openingRecords) {
        BackgroundExecutor.execute(
                () -> {
                    for (OpeningRecord openingRecord : openingRecords) {
                        OpeningDao.deleteOpening(openingRecord.id, true, true);
                    }
                }
        );
    }

    /**
     * Unlike deleteAccount, this skips the existence check and always emits a Warmup.
     */
    public LiveData<Warmup> removeAccount(Account account) {
        MutableLiveData<Warmup> result = new MutableLiveData<>();
        BackgroundExecutor.execute(
                () -> {
                    OpeningDao.deleteAccount(account);
                    result.postValue(new Warmup());
                });
        return result;
    }

    public void selectOpenings(Set<OpeningRecord> selection) {
        selectedOpenings.setValue(selection);
    }

    public Intent getSignInIntent(Account account) {
        return AccountManager.getInstance().getSignInIntent(account);
    }

    @Override
    public void onCleared() {
        OpeningDao.removeListener(this);
    }

    public LiveData<List<Account>> getAccounts() {
        return AccountManager.getInstance().getAccounts();
    }

    public void updateAccountAuth(Account account) {
        OpeningDao.updateAccountAuth(account);
    }

    public LiveData<List<OpeningRecord>> getWhiteOpenings() {
        return whiteOpenings;
    }

    /**
     * The account is selected on the calling thread, and both lists are reloaded afterwards on
     * the background executor.
     */
    public void selectAccount(Account account) {
        AccountManager.getInstance().selectAccount(account, false);
        BackgroundExecutor.execute(this::reloadOpenings);
    }

    /**
     * Returns right away. The value arrives later from the refreshToken callback, and postValue
     * makes it valid from whichever thread calls back.
     */
    public LiveData<Outcome> validateAccount(Account account) {
        MutableLiveData<Outcome> result = new MutableLiveData<>();
        GoogleSignInHelper.getInstance().refreshToken(account, new GoogleSignInHelper.SignInCallback() {
            @Override
            public void onFailure() {
                result.postValue(Outcome.FAILURE);
            }

            @Override
            public void onSuccess() {
                result.postValue(Outcome.SUCCESS);
            }
        });
        return result;
    }

    public MutableLiveData<OpeningAdapter.SelectionMode> getSelectionMode() {
        return selectionMode;
    }

    public LiveData<Account> getSelectedAccount() {
        return AccountManager.getInstance().getSelectedAccount();
    }

    public MutableLiveData<Set<OpeningRecord>> getSelectedOpenings() {
        return selectedOpenings;
    }

    /**
     * Treats a list that has not been set as size 0. For example, 3 white openings and an unset
     * black list give 3. A postValue that has not yet been delivered is not counted.
     */
    public int getOpeningCount() {
        int total = 0;
        total += whiteOpenings.getValue() == null ? 0 : whiteOpenings.getValue().size();
        total += blackOpenings.getValue() == null ? 0 : blackOpenings.getValue().size();
        return total;
    }

    public LiveData<List<OpeningRecord>> getBlackOpenings() {
        return blackOpenings;
    }


}
