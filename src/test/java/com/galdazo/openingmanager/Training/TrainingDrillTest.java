/*
 * Tests a full training round. storeOpening chains a five-ply White line position by position.
 * play taps the from and to squares of a move. text reads a TextView, and column reads the first
 * column of a query as doubles. The test picks the opening through SelectOpeningActivity and hands
 * the result back to TrainingConfigActivity. It starts the drill and answers three positions:
 * right, wrong then right, and wrong twice. It confirms finishing, then checks the scores stored
 * in Position, Opening and Performance, and the results row with its score and colour.
 */
package com.galdazo.openingmanager.Training;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.Training.selectOpenings.SelectOpeningActivity;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrainingDrillTest {

    /** Stores the White line 1.e4 e5 2.Nf3 Nc6 3.Bb5 as the editor does. */
    private static long storeOpening() {
        // The flag true makes this a White opening, so the drill asks for White's moves.
        long id = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, "Italian", true);
        ChessBoard board = new ChessBoard();
        // The root holds the starting board. Each loop pass adds the position after one more move,
        // six positions in all.
        long from = OpeningDao.addPosition(id, null, ChessBoard.encode(board));
        OpeningDao.insertInitialPosition(App.database, id, from, true);
        // Each entry holds the move in coordinates, then a space, then the notation stored with
        // it. For "g1f3 Nf3", substring(0, 4) is g1f3 and substring(5) is Nf3.
        for (String move : new String[]{"e2e4 e4", "e7e5 e5", "g1f3 Nf3", "b8c6 Nc6", "f1b5 Bb5"}) {
            ChessMove m = ChessMove.fromAlgebraic(move.substring(0, 4));
            board.applyMove(m);
            long to = OpeningDao.addPosition(id, null, ChessBoard.encode(board));
            // Each position gets exactly one move, at priority 0. Setting from = to then continues
            // the line from the new position.
            OpeningDao.insertMove(id, m, from, to, 0, move.substring(5));
            from = to;
        }
        return id;
    }

    /** Taps the two squares of a move on the drill's board (White at the bottom). */
    private static void play(Activity drill, String move) {
        View board = drill.findViewById(R.id.chess_board_view);
        // i = 0 taps the from square and i = 2 the to square. On an 800-pixel board the size is
        // 100, and "e2" gives x = (4 + 0.5) * 100 = 450 and y = (8 - 2 + 0.5) * 100 = 650. y uses
        // the width-based size, so the board is taken to be square.
        for (int i = 0; i < 4; i += 2) {
            float size = board.getWidth() / 8f;
            float x = (move.charAt(i) - 'a' + 0.5f) * size, y = ('8' - move.charAt(i + 1) + 0.5f) * size;
            // Each square gets only an ACTION_DOWN event, and the looper is idled after it so the
            // first tap is handled before the second.
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            TestHost.await(() -> true);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static double[] column(String sql) {
        try (Cursor c = App.database.rawQuery(sql, null)) {
            double[] values = new double[c.getCount()];
            while (c.moveToNext()) values[c.getPosition()] = c.getDouble(0);
            return values;
        }
    }

    @Test
    public void chosenOpeningIsDrilledScoredStoredAndShownInTheResults() {
        long id = storeOpening();

        // Setup from Home's button: nothing chosen, "Add" opens the choice.
        TrainingConfigActivity config = Robolectric.buildActivity(TrainingConfigActivity.class).setup().get();
        // With no opening chosen, the edit button reads "Add".
        TestHost.await(() -> "Add".equals(text(config, R.id.editSelectedOpeningsButton)));
        config.findViewById(R.id.editSelectedOpeningsButton).performClick();
        // The choice screen is started for a result. Its intent is kept so the result can be
        // handed back below.
        Intent choose = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(SelectOpeningActivity.class.getName(), choose.getComponent().getClassName());

        // Opening choice: select all, clear all, tick the row; done returns the id.
        ActivityController<SelectOpeningActivity> selectController = Robolectric.buildActivity(SelectOpeningActivity.class, choose).setup();
        SelectOpeningActivity select = selectController.get();
        RecyclerView whites = select.findViewById(R.id.white_openings_recyclerview);
        TestHost.await(() -> whites.getChildCount() == 1);
        CheckBox box = whites.getChildAt(0).findViewById(R.id.selectOpeningCheckbox);
        // The select-all item toggles: the first click ticks the row and the second clears it.
        shadowOf(select).clickMenuItem(R.id.selectAll);
        TestHost.await(box::isChecked);
        shadowOf(select).clickMenuItem(R.id.selectAll);
        TestHost.await(() -> !box.isChecked());
        whites.getChildAt(0).performClick();
        TestHost.await(box::isChecked);
        select.onDoneClicked(null);
        Intent chosen = shadowOf(select).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        selectController.pause().stop().destroy();
        // The result of the separately built choice screen is delivered to the setup screen by
        // hand, with the original request intent.
        shadowOf(config).receiveResult(choose, Activity.RESULT_OK, chosen);
        RecyclerView configWhites = config.findViewById(R.id.white_openings_recyclerview);
        // After the result arrives, the chosen opening is listed and the button switches to
        // "Edit".
        TestHost.await(() -> configWhites.getChildCount() == 1 && "Edit".equals(text(config, R.id.editSelectedOpeningsButton)));

        // Start opens the drill over the three positions White is to move in.
        config.onStartTrainingClicked(null);
        Intent drillIntent = shadowOf(config).getNextStartedActivity();
        TrainingActivity drill = Robolectric.buildActivity(TrainingActivity.class, drillIntent).setup().get();
        // White is to move in three positions: the root, after 1...e5 and after 2...Nc6. The
        // expected answers are e4, Nf3 and Bb5.
        TestHost.await(() -> "Position 1 / 3".contentEquals(drill.getTitle()));
        View next = drill.findViewById(R.id.next_position_button);
        play(drill, "e2e4");                                   // right first time
        TestHost.await(() -> "Correct!".equals(text(drill, R.id.instructionTextView)));
        next.performClick();
        TestHost.await(() -> "Position 2 / 3".contentEquals(drill.getTitle()));
        play(drill, "d2d4");                                   // wrong, then right
        TestHost.await(() -> text(drill, R.id.instructionTextView).startsWith("That wasn't"));
        play(drill, "g1f3");
        TestHost.await(() -> "Correct!".equals(text(drill, R.id.instructionTextView)));
        next.performClick();
        TestHost.await(() -> "Position 3 / 3".contentEquals(drill.getTitle()));
        play(drill, "d2d4");                                   // wrong twice
        TestHost.await(() -> text(drill, R.id.instructionTextView).startsWith("That wasn't"));
        play(drill, "a2a3");
        // After a second wrong move the drill gives up and shows the stored notation of the right
        // move.
        TestHost.await(() -> "The correct move was Bb5.".equals(text(drill, R.id.instructionTextView)));

        // Back asks; Finish stores the scores and opens the results.
        drill.onBackPressed();
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.await(drill::isFinishing);
        // Score rule from 0: ceil((old * 2/3 + performance / 3) * 100) / 100 for 1, 0.5 and 0.
        assertArrayEquals(new double[]{0.34, 0, 0.17, 0, 0, 0}, column("SELECT Score FROM Position WHERE Opening = " + id + " ORDER BY _id"), 1e-9);
        // Only openings trained within the last minute are read. 0.17 equals the mean of the three
        // new scores, (0.34 + 0.17 + 0) / 3.
        assertArrayEquals(new double[]{0.17}, column("SELECT LastPerformance FROM Opening WHERE LastTrained > " + (System.currentTimeMillis() - 60000)), 1e-9);
        // The finished round adds one Performance row for the opening, with the same 0.17.
        assertArrayEquals(new double[]{0.17}, column("SELECT Score FROM Performance WHERE Opening = " + id), 1e-9);

        // Results: one row, 0% to 17%, the gain in green; finish returns.
        Intent results = shadowOf(drill).getNextStartedActivity();
        TrainingFinishedActivity finished = Robolectric.buildActivity(TrainingFinishedActivity.class, results).setup().get();
        RecyclerView rows = finished.findViewById(R.id.openings_recyclerview);
        TestHost.await(() -> rows.getChildCount() == 1);
        assertEquals("Italian", ((TextView) rows.getChildAt(0).findViewById(R.id.opening_name)).getText().toString());
        TextView score = rows.getChildAt(0).findViewById(R.id.score);
        // The opening's earlier score was 0, so 17% is shown with a gain of +17%. A gain takes the
        // correct-move colour.
        assertEquals("17% (+17%)", score.getText().toString());
        assertEquals(finished.getColor(R.color.correct_move), score.getCurrentTextColor());
        // Finishing closes the results screen.
        finished.onFinishClicked(null);
        TestHost.await(finished::isFinishing);
    }
}
