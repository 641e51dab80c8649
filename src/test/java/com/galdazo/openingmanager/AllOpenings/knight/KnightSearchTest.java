/*
 * Tests the knight tab of HomeActivity, which compares a stored White opening with explorer
 * answers and lists the opponent moves the repertoire lacks, each with its game count.
 * storeOpening writes a line straight into the database, openKnightTab opens the third page and
 * starts a new search, and search presses go and waits for the finished message. The explorer
 * server is started once and shared, so request counts include every earlier request made in the
 * class. The second test counts down the free searches until the purchase button replaces the
 * search layout.
 */
package com.galdazo.openingmanager.AllOpenings.knight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;
import com.shawnlin.numberpicker.NumberPicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ExplorerServer;

@RunWith(RobolectricTestRunner.class)
public class KnightSearchTest {
    /** One server for the class: ExplorerClient keeps the first URL it was built with. */
    private static ExplorerServer explorer;

    /** Stores a White opening with the given line (UCI, SAN pairs) from the start; returns its id. */
    private static long storeOpening(String name, String... line) {
        // The opening is White and belongs to the current account. The start position is stored
        // and marked as its initial position before any move is added.
        long openingId = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, name, true);
        ChessBoard board = new ChessBoard();
        long from = OpeningDao.addPosition(openingId, null, ChessBoard.encode(board));
        OpeningDao.insertInitialPosition(App.database, openingId, from, true);
        // The line holds pairs, so i steps by 2: line[i] is the UCI move applied to the board, and
        // line[i + 1] is the SAN stored as the move's notation. Each move links the previous
        // position to the one it leads to, which becomes the next source. An odd count leaves
        // line[i + 1] out of range.
        for (int i = 0; i < line.length; i += 2) {
            ChessMove move = ChessMove.fromAlgebraic(line[i]);
            board.applyMove(move);
            long to = OpeningDao.addPosition(openingId, null, ChessBoard.encode(board));
            OpeningDao.insertMove(openingId, move, from, to, 0, line[i + 1]);
            from = to;
        }
        return openingId;
    }

    /** Home, knight tab; the process lifecycle is the host's part (it connects billing). */
    private static View openKnightTab(HomeActivity[] home) {
        // The server is started on first use and kept for later tests.
        if (explorer == null) explorer = TestHost.startExplorer();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The home activity is returned through the one-element array, because the method's result
        // is the tab view.
        home[0] = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home[0].findViewById(R.id.view_pager)).setCurrentItem(2);
        // The third page's views appear only after the pager has built them, so the lookup waits.
        // The parent of knightLayout is taken as the tab root because the purchase button and the
        // messages are found under it too.
        TestHost.await(() -> home[0].findViewById(R.id.knightLayout) != null);
        View tab = (View) home[0].findViewById(R.id.knightLayout).getParent();
        // The new-search button is pressed only once it is visible.
        TestHost.await(() -> tab.findViewById(R.id.newSearchButton).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.newSearchButton).performClick();
        return tab;
    }

    private static String message(View tab) {
        return ((TextView) tab.findViewById(R.id.knightMessage)).getText().toString();
    }

    /**
     * Each laid-out row becomes "moves, games", for example "e4 c6, 2 games".
     */
    private static List<String> gaps(View tab) {
        RecyclerView list = tab.findViewById(R.id.whiteGapsRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.gapMoves)).getText() + ", "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.gapGames)).getText());
        }
        return rows;
    }

    /**
     * Returns once the message starts with "Search finished."; callers still wait on the gap rows
     * afterwards.
     */
    private static void search(View tab) {
        tab.findViewById(R.id.goButton).performClick();
        TestHost.await(() -> message(tab).startsWith("Search finished."));
    }

    @Test
    public void searchFindsTheMissingMovesOnceAndTheGapOpensInTheEditor() {
        // The repertoire holds 1.e4 e5 2.Nf3.
        long openingId = storeOpening("Open Game", "e2e4", "e4", "e7e5", "e5", "g1f3", "Nf3");
        HomeActivity[] home = new HomeActivity[1];
        View tab = openKnightTab(home);
        ((NumberPicker) tab.findViewById(R.id.minGamesPicker)).setValue(2);

        // With a minimum of 2 games, three gaps are listed: c6 after 1.e4, and Nc6 and d6 after
        // 2.Nf3.
        search(tab);
        List<String> expected = List.of("e4 c6, 2 games", "e4 e5 Nf3 Nc6, 3 games", "e4 e5 Nf3 d6, 2 games");
        TestHost.await(() -> gaps(tab).size() == 3);
        assertEquals(expected, gaps(tab));
        // Black is to move after 1.e4 and after 2.Nf3: two positions asked.
        assertEquals(2, explorer.requestCount());

        // Cancel, go again: the answers come from the disk cache.
        tab.findViewById(R.id.cancelButton).performClick();
        search(tab);
        TestHost.await(() -> gaps(tab).size() == 3);
        assertEquals(expected, gaps(tab));
        // The count is still 2, so the repeated search sent no request.
        assertEquals(2, explorer.requestCount());

        // A tap on a gap opens the editor on the opening, which replays the moves and stores the gap.
        ((RecyclerView) tab.findViewById(R.id.whiteGapsRecyclerView)).getChildAt(0).performClick();
        Intent edit = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(CreateOpeningActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the opening id and the gap as UCI moves, e2e4 then c7c6.
        assertEquals(openingId, edit.getLongExtra("Opening", -1));
        assertArrayEquals(new ChessMove[]{ChessMove.fromAlgebraic("e2e4"), ChessMove.fromAlgebraic("c7c6")},
                edit.getParcelableArrayExtra("Moves"));
        Robolectric.buildActivity(CreateOpeningActivity.class, edit).setup();
        // Three rounds of one second on the main looper, each followed by an await, run before the
        // stored c6 move is checked.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestHost.await(() -> true);
        }
        // Exactly one stored move with notation c6 must exist, so the gap is stored once.
        TestHost.await(() -> {
            try (Cursor c = App.database.rawQuery("SELECT COUNT(*) FROM Move WHERE Notation = 'c6'", null)) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        });
    }

    @Test
    public void theFourthSearchWithoutAPurchaseIsRefused() {
        storeOpening("Just e4", "e2e4", "e4");
        View tab = openKnightTab(new HomeActivity[1]);
        ((NumberPicker) tab.findViewById(R.id.maxMovesPicker)).setValue(1);
        // A maximum of one move limits each search to the first position. The counter starts at 3.
        TextView left = tab.findViewById(R.id.freeSearchesLeftTxt);
        assertEquals("3 free searches left", left.getText().toString());
        // i runs 2, 1, 0, and each finished search lowers the counter by one. Cancel is pressed
        // before the next search.
        for (int i = 2; i >= 0; i--) {
            search(tab);
            assertEquals(i + " free searches left", left.getText().toString());
            tab.findViewById(R.id.cancelButton).performClick();
            TestHost.await(() -> true);
        }
        // With no searches left, the purchase button shows, and a fourth go hides the search
        // layout instead of searching.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.googlePlayBtn).getVisibility());

        tab.findViewById(R.id.goButton).performClick();
        TestHost.await(() -> true);
        assertEquals(View.GONE, tab.findViewById(R.id.knightLayout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.googlePlayBtn).getVisibility());
    }
}
