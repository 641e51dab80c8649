/*
 * Checks that a breadth-first training queue for one opening serves only that opening's positions,
 * unless transpositions are included, in which case the position it hands on to another opening is
 * served too. The test builds a three-move chain split across two openings, drains the queue both
 * ways and compares the counts.
 */
package com.galdazo.openingmanager.Training;

import static org.junit.Assert.assertEquals;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.Training.sequence.BreadthOpeningQueue;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranspositionQueueTest {

    /**
     * Counts the positions the queue yields for a single opening. Nothing else in the loop changes
     * the queue, so it ends only because each getCurrentPosition call moves the queue on.
     */
    private static int served(long openingId, boolean includeTranspositions) {
        BreadthOpeningQueue queue = new BreadthOpeningQueue();
        queue.initialize(new long[]{openingId}, false, includeTranspositions);
        int count = 0;
        for (; queue.hasPositions(); count++) queue.getCurrentPosition();
        return count;
    }

    /** "King's Pawn" 1.e4, whose 1...e5 leads into "Open Game" at its position with 2.Nf3 to train. */
    @Test
    public void withoutTranspositionsOnlyTheChosenOpeningsPositionsAreServed() {
        long[] opening = {OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "King's Pawn", true),
                OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "Open Game", true)};
        ChessBoard board = new ChessBoard();
        long from = OpeningDao.addPosition(opening[0], null, ChessBoard.encode(board));
        OpeningDao.insertInitialPosition(App.database, opening[0], from, false);
        String[] moves = {"e2e4", "e7e5", "g1f3"};
        for (int i = 0; i < moves.length; i++) {
            ChessMove m = ChessMove.fromAlgebraic(moves[i]);
            board.applyMove(m);
            // Only the position after 1.e4 belongs to the first opening; the positions after
            // 1...e5 and 2.Nf3 are stored under the second.
            long to = OpeningDao.addPosition(opening[i == 0 ? 0 : 1], null, ChessBoard.encode(board));
            // The moves e4 and e5 belong to the first opening and Nf3 to the second, so e5 leads
            // out of "King's Pawn" into a position owned by "Open Game".
            OpeningDao.insertMove(opening[i < 2 ? 0 : 1], m, from, to, 0, moves[i]);
            from = to;
        }
        assertEquals(1, served(opening[0], false));
        // The second position comes from following e5 into the other opening's position, where Nf3
        // is trained.
        assertEquals(2, served(opening[0], true));
    }
}
