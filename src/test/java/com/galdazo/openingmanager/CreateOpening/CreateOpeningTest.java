/*
 * Tests the opening editor by tapping moves onto its board view and reading back the Move and
 * Position tables and the candidate list. Before each test, one White opening named Mine, with a
 * stored start position, is opened, and the explorer client is pointed at a local address. play
 * taps the two squares of a UCI move, storedMoves lists the stored moves with the positions they
 * reach, and candidates reads the moves offered for the current position. onLastButtonClicked
 * steps back one move and onNextButtonClicked steps forward, as the traces show.
 */
package com.galdazo.openingmanager.CreateOpening;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.explorer.ExplorerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The fixed screen qualifiers give the board a size, and play computes its tap coordinates from
 * that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CreateOpeningTest {
    private CreateOpeningActivity editor;
    private View board;

    @Before
    public void openEditor() {
        ExplorerClient.baseUrl = "http://127.0.0.1:9/";
        long id = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "Mine", true);
        OpeningDao.insertInitialPosition(App.database, id, OpeningDao.addPosition(id, null, ChessBoard.encode(new ChessBoard())), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOpeningActivity.class).putExtra("Opening", id);
        editor = Robolectric.buildActivity(CreateOpeningActivity.class, intent).setup().get();
        // The editor is used only after its title shows the opening's name.
        TestHost.await(() -> "Mine".contentEquals(editor.getTitle()));
        board = editor.findViewById(R.id.chess_board_view);
    }

    /**
     * Takes a four-character UCI move and taps the from square and then the to square, each as a
     * down and an up at the square's centre. x = (file + 0.5) × width / 8 and y = ('8' − rank +
     * 0.5) × height / 8, so rank 8 is at the top and e2 lands at 4.5/8 of the width and 6.5/8 of
     * the height. Promotion letters are not read.
     */
    private void play(String move) {
        for (int i = 0; i < 4; i += 2) {
            float x = (move.charAt(i) - 'a' + 0.5f) * board.getWidth() / 8, y = ('8' - move.charAt(i + 1) + 0.5f) * board.getHeight() / 8;
            long t = SystemClock.uptimeMillis();
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        TestHost.await(() -> true);
    }

    /** "SAN:FEN of the position it leads to" of every stored move, by source position and priority. */
    private static List<String> storedMoves() {
        List<String> moves = new ArrayList<>();
        // Moves are sorted by source position, then by priority, and each is shown with only the
        // placement field of the FEN it leads to.
        try (Cursor c = App.database.rawQuery("SELECT Notation, FEN FROM Move, Position WHERE ToPos = Position._id ORDER BY FromPos, Priority", null)) {
            while (c.moveToNext()) moves.add(c.getString(0) + ":" + ChessBoard.toFen(c.getString(1)).split(" ")[0]);
        }
        return moves;
    }

    private List<String> candidates() {
        RecyclerView list = editor.findViewById(R.id.candidates_list);
        // The main looper runs for 100 ms first, so the list reflects the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.move_notation)).getText().toString());
        }
        return shown;
    }

    @Test
    public void movesPlayedAreStoredAsPositionsAndCandidates() {
        // The trace plays 1.e4 e5, goes back to the start, plays e4 again, goes forward into the
        // stored e5, and plays Nf3. It then goes back three times to the start, plays d4 and goes
        // back. Replaying e4 adds no second row, so four moves are stored: e4 and d4 from the
        // start in the order played, then e5 and Nf3 below them.
        play("e2e4");
        play("e7e5");
        editor.onLastButtonClicked(null);
        editor.onLastButtonClicked(null);
        play("e2e4");
        editor.onNextButtonClicked(null);
        play("g1f3");
        editor.onLastButtonClicked(null);
        editor.onLastButtonClicked(null);
        editor.onLastButtonClicked(null);
        play("d2d4");
        editor.onLastButtonClicked(null);
        assertEquals(List.of("e4:rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", "d4:rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR",
                "e5:rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", "Nf3:rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R"), storedMoves());
        // At the start, the candidates are e4 then d4.
        assertEquals(List.of("e4", "d4"), candidates());

        ImageButton adding = editor.findViewById(R.id.enable_or_disable_adding_moves);
        // With adding switched off, the button shows the disabled drawable, and c4 is played
        // without being stored.
        adding.performClick();
        assertEquals(R.drawable.adding_moves_disabled, shadowOf(adding.getDrawable()).getCreatedFromResId());
        play("c2c4");
        assertEquals(4, storedMoves().size());
    }

    @Test
    public void dragAndSwipeDeleteKeepTheOtherCandidatesInOrder() {
        // Four moves from the start, each followed by a step back, give the candidates e4, d4, c4
        // and Nf3 at indices 0 to 3.
        for (String move : new String[] {"e2e4", "d2d4", "c2c4", "g1f3"}) {
            play(move);
            editor.onLastButtonClicked(null);
        }
        CandidateAdapter adapter = (CandidateAdapter) ((RecyclerView) editor.findViewById(R.id.candidates_list)).getAdapter();
        // The drag from 3 to 2 puts Nf3 before c4. Removing index 0 asks for confirmation, and the
        // dialog's negative button carries out the removal of e4.
        adapter.onSwap(3, 2);
        adapter.onMove(3, 2);
        adapter.onRemove(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.await(() -> true);
        // The three remaining moves keep their order both in the list and in the stored
        // priorities.
        assertEquals(List.of("d4", "Nf3", "c4"), candidates());
        List<String> stored = storedMoves();
        assertEquals(3, stored.size());
        for (int i = 0; i < 3; i++) assertEquals(candidates().get(i), stored.get(i).split(":")[0]);
    }

    @Test
    public void theCommentTypedForAPositionSurvivesLeavingIt() {
        EditText comment = editor.findViewById(R.id.positionComment);
        // The comment belongs to the start position: it clears after e4 and comes back after
        // stepping back.
        comment.setText("King's pawn or queen's pawn?");
        play("e2e4");
        assertEquals("", comment.getText().toString());
        editor.onLastButtonClicked(null);
        assertEquals("King's pawn or queen's pawn?", comment.getText().toString());
    }

    @Test
    public void reachingAPositionOfAnotherOpeningOffersToLinkIt() {
        // A second opening is stored whose root is the position after 1.d4. File and rank indices
        // start at 0, so (3, 1) to (3, 3) is d2 to d4.
        long other = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "Queen's pawn", true);
        ChessBoard afterD4 = new ChessBoard();
        afterD4.applyMove(new ChessCoordinate(3, 1), new ChessCoordinate(3, 3), 'x');
        long otherRoot = OpeningDao.addPosition(other, null, ChessBoard.encode(afterD4));
        OpeningDao.insertInitialPosition(App.database, other, otherRoot, true);
        // Playing d4 reaches that stored position, and a snackbar offers to link it. Its action
        // and the dialog's positive button accept the link.
        play("d2d4");
        TestHost.await(() -> editor.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        editor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> true);
        // The stored move then leads to the other opening's root instead of a new position, and
        // the editor's title becomes the other opening's name.
        try (Cursor c = App.database.rawQuery("SELECT ToPos FROM Move", null)) {
            c.moveToFirst();
            assertEquals(otherRoot, c.getLong(0));
        }
        assertEquals("Queen's pawn", editor.getTitle().toString());
    }
}
