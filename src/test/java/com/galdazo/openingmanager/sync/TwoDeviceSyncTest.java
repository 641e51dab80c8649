/*
 * Simulates two devices of one account by swapping App.database between two SQLite data sets under
 * the running HomeActivity, with the TestHost backend in between. Device A uploads two linked
 * openings. Device B starts from an empty schema, signs in with the same email, syncs and receives
 * them. A rename on B then reaches A, and when both devices rename, the copy that reached the
 * server first replaces A's. pullToRefresh also waits for the sync's LiveData, so each step has
 * finished before the next swap, and useDevice reloads the accounts after every swap.
 */
package com.galdazo.openingmanager.sync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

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
import com.galdazo.openingmanager.database.RepertoireDatabase;
import com.galdazo.openingmanager.editor.ChessMove;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Two app data sets (two devices) of one account, swapped under the running app, meet through the backend. */
@RunWith(RobolectricTestRunner.class)
public class TwoDeviceSyncTest {

    private static <T> T await(LiveData<T> data) {
        TestHost.await(() -> data.getValue() != null);
        return data.getValue();
    }

    /**
     * Asserts that the creation succeeded and returns account 1, read back as the one just
     * created.
     */
    private static Account addAccount(String email) {
        Account account = GoogleSignInHelper.getInstance().parseSignInResult(
                GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", email)));
        assertEquals(true, await(AccountManager.getInstance().createAccount(account)).succeeded);
        TestHost.await(() -> AccountManager.getInstance().getAccountById(1) != null);
        return AccountManager.getInstance().getAccountById(1);
    }

    /** Pull-to-refresh, then waits for the sync thread (it runs its jobs in order) to finish. */
    private static void pullToRefresh(HomeActivity home) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        await(OpeningSyncManager.getInstance().sync(AccountManager.getInstance().getCurrentAccount()));
    }

    /**
     * AccountManager keeps the accounts loaded from the previous data set, so they are reloaded
     * after each swap.
     */
    private static void useDevice(SQLiteDatabase database) {
        App.database = database;
        AccountManager.getInstance().reloadAccounts();
    }

    /**
     * With no moves, this is the encoded start position; each UCI move is applied in turn.
     */
    private static String position(String... moves) {
        ChessBoard board = new ChessBoard();
        for (String move : moves) board.applyMove(ChessMove.fromAlgebraic(move));
        return ChessBoard.encode(board);
    }

    private static String query(String sql) {
        return DatabaseUtils.stringForQuery(App.database, sql, null);
    }

    /** The root's moves of the opening with this name, in priority order, as "san:priority". */
    private static String rootMoves(String name) {
        StringBuilder moves = new StringBuilder();
        try (Cursor cursor = App.database.rawQuery("select Notation, Priority from Move, InitialPosition, Opening"
                + " where FromPos = InitialPosition.Position and InitialPosition.Opening = Opening._id"
                + " and Name = ? order by Priority", new String[]{name})) {
            while (cursor.moveToNext()) moves.append(cursor.getString(0)).append(':').append(cursor.getInt(1)).append(' ');
        }
        return moves.toString().trim();
    }

    @Test
    public void openingsReachAFreshDeviceAndChangesFlowBothWays() throws Exception {
        TestHost.startBackend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SQLiteDatabase deviceA = App.database;
        Account ann = addAccount("ann@example.com");
        home.onAccountSelected(ann);
        await(OpeningSyncManager.getInstance().sync(ann)); // the sync the pick started is over

        // "Queen": 1.d4 in its own tree, then 1.e4 leading into the opening "King"
        long queen = OpeningDao.insertOpening(ann, App.database, "Queen", true);
        long queenRoot = OpeningDao.addPosition(queen, null, position());
        OpeningDao.insertInitialPosition(App.database, queen, queenRoot, false);
        long d4 = OpeningDao.addPosition(queen, "queen's pawn", position("d2d4"));
        OpeningDao.insertMove(queen, ChessMove.fromAlgebraic("d2d4"), queenRoot, d4, 0, "d4");
        long king = OpeningDao.insertOpening(ann, App.database, "King", true);
        long kingRoot = OpeningDao.addPosition(king, null, position("e2e4"));
        OpeningDao.insertInitialPosition(App.database, king, kingRoot, true);
        // 1.e4 leaves Queen's root at priority 1 and ends on King's root, so the sync has to carry
        // a move between openings.
        OpeningDao.insertMove(queen, ChessMove.fromAlgebraic("e2e4"), queenRoot, kingRoot, 1, "e4");
        pullToRefresh(home);
        // Every opening has a server id and SyncState 0 once the upload is over.
        assertEquals("0", query("select count(*) from Opening where ServerId is null or SyncState != 0"));

        File fileB = new File(App.appContext.getCacheDir(), "deviceB.db");
        SQLiteDatabase deviceB = SQLiteDatabase.openOrCreateDatabase(fileB, null);
        // The fresh file gets the app's schema through the database helper's onCreate, with no
        // data, like a new install.
        new RepertoireDatabase(App.appContext).onCreate(deviceB);
        useDevice(deviceB);
        // The same server id shows that the backend matched the second sign-in to the account
        // already created.
        assertEquals(ann.serverId, addAccount("ann@example.com").serverId);
        home.onAccountSelected(AccountManager.getInstance().getAccountById(1));
        pullToRefresh(home);
        // Both root moves arrived with their priorities, including the link to King.
        assertEquals("d4:0 e4:1", rootMoves("Queen"));
        assertEquals("queen's pawn", query("select Comment from Position where FEN = '" + position("d2d4") + "'"));
        // The position after 1.e4 belongs to the downloaded King opening, so the cross-opening
        // move points to the right tree.
        assertEquals("King", query("select Name from Opening, Position where Opening._id = Position.Opening"
                + " and FEN = '" + position("e2e4") + "'"));

        // Renamed on B, then synced; A pulls the new name after the swap.
        OpeningDao.renameOpening(Long.parseLong(query("select _id from Opening where Name = 'Queen'")), "Queen's Gambit");
        pullToRefresh(home);
        useDevice(deviceA);
        pullToRefresh(home);
        assertEquals("d4:0 e4:1", rootMoves("Queen's Gambit"));

        // A changes its copy while B's newer change reaches the server first: the server's copy wins on A
        OpeningDao.renameOpening(Long.parseLong(query("select _id from Opening where Name = 'Queen''s Gambit'")), "Stale");
        useDevice(deviceB);
        OpeningDao.renameOpening(Long.parseLong(query("select _id from Opening where Name = 'Queen''s Gambit'")), "Newer");
        pullToRefresh(home);
        useDevice(deviceA);
        pullToRefresh(home);
        // A's "Stale" name is gone: the server's copy replaced it, and the root moves stayed
        // intact under "Newer".
        assertEquals("0", query("select count(*) from Opening where Name = 'Stale'"));
        assertEquals("d4:0 e4:1", rootMoves("Newer"));
        deviceB.close();
    }
}
