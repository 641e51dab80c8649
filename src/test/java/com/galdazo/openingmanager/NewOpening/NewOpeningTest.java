/*
 * Tests creating a White opening in Robolectric. The test taps e2 and then e4 on the new-opening
 * board, names the opening and calls onDone. It then checks the stored rows through a join of
 * Opening, InitialPosition and Position. Finally it checks that the editor is started with the new
 * id, that the screen finishes, and that the editor shows the name as its title. The tap helper
 * turns a square into the pixel centre of that square, with White at the bottom.
 */
package com.galdazo.openingmanager.NewOpening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.explorer.ExplorerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewOpeningTest {

    /**
     * file and rank run 0 to 7 from a1. On an 800 by 800 board, tap(board, 4, 1) gives x = 4.5 *
     * 100 = 450 and y = (7.5 - 1) * 100 = 650, the centre of e2. The board must already be laid
     * out, because a width of 0 would put every tap at 0,0.
     */
    static void tap(View board, int file, int rank) {
        float x = (file + 0.5f) * board.getWidth() / 8, y = (7.5f - rank) * board.getHeight() / 8;
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aNewWhiteOpeningWithE4IsStoredAndOpensInTheEditor() {
        // Points the explorer client at a loopback address on port 9, so the screen contacts no
        // real explorer server.
        ExplorerClient.baseUrl = "http://127.0.0.1:9/";
        NewOpeningActivity activity = Robolectric.buildActivity(NewOpeningActivity.class).setup().get();
        View board = activity.findViewById(R.id.chess_board_view);
        tap(board, 4, 1);
        tap(board, 4, 3);
        ((EditText) activity.findViewById(R.id.opening_name)).setText("Test");
        // onDone takes a view, and null works here because the call is made directly, not from a
        // click.
        activity.onDone(null);

        long id;
        try (Cursor c = App.database.rawQuery("SELECT Opening._id, Perspective, Account, FEN FROM Opening, InitialPosition, Position"
                + " WHERE Name = 'Test' AND InitialPosition.Opening = Opening._id AND Position._id = InitialPosition.Position", null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            // Perspective 1 marks a White opening.
            assertEquals(1, c.getInt(1));
            assertEquals(AccountManager.getInstance().getCurrentAccount().id, c.getLong(2));
            // The stored position is converted to FEN. After 1.e4 the board has the e-pawn on e4,
            // and "b" means Black is to move.
            String fen = ChessBoard.toFen(c.getString(3));
            assertTrue(fen, fen.startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateOpeningActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getLongExtra("Opening", -1));
        // Once the editor is started, the new-opening screen closes itself.
        assertTrue(activity.isFinishing());

        CreateOpeningActivity editor = Robolectric.buildActivity(CreateOpeningActivity.class, next).setup().get();
        // The editor sets its title after loading the opening, so the title is awaited.
        TestHost.await(() -> "Test".contentEquals(editor.getTitle()));
    }
}
