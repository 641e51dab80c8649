/*
 * Keeps the device's accounts and the selected account as LiveData, loaded from OpeningDao. It is
 * a lazily built singleton that registers itself with OpeningDao as a Refreshable listener. The
 * selected account's id is stored in shared preferences, and each reload matches that id against
 * the fresh list to republish the selection. createAccount runs on BackgroundExecutor: it rejects
 * an email already in the loaded list, creates GOOGLE accounts on the server and falls back to
 * looking them up on a conflict, saves successes through OpeningDao, and posts an AccountResult.
 */
package com.galdazo.openingmanager.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.account.AccountManager.AccountResult.AccountResultStatus;
import com.galdazo.openingmanager.client.request.CreateGoogleAccountRequest;
import com.galdazo.openingmanager.client.response.CreateAccountResponse;
import com.galdazo.openingmanager.client.response.GetAccountResponse;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.database.Refreshable;
import com.galdazo.openingmanager.network.ApiClient;
import com.galdazo.openingmanager.util.BackgroundExecutor;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import static com.galdazo.openingmanager.account.AccountManager.AccountResult.AccountResultStatus.ACCOUNT_ALREADY_EXISTS;
import static com.galdazo.openingmanager.account.AccountManager.AccountResult.AccountResultStatus.NO_INTERNET;

public class AccountManager implements Refreshable {

    private static AccountManager instance;
    /**
     * Stores only the selected account id, under selected_account, so the choice outlives a
     * reload.
     */
    private SharedPreferences preferences;

    /**
     * Both stay empty until the first refresh or reloadAccounts; readers of accounts see the
     * published list, which lags behind postValue calls.
     */
    private MutableLiveData<Account> selectedAccount;
    private MutableLiveData<List<Account>> accounts;

    /**
     * Reads App.appContext, so the app context must be set before the first getInstance call.
     */
    private AccountManager() {
        preferences = App.appContext.getSharedPreferences("account_prefs", Context.MODE_PRIVATE);

        selectedAccount = new MutableLiveData<>();
        accounts = new MutableLiveData<>();

        OpeningDao.addListener(this);
    }

    /**
     * Returns the stored id only if some account in the list has it, else 0, which is also the
     * default when nothing is stored. Example: stored 7 with list ids 3 and 7 gives 7; with only
     * id 3, or an empty list, it gives 0.
     */
    private long findSelectedId(List<Account> accounts) {
        long oldSelectedId = preferences.getLong("selected_account", 0L);

        long newSelectedId = 0L;
        for (Account account : accounts) {
            if (account.id == oldSelectedId) {
                newSelectedId = account.id;
                break;
            }
        }

        return newSelectedId;
    }

    /**
     * Mutates the given account. On HTTP 200 it copies the response _id into serverId and
     * succeeds. A 409 yields ACCOUNT_ALREADY_EXISTS, which createAccount answers with a lookup,
     * and any other code falls through to GENERIC.
     */
    private AccountResult createAccountOnServer(Account account) {
        CreateGoogleAccountRequest createAccountRequest = new CreateGoogleAccountRequest();
        createAccountRequest.googleAuthToken = account.googleAuthToken;

        Call<CreateAccountResponse> serverAccountCall = ApiClient.getDefaultApi().createAccount(createAccountRequest);
        try {
            Response<CreateAccountResponse> response = serverAccountCall.execute();

            if (response.code() == HttpURLConnection.HTTP_OK) {
                CreateAccountResponse responseBody = response.body();
                account.serverId = responseBody._id;
                return new AccountResult(true, null, account);
            } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {

                return new AccountResult(false, ACCOUNT_ALREADY_EXISTS, account);
            }
        } catch (NullPointerException|IOException e) {
            return resultForError(account, e);
        }

        return new AccountResult(false, AccountResultStatus.GENERIC, account);
    }

    /**
     * Only IOException and its subclasses count as NO_INTERNET; every other exception becomes
     * GENERIC.
     */
    private AccountResult resultForError(Account account, Exception e) {
        if (e instanceof IOException) {
            return new AccountResult(false, NO_INTERNET, account);
        } else {
            return new AccountResult(false, AccountResultStatus.GENERIC, account);
        }
    }

    /**
     * Compares against the list currently published in accounts using case-sensitive equals;
     * before the first load it answers false.
     */
    private boolean hasAccountWithEmail(String email) {
        if (accounts != null && accounts.getValue() != null) {
            for (Account displayedAccount : accounts.getValue()) {
                if (displayedAccount.email.equals(email)) {
                    return true;
                }
            }
        }

        return false;
    }

    private AccountResult createOfflineAccount(Account account) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks the account up by its token. Any response for which isSuccessful() is false falls through to
     * GENERIC.
     */
    private AccountResult fetchAccountOnServer(Account account) {
        Call<GetAccountResponse> accountFetchCall = ApiClient.getDefaultApi().getAccount(account.googleAuthToken);

        try {
            Response<GetAccountResponse> response = accountFetchCall.execute();

            if (response.isSuccessful()) {
                account.serverId = response.body()._id;
                return new AccountResult(true, null, account);
            }
        } catch (NullPointerException|IOException e) {
            return resultForError(account, e);
        }

        return new AccountResult(false, AccountResultStatus.GENERIC, account);
    }

    /**
     * Synchronized so concurrent first calls build one instance and register one listener.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }

        return instance;
    }

    private void persistAccount(Account account) {
        OpeningDao.insertAccount(account);
    }

    /**
     * Returns at once with an empty LiveData; the outcome is posted later from the background
     * thread, so callers must observe it rather than read getValue.
     */
    public LiveData<AccountResult> createAccount(Account account) {
        MutableLiveData<AccountResult> result = new MutableLiveData<>();

        BackgroundExecutor.execute(() -> {
            // A duplicate email is rejected before any network call, and nothing is saved.
            if (hasAccountWithEmail(account.email)) {
                result.postValue(new AccountResult(false, ACCOUNT_ALREADY_EXISTS, account));
                return;
            }

            AccountResult creationResult;
            if (account.type == AccountType.GOOGLE) {
                creationResult = createAccountOnServer(account);

                // The server already knows this Google account, so look it up instead
                if (creationResult.status == ACCOUNT_ALREADY_EXISTS) {
                    creationResult = fetchAccountOnServer(account);
                }
            } else {
                creationResult = createOfflineAccount(account);
            }

            // Only successes are saved, and by then the server helpers have set serverId on this
            // same Account object.
            if (creationResult.succeeded) {
                persistAccount(creationResult.account);
            }

            result.postValue(creationResult);
        });

        return result;
    }

    /**
     * Linear search of the published list; it returns null when the list isn't loaded yet or no
     * account has this id. AuthInterceptor calls this on every request.
     */
    public Account getAccountById(long id) {
        if (accounts.getValue() == null) {
            return null;
        }

        for (Account each : accounts.getValue()) {
            if (each.id == id) {
                return each;
            }
        }

        return null;
    }

    /**
     * Reloads accounts from OpeningDao, then reselects the stored account. This differs from
     * reloadAccounts only in using postValue here where that method uses setValue.
     */
    @Override
    public void refresh() {
        List<Account> accountList = OpeningDao.loadAccounts();
        accounts.postValue(accountList);
        // Selects from the new list (accounts still holds the old one until the post lands), so the
        // selected account is the object AuthInterceptor reads its token from
        long selectedId = findSelectedId(accountList);
        // post is true so selectAccount uses postValue, which LiveData accepts from any thread; if
        // no account matches the stored id, the previous selection stays published.
        for (Account account : accountList) {
            if (account.id == selectedId) selectAccount(account, true);
        }
    }

    /**
     * Saves the id with apply, which writes to disk asynchronously, then publishes the account.
     * With post false it uses setValue, which must run on the main thread.
     */
    public void selectAccount(Account account, boolean post) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("selected_account", account.id);
        preferencesEditor.apply();

        if (post) {
            selectedAccount.postValue(account);
        } else {
            selectedAccount.setValue(account);
        }
    }

    public LiveData<List<Account>> getAccounts() {
        return accounts;
    }

    /**
     * Deletes the account on the server (HomeActivity's "Delete" rests on that). True only when
     * the call completes and isSuccessful() holds. Any IOException counts as false.
     */
    public boolean deleteAccountOnServer(Account account) {
        try {
            return ApiClient.getApiFor(account).deleteAccount().execute().isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only GOOGLE accounts have a sign-in intent, and that intent is preset to this account's
     * email.
     */
    public Intent getSignInIntent(Account account) {
        if (account.type != AccountType.GOOGLE) {
            throw new UnsupportedOperationException();
        }

        return GoogleSignInHelper.getInstance().getSignInIntentFor(account);
    }

    /**
     * Null until a selection has been published.
     */
    public Account getCurrentAccount() {
        return selectedAccount.getValue();
    }

    public LiveData<Account> getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Uses setValue, so it must run on the main thread; because setValue takes effect at once,
     * getAccountById already searches the new list.
     */
    public void reloadAccounts() {
        List<Account> accountList = OpeningDao.loadAccounts();
        accounts.setValue(accountList);
        selectAccount(getAccountById(findSelectedId(accountList)), false);
    }

    /**
     * The renewal finishes asynchronously, and the new token is written into the current Account
     * object later, with no callback.
     */
    public void refreshGoogleToken() {
        if (getCurrentAccount().type == AccountType.GOOGLE) {
            GoogleSignInHelper.getInstance().refreshTokenQuietly(getCurrentAccount());
        }
    }

    /**
     * status is null when succeeded is true; account is the input object, possibly with serverId
     * filled in.
     */
    public static class AccountResult {
        public boolean succeeded;
        public AccountResultStatus status;
        public Account account;

        public AccountResult(boolean succeeded, AccountResultStatus status, Account account) {
            this.succeeded = succeeded;
            this.account = account;
            this.status = status;
        }

        public enum AccountResultStatus {
            GENERIC,
            NO_INTERNET,
            ACCOUNT_ALREADY_EXISTS
        }
    }
}
