/*
 * Drives the opening editor's database pane against a local explorer server started by TestHost,
 * checking that its move list and opening name follow moves played by touch on the board. A Black
 * opening rooted at the position after 1.e4 is stored through OpeningDao, the editor is launched
 * on it and the pane is opened with its button. rows() reads the pane's list as "move count"
 * strings and tap() turns a square name into board coordinates. The server runs for the first
 * lookups and is stopped only before the last move, so that the final lookup fails with the
 * connection message.
 */
package com.galdazo.openingmanager.explorer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExplorerPaneTest {

    /**
     * Builds one "move gameCount" string per adapter row, for example "e5 6", reading both text
     * views of each row's view holder.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolled to each row in turn: the pane shows only a few at a time.
            list.scrollToPosition(i);
            // The always-true wait lets posted work such as the scroll and its layout run, so that
            // the row at position i is bound before its view holder is looked up.
            TestHost.await(() -> true);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.move)).getText() + " " + ((TextView) row.findViewById(R.id.gameCount)).getText());
        }
        return rows;
    }

    private static void tap(View board, String square) {
        // One square is an eighth of the board's width; y uses the same size, so the board is
        // taken to be square.
        float size = board.getWidth() / 8f;
        // The board is turned to Black's side: a8 is bottom right.
        float x = (7 - (square.charAt(0) - 'a') + 0.5f) * size;
        // For "c7", the rank index is 6, so y = 6.5 squares from the top; rank 1 lies at the top
        // of the turned board.
        float y = ((square.charAt(1) - '1') + 0.5f) * size;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap; two taps, on the from square
        // and then the target square, play a move.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.await(() -> true);
    }

    @Test
    public void paneListsTheGamesMovesAfter1e4AndFollowsTheBoard() {
        // Started before the editor opens, so that the pane's first lookup for the root position
        // reaches it.
        replacement.ExplorerServer explorer = TestHost.startExplorer();
        // A Black opening against 1.e4: its root is the position after 1.e4.
        long openingId = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "vs e4", false);
        ChessBoard board = new ChessBoard();
        board.applyMove(ChessMove.fromAlgebraic("e2e4"));
        // The root is stored as the encoded board after 1.e4, with no label.
        long root = OpeningDao.addPosition(openingId, null, ChessBoard.encode(board));
        OpeningDao.insertInitialPosition(App.database, openingId, root, true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOpeningActivity.class).putExtra("Opening", openingId);
        CreateOpeningActivity editor = Robolectric.buildActivity(CreateOpeningActivity.class, intent).setup().get();
        editor.findViewById(R.id.showDbButton).performClick();
        RecyclerView moves = editor.findViewById(R.id.bookMoveRecyclerView);
        TextView name = editor.findViewById(R.id.openingEcoName);
        // The rows arrive asynchronously, so the test waits for the expected count before reading
        // them.
        TestHost.await(() -> moves.getAdapter().getItemCount() == 5);
        assertEquals(List.of("e5 6", "c6 2", "c5 1", "d6 1", "Nf6 1"), rows(moves));
        assertEquals("King's Pawn Game (B00)", name.getText().toString());

        // 1...c6 on the board: the pane follows with the Caro-Kann's moves.
        View boardView = editor.findViewById(R.id.chess_board_view);
        tap(boardView, "c7");
        tap(boardView, "c6");
        // Waiting on the name first, then on the count, makes sure that both parts of the pane
        // have caught up with 1...c6.
        TestHost.await(() -> "Caro-Kann Defense (B10)".equals(name.getText().toString()));
        TestHost.await(() -> moves.getAdapter().getItemCount() == 1);
        assertEquals(List.of("d4 2"), rows(moves));

        // 2.d3 is in no game; then, with the server gone, 2...Nf6 can't be looked up.
        TextView error = editor.findViewById(R.id.dbErrorMessage);
        // 2.d3 is played for White, which leaves the opening's own line, and the server knows no
        // game from that position.
        tap(boardView, "d2");
        tap(boardView, "d3");
        TestHost.await(() -> "Found no games with this position.".equals(error.getText().toString()));
        // With the server stopped, the lookup after 2...Nf6 fails, and the pane shows the
        // connection message instead of rows.
        explorer.stop();
        tap(boardView, "g8");
        tap(boardView, "f6");
        TestHost.await(() -> error.getText().toString().contains("check your internet connection"));
    }
}
