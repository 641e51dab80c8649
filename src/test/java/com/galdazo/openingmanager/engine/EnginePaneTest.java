/*
 * Exercises the engine pane of CreateOpeningActivity with a real engine process.
 * openEditorWithEngineOn stores a one-position White opening, opens it in the editor, shows the
 * pane and turns the engine on. The tests then poll until the depth and line texts match regular
 * expressions, tap squares at computed pixel centres and read private view fields by reflection.
 * Counting the test process's stockfish descendants shows whether an engine runs. The last test
 * places no engine and expects the pane's error text.
 */
package com.galdazo.openingmanager.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The engine pane of the opening editor, with Debian's stockfish placed as the app's engine. */
@RunWith(RobolectricTestRunner.class)
public class EnginePaneTest {
    /**
     * WHITE_FIRST covers all 20 legal first moves for White: a pawn to rank 3 or 4, or a knight to
     * a3, c3, f3 or h3; BLACK_FIRST covers the same moves on ranks 6 and 5.
     */
    private static final String WHITE_FIRST = "([a-h][34]|N[acfh]3)", BLACK_FIRST = "([a-h][65]|N[acfh]6)";

    private ActivityController<CreateOpeningActivity> controller;
    private CreateOpeningActivity editor;

    /** Stores a White opening rooted at fen, opens it in the editor and switches the engine on. */
    private void openEditorWithEngineOn(String fen) {
        // Each call stores a new opening and replaces controller and editor, so a caller that
        // needs the earlier editor must keep it first.
        long id = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "Engine", true);
        long root = OpeningDao.addPosition(id, null, ChessBoard.encode(ChessBoard.fromFen(fen)));
        OpeningDao.insertInitialPosition(App.database, id, root, true);
        Intent intent = new Intent(App.appContext, CreateOpeningActivity.class).putExtra("Opening", id);
        controller = Robolectric.buildActivity(CreateOpeningActivity.class, intent).setup();
        editor = controller.get();
        // The opening loads asynchronously; the title "Engine" shows the editor has it before the
        // pane is used.
        TestHost.await(() -> "Engine".equals(editor.getTitle()));
        editor.findViewById(R.id.showEngineButton).performClick();
        ((Switch) editor.findViewById(R.id.engineOnSwitch)).setChecked(true);
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /** True when the depth is above 5 and line n (1..4) shows a score and moves starting with firstMove. */
    private boolean lineShows(int n, String firstMove) {
        int[] ids = {R.id.line1, R.id.line2, R.id.line3, R.id.line4};
        // Depth must be 6 or more, as one digit 6-9 or two or more digits. A line reads like
        // "(0.35)   1. e4 e5 ..." or "Mate in 2   1. ...", so firstMove must be followed by a
        // space and at least one more move.
        return text(R.id.depthView).matches("Depth: ([6-9]|\\d\\d+)")
                && text(ids[n - 1]).matches("(\\(-?\\d+\\.\\d+\\)|Mate in \\d+)   " + n + "\\. " + firstMove + " .*");
    }

    private boolean allLinesShow(String firstMove) {
        for (int n = 1; n <= 4; n++) if (!lineShows(n, firstMove)) return false;
        return true;
    }

    private void tap(String square) {
        View board = editor.findViewById(R.id.chess_board_view);
        // Maps a square to the centre of its cell with a1 at the bottom left; for e2, x is (4 +
        // 0.5) = 4.5 cells and y is ('8' - '2' + 0.5) = 6.5 cells.
        float size = board.getWidth() / 8f;
        touch(board, (square.charAt(0) - 'a' + 0.5f) * size, ('8' - square.charAt(1) + 0.5f) * size);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private float evaluationBar() {
        return ReflectionHelpers.<Float>getField(editor.findViewById(R.id.evaluationGraph), "evaluation");
    }

    private static long engines() {
        // Finds the engine by its command line among all processes started from the test process;
        // a process with no readable command counts as "".
        return ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").contains("stockfish")).count();
    }

    private static boolean engineRunning() {
        return engines() > 0;
    }

    /** Leaves the screen, so no engine outlives its test. */
    @After
    public void leaveTheEditor() {
        // The check skips editors a test has already paused, because pausing them again would
        // fail.
        if (editor != null && editor.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
    }

    @Test
    public void analysesTheStartFollowsMovesAndTakeBacksAndStopsWhenSwitchedOff() {
        TestHost.placeEngine();
        openEditorWithEngineOn("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        // Right after switching on, the engine process already exists while the spinner waits for
        // its first output.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.spinner).getVisibility());
        assertTrue(engineRunning());

        // The evaluation bar must also be above 0, in White's favour, at the start position.
        TestHost.await(() -> allLinesShow(WHITE_FIRST) && evaluationBar() > 0);
        assertEquals(View.GONE, editor.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.engineView).getVisibility());
        List<?> arrows = ReflectionHelpers.getField(editor.findViewById(R.id.chess_board_view), "engineMoves");
        assertEquals(2, arrows.size());

        tap("e2");
        tap("e4");
        TestHost.await(() -> allLinesShow(BLACK_FIRST));
        // Takes back e4, so the lines must again show White moves.
        editor.onLastButtonClicked(null);
        TestHost.await(() -> allLinesShow(WHITE_FIRST));

        ((Switch) editor.findViewById(R.id.engineOffSwitch)).setChecked(false);
        TestHost.await(() -> !engineRunning() && editor.findViewById(R.id.engineStartLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aKnightPromotionIsAnalysedFromTheNewPositionAndLeavingStopsTheEngine() {
        TestHost.placeEngine();
        openEditorWithEngineOn("8/4P1k1/8/8/8/8/8/4K3 w - - 0 1");
        // Before promoting, the best line must start with promotion to a queen or a rook.
        TestHost.await(() -> lineShows(1, "e8=[QR]"));
        tap("e7");
        tap("e8");
        View board = editor.findViewById(R.id.chess_board_view);
        touch(board, board.getWidth() * 0.9f, board.getHeight() / 2f); // the knight in the chooser
        // The new knight on e8 checks the g7 king, so every line must start with a king move.
        TestHost.await(() -> allLinesShow("K[fgh][678]"));

        // Pausing the editor is enough to end the engine process.
        controller.pause();
        TestHost.await(() -> !engineRunning());
    }

    @Test
    public void aMateAgainstTheSideToMoveShowsForTheMatingSideWithoutTheOldLines() {
        TestHost.placeEngine();
        openEditorWithEngineOn("7k/8/6K1/8/8/8/8/R7 w - - 0 1");
        TestHost.await(() -> allLinesShow("\\S+"));
        tap("a1");
        tap("a2");
        // Black's only move is Kg8, and Ra8 mates.
        TestHost.await(() -> lineShows(1, "Kg8 Ra8#") && text(R.id.line1).startsWith("Mate in 1") && evaluationBar() == 14);
        assertEquals("", text(R.id.line2) + text(R.id.line3) + text(R.id.line4));
    }

    /** A second editor opened beside one whose engine runs (split screen) shares that engine. */
    @Test
    public void aSecondEditorBesideARunningOneStartsNoSecondEngine() {
        TestHost.placeEngine();
        openEditorWithEngineOn("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        // The first controller is kept because opening the second editor overwrites the field;
        // @After then pauses only the second.
        ActivityController<CreateOpeningActivity> first = controller;
        openEditorWithEngineOn("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        assertEquals(1, engines());
        first.pause();
    }

    @Test
    public void withoutAnEngineThePaneShowsItsErrorText() {
        // No engine is placed here, so the pane shows its error and neither the spinner nor the
        // start layout.
        openEditorWithEngineOn("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.errorMessage).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.spinner).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.engineStartLayout).getVisibility());
    }
}
