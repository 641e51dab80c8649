/*
 * Tests the opening detail screen over rows inserted directly with OpeningDao. The helper
 * opening() stores an opening with the starting board as its root. root() reads that root back,
 * and move() stores a pawn move from an opening's root with a given priority. The first test
 * checks the title, board orientation, last-trained and score texts, the transposition list,
 * renaming through the dialog, and the intents the row and buttons start. The second test deletes
 * an opening that another opening links to. It checks that the remaining moves keep their order
 * and that a closing screen starts nothing.
 */
package com.galdazo.openingmanager.OpeningDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.CreateOpening.CreateOpeningActivity;
import com.galdazo.openingmanager.CustomViews.ChessBoardViewNew;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OpeningDetailTest {
    /**
     * Read once per test. Every opening here is inserted and listed under this account.
     */
    private final Account account = AccountManager.getInstance().getCurrentAccount();

    private long opening(String name, boolean white) {
        long id = OpeningDao.insertOpening(account, App.database, name, white);
        OpeningDao.insertInitialPosition(App.database, id, OpeningDao.addPosition(id, null, ChessBoard.encode(new ChessBoard())), true);
        return id;
    }

    private static long root(long opening) {
        // The opening must have an initial position. The moveToFirst result is ignored, so a
        // missing row makes getLong throw.
        try (Cursor c = App.database.rawQuery("SELECT Position FROM InitialPosition WHERE Opening = " + opening, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Stores a pawn move from the root of {@code from} to {@code to} (a new position when null). */
    private static void move(long from, int file, Long to, int priority) {
        // With no target, a new position is added to the same opening under a short string that
        // differs by file, so each new target is its own row.
        long target = to != null ? to : OpeningDao.addPosition(from, null, "p" + file);
        // The pawn goes from rank index 1 to rank index 3. For file 2 this is c2-c4, and the
        // notation below becomes "abcdefgh".charAt(2) + "4" = "c4".
        ChessMove move = new ChessMove(new ChessCoordinate(file, 1), new ChessCoordinate(file, 3), 'x');
        OpeningDao.insertMove(from, move, root(from), target, priority, "abcdefgh".charAt(file) + "4");
    }

    /**
     * The detail screen reads the opening id from the "openingId" extra.
     */
    private OpeningDetailActivity open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpeningDetailActivity.class).putExtra("openingId", id);
        return Robolectric.buildActivity(OpeningDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheStoredOpeningAndRenamesIt() {
        long mine = opening("Mine", false), other = opening("Other", true);
        // Linking Mine's root to Other's root is what lists Other among Mine's transpositions.
        move(mine, 4, root(other), 0);
        ContentValues trained = new ContentValues();
        // Last trained one hour ago, in milliseconds. A performance of 0.734 is 73.4 percent and
        // is expected as "73%".
        trained.put("LastTrained", System.currentTimeMillis() - 3_600_000);
        trained.put("LastPerformance", 0.734);
        App.database.update("Opening", trained, "_id = " + mine, null);

        OpeningDetailActivity detail = open(mine);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        TestHost.await(() -> "Mine".contentEquals(toolbar.getTitle()));
        // Mine was stored with white false, so the board is expected in orientation false.
        assertFalse(((ChessBoardViewNew) detail.findViewById(R.id.chess_board_view)).getOrientation());
        assertTrue(((TextView) detail.findViewById(R.id.last_trained)).getText().toString().startsWith("Last trained: "));
        assertEquals("73%", ((TextView) detail.findViewById(R.id.score)).getText().toString());
        RecyclerView transposed = detail.findViewById(R.id.transposedToRecyclerView);
        // Advances the main looper by 100 ms so the transposition list has laid out its rows
        // before row 0 is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Other", ((TextView) transposed.getChildAt(0).findViewById(R.id.opening_name)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.rename_opening);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> "Renamed".contentEquals(toolbar.getTitle()));
        // Mine is the only opening stored with white false, so it is the one entry in this list.
        assertEquals("Renamed", OpeningDao.listNonPerspectiveOpenings(account).get(0).name);

        transposed.getChildAt(0).performClick();
        // Clicking the transposed row opens the detail screen of the linked opening.
        assertEquals(other, shadowOf(detail).getNextStartedActivity().getLongExtra("openingId", -1));
        detail.findViewById(R.id.create_button).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(CreateOpeningActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(mine, edit.getLongExtra("Opening", -1));
        detail.findViewById(R.id.train_button).performClick();
        Intent train = shadowOf(detail).getNextStartedActivity();
        assertEquals(TrainingConfigActivity.class.getName(), train.getComponent().getClassName());
        // The train button passes the opening as the first element of an id array.
        assertEquals(mine, train.getLongArrayExtra("openingIds")[0]);
    }

    @Test
    public void deletingAnOpeningKeepsTheOrderOfTheMovesLeftInOpeningsThatLinkedIt() {
        long mine = opening("Mine", true), other = opening("Other", true);
        // Three moves from Mine's root, with priorities 0, 1 and 2: c4 to a new position, d4 to
        // Other's root, and e4 to a new position.
        move(mine, 2, null, 0);
        move(mine, 3, root(other), 1);
        move(mine, 4, null, 2);

        // Other is the opening deleted here. Mine's d4 move points into it.
        OpeningDetailActivity detail = open(other);
        TestHost.await(() -> true);
        shadowOf(detail).clickMenuItem(R.id.delete_opening);
        // The negative button is the one this test uses to confirm the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.await(detail::isFinishing);
        detail.findViewById(R.id.train_button).performClick(); // the closing screen has no opening to open
        detail.findViewById(R.id.create_button).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Both openings are White. Only Mine remains after the delete.
        assertEquals(1, OpeningDao.listPerspectiveOpenings(account).size());
        assertEquals(mine, OpeningDao.listPerspectiveOpenings(account).get(0).id);
        // Only c4 and e4 remain, still in their old relative order by Priority. The priority
        // values themselves are not checked.
        try (Cursor c = App.database.rawQuery("SELECT Notation FROM Move ORDER BY Priority", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("c4", c.getString(0));
            c.moveToNext();
            assertEquals("e4", c.getString(0));
        }
    }
}
