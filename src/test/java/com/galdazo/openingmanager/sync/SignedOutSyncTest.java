/*
 * Runs the sync against TestHost's backend for one Google account made from a sign-in result. The
 * account is created, selected and synced once before a local opening is added, so that opening is
 * the only pending change. expireToken overwrites the stored token and reloads the accounts.
 * pullToRefresh calls SwipeRefreshLayout's private listener by reflection, the same call a swipe
 * makes. auth reads the Auth column, giving '-' for null. The test then checks that an upload goes
 * through after the refused token, that the stored token is restored, and that a sign-in result
 * writes to the same account.
 */
package com.galdazo.openingmanager.sync;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.lifecycle.LiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.GoogleSignInHelper;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A token the backend refuses: the sync refreshes it silently and retries; a new sign-in lands on that account. */
@RunWith(RobolectricTestRunner.class)
public class SignedOutSyncTest {

    /**
     * Passed to onActivityResult as the sign-in screen's request code.
     */
    private static final int REQUEST_SIGN_IN = 38;

    /**
     * Only polls the current value and registers no observer, so it returns once the LiveData has
     * been set.
     */
    private static <T> T await(LiveData<T> data) {
        TestHost.await(() -> data.getValue() != null);
        return data.getValue();
    }

    private static void pullToRefresh(HomeActivity home) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    /** The stored token expires; the app reloads its accounts as it does on any change. */
    private static void expireToken() {
        Account account = AccountManager.getInstance().getCurrentAccount();
        account.googleAuthToken = "expired";
        OpeningDao.updateAccountAuth(account);
        OpeningDao.notifyListeners();
        // Waits until the reloaded account 1 carries "expired", so the next sync starts with the
        // refused token.
        TestHost.await(() -> "expired".equals(AccountManager.getInstance().getAccountById(1).googleAuthToken));
    }

    private static String auth(long accountId) {
        return DatabaseUtils.stringForQuery(App.database, "select ifnull(Auth, '-') from Account where _id = " + accountId, null);
    }

    @Test
    public void aRefusedTokenIsRefreshedAndTheSyncRetried() throws Exception {
        TestHost.startBackend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Account account = GoogleSignInHelper.getInstance().parseSignInResult(
                GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", "ann@example.com")));
        String freshToken = account.googleAuthToken;
        // Waits for the account to be created before it is looked up by id.
        await(AccountManager.getInstance().createAccount(account));
        TestHost.await(() -> AccountManager.getInstance().getAccountById(1) != null);
        Account ann = AccountManager.getInstance().getAccountById(1);
        home.onAccountSelected(ann);
        // The initial sync is finished before the opening is added, so the next sync has exactly
        // this opening to upload.
        await(OpeningSyncManager.getInstance().sync(ann));

        long opening = OpeningDao.insertOpening(ann, App.database, "Local", true);
        OpeningDao.insertInitialPosition(App.database, opening,
                OpeningDao.addPosition(opening, null, ChessBoard.encode(new ChessBoard())), true);
        expireToken();
        pullToRefresh(home);
        // A server id appears only after the upload goes through, which needs the refused token to
        // be replaced first.
        TestHost.await(() -> OpeningDao.loadServerId(opening) != null);
        // The token stored after the refresh equals the one the sign-in result gave.
        assertEquals(freshToken, auth(1));

        pullToRefresh(home);
        // A second pull with the refreshed token ends in the success message.
        TestHost.await(() -> TestHost.shows(home.getWindow().getDecorView(), "Sync successful."));

        // Signing in again (the sign-in screen's result) stores the new token on that account
        expireToken();
        // The same email as before, so the result is matched to account 1 and not added as a new
        // account.
        home.onActivityResult(REQUEST_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        assertEquals(freshToken, auth(1));
        // The row with id 0 still has no token, so the sign-in wrote only to account 1.
        assertEquals("-", auth(0));
        assertEquals(1, AccountManager.getInstance().getCurrentAccount().id);
    }
}
