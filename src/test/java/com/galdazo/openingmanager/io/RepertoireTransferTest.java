/*
 * Exercises the import and export of openings through HomeActivity in four cases: a PGN file
 * picked through the content chooser, a JSON export saved to a document and reopened into a second
 * account, a PGN share that the app itself receives, and a file in neither format. launch builds
 * the activity and lets its posted work run. laidOut forces a measure and layout so that a
 * RecyclerView has children to click. awaitNewDialog waits for a dialog other than the one already
 * seen. storeLine writes a line of moves straight to the database, and describe flattens every
 * move of an account into sorted, id-free rows, so that two data sets can be compared as plain
 * lists.
 */
package com.galdazo.openingmanager.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.TestHost;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.account.AccountType;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RepertoireTransferTest {

    private static HomeActivity launch(Intent intent) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The always-true wait runs whatever the activity posted during setup before the test goes
        // on to touch its views.
        TestHost.await(() -> true);
        return activity;
    }

    /**
     * Lists in the activity or in a dialog may have no child views until laid out; the measure is
     * an exact 1080-pixel width with an unbounded height, so every row gets a place, and the
     * layout then uses the measured height.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        TestHost.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return true;
        });
        return list;
    }

    /**
     * With previous null, any shown dialog ends the wait; passing the last dialog makes the wait
     * skip it until a newer one is shown.
     */
    private static AlertDialog awaitNewDialog(AlertDialog previous) {
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pickAccount(AlertDialog picker, int row) {
        // The row is a child index of the laid-out importOptions list, so it counts the views
        // shown, one for each account row.
        laidOut((RecyclerView) picker.findViewById(R.id.importOptions)).getChildAt(row).performClick();
    }

    /** Stores a line of moves as a new opening of the current account, the last position labelled "end";
     *  returns the opening id, then the position ids in order. */
    private static List<Long> storeLine(String name, boolean white, String... uci) {
        long opening = OpeningDao.insertOpening(AccountManager.getInstance().getCurrentAccount(), App.database, name, white);
        ChessGame game = new ChessGame();
        // Index 0 holds the opening id, so position ids start at index 1 (the start position), and
        // index k holds the position after k - 1 moves.
        List<Long> positions = new ArrayList<>(List.of(opening));
        positions.add(OpeningDao.addPosition(opening, null, ChessBoard.encode(game.getBoard())));
        // Registers the start position as the root of the new opening.
        OpeningDao.insertInitialPosition(App.database, opening, positions.get(1), true);
        for (String move : uci) {
            // The SAN for the single move is taken from playMoves and stored as the move's
            // notation.
            String san = game.playMoves(Collections.singletonList(ChessMove.fromAlgebraic(move))).get(0);
            game.makeMove(ChessMove.fromAlgebraic(move));
            // The label "end" goes on any position reached by a move string equal to the last one,
            // which is only the final position when that string is not repeated earlier in the
            // line.
            positions.add(OpeningDao.addPosition(opening, move.equals(uci[uci.length - 1]) ? "end" : null, ChessBoard.encode(game.getBoard())));
            // Links the previous position to the one just added, with priority 0, in the same
            // opening.
            OpeningDao.insertMove(opening, ChessMove.fromAlgebraic(move), positions.get(positions.size() - 2), positions.get(positions.size() - 1), 0, san);
        }
        return positions;
    }

    /** Every move of the account's openings, as opening, side, from position (with label), move and target. */
    private static List<String> describe(long accountId) {
        List<String> rows = new ArrayList<>();
        // Columns: opening name, perspective, from-position board, comment or '', priority, move
        // squares and promotion, notation, target board, target opening's name, whether the
        // target's opening has the same account, and whether the from-position is a root. Ids are
        // left out, so rows from two accounts can match.
        try (Cursor c = App.database.rawQuery("select o.Name, o.Perspective, p.FEN, ifnull(p.Comment, ''), m.Priority, m.FromCoord, m.ToCoord, m.PromChar, m.Notation, t.FEN, tOp.Name, tOp.Account = o.Account,"
                + " exists (select 1 from InitialPosition i where i.Position = p._id)"
                + " from Move m join Position p on m.FromPos = p._id join Opening o on p.Opening = o._id"
                + " join Position t on m.ToPos = t._id join Opening tOp on t.Opening = tOp._id where o.Account = ?",
                new String[] {String.valueOf(accountId)})) {
            while (c.moveToNext()) {
                // Boards are turned into FEN, and the move squares are joined into UCI form, so
                // that the rows read like the expected strings.
                rows.add(String.join("|", c.getString(0), c.getString(1), ChessBoard.toFen(c.getString(2)), c.getString(3), c.getString(4),
                        ChessMove.fromSquares(c.getString(5), c.getString(6), c.getString(7)).toAlgebraic(), c.getString(8),
                        ChessBoard.toFen(c.getString(9)), c.getString(10), c.getString(11), c.getString(12)));
            }
        }
        // The query has no order by clause, so the rows are sorted to make two calls comparable as
        // lists.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void pgnWithVariationAndCommentImportedAsBlackLandsInTheBlackList() throws Exception {
        File pgn = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sicilian.pgn");
        try (FileWriter writer = new FileWriter(pgn)) {
            // The game has a comment after 1...c5, a variation 1...e5 with a NAG that runs to
            // 2.Nf3, and a check sign on 2.Nf3+.
            writer.write("[Event \"Sicilian\"]\n[White \"Me\"]\n[Black \"You\"]\n\n"
                    + "1. e4 c5 {Open game} (1... e5 $1 2. Nf3) 2. Nf3+ d6 1-0\n");
        }
        HomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        activity.findViewById(R.id.fab1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Returns the written file to the activity as the chooser's result, which starts the
        // import.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pgn)));
        AlertDialog picker = awaitNewDialog(null);
        // The first dialog asks for the account; row 0 is the only account present.
        pickAccount(picker, 0);
        // The second dialog's negative button is the choice that this test expects to store the
        // game from Black's side.
        awaitNewDialog(picker).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        RecyclerView blackList = activity.findViewById(R.id.black_openings_recyclerview);
        TestHost.await(() -> blackList.getAdapter().getItemCount() == 1);
        assertEquals(0, activity.viewModel.getWhiteOpenings().getValue().size());
        // The name is built from the Event, White and Black tags: "Sicilian", "Me", " vs. ",
        // "You".
        assertEquals("Sicilian Me vs. You", activity.viewModel.getBlackOpenings().getValue().get(0).name);

        // Each FEN is cut down to the piece placement and the side to move, as the loop below cuts
        // the stored ones.
        String start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w";
        String e4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b";
        String c5 = "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w";
        String e5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w";
        String c5Nf3 = "rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b";
        String e5Nf3 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b";
        String d6 = "rnbqkbnr/pp2pppp/3p4/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R w";
        List<String> moves = new ArrayList<>();
        for (String row : describe(AccountManager.getInstance().getCurrentAccount().id)) {
            String[] f = row.split("\\|");
            // Fields used: 2 from-board, 3 comment, 4 priority, 5 UCI move, 7 target board, 10
            // root flag; indexOf(' ') + 2 keeps the placement, the space and the side letter, for
            // example "...RNBQKBNR w".
            moves.add(f[2].substring(0, f[2].indexOf(' ') + 2) + " " + f[3] + " " + f[4] + " " + f[5] + " " + f[7].substring(0, f[7].indexOf(' ') + 2) + " " + f[10]);
        }
        Collections.sort(moves);
        // Only the start position is a root; the variation 1...e5 gets priority 1 beside the main
        // move 1...c5 at 0; the comment sits on the position after c5; an empty comment leaves two
        // spaces.
        List<String> expected = new ArrayList<>(List.of(
                start + "  0 e2e4 " + e4 + " 1",
                e4 + "  0 c7c5 " + c5 + " 0",
                e4 + "  1 e7e5 " + e5 + " 0",
                c5 + " Open game 0 g1f3 " + c5Nf3 + " 0",
                e5 + "  0 g1f3 " + e5Nf3 + " 0",
                c5Nf3 + "  0 d7d6 " + d6 + " 0"));
        Collections.sort(expected);
        assertEquals(expected, moves);
    }

    @Test
    public void twoOpeningsSavedAsJsonComeBackTheSameInAnotherAccount() throws Exception {
        List<Long> italian = storeLine("Italian", true, "e2e4", "e7e5", "g1f3", "b8c6", "f1c4");
        // Positions: index 1 start, 2 after e4, 3 after e5, 4 after Nf3; in Italian, index 5 is
        // the position after Nc6.
        List<Long> twoKnights = storeLine("Two knights", false, "e2e4", "e7e5", "g1f3");
        // The Two knights line goes on with 3... Nc6 into the Italian's position (a move between openings).
        OpeningDao.insertMove(twoKnights.get(0), ChessMove.fromAlgebraic("b8c6"), twoKnights.get(4), italian.get(5), 0, "Nc6");
        Account other = new Account();
        other.email = "other@example.com";
        other.type = AccountType.OFFLINE;
        OpeningDao.insertAccount(other);
        HomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        long firstId = AccountManager.getInstance().getCurrentAccount().id;

        // A long click starts the selection on the white opening, and a plain click adds the black
        // one to it.
        laidOut(activity.findViewById(R.id.white_openings_recyclerview)).getChildAt(0).performLongClick();
        laidOut(activity.findViewById(R.id.black_openings_recyclerview)).getChildAt(0).performClick();
        TestHost.await(() -> activity.findViewById(androidx.appcompat.R.id.action_mode_bar) != null);
        activity.findViewById(androidx.appcompat.R.id.action_mode_bar).findViewById(R.id.share).performClick();
        AlertDialog export = awaitNewDialog(null);
        ((RadioGroup) export.findViewById(R.id.exportRadioGroup)).check(R.id.json);
        // With JSON checked, the negative button leads to the save request that is checked below.
        export.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.await(() -> true);
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The test stands in for the document provider behind the chosen file.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/saved.json");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The export writes into saved through the output stream registered for the chosen
        // document.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        // Registered only after the save result, so that reading the same URI returns the bytes
        // that the export has just written.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(saved.toByteArray()));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(document, "application/json");
        // The manifest has to route a JSON view intent to HomeActivity for this launch to reach
        // the import.
        assertEquals(HomeActivity.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        HomeActivity opened = launch(view);
        AlertDialog picker = awaitNewDialog(export);
        List<Account> accounts = opened.viewModel.getAccounts().getValue();
        // Of the first two accounts, the row that is not the current account is picked; the
        // accounts list order is taken to match the picker's rows.
        int row = accounts.get(0).id == firstId ? 1 : 0;
        pickAccount(picker, row);
        long otherId = accounts.get(row).id;
        // The import runs asynchronously, so the test waits until the other account has moves.
        TestHost.await(() -> !describe(otherId).isEmpty());
        // Equal rows show that names, comments, priorities, notation and the cross-opening link
        // came back; describe leaves ids out, so the comparison holds across accounts.
        assertEquals(describe(firstId), describe(otherId));
    }

    @Test
    public void anOpeningSentAsPgnAndSharedBackGivesTheSameMoves() {
        List<Long> italian = storeLine("Italian", true, "e2e4", "e7e5", "g1f3", "b8c6", "f1c4");
        ChessGame sicilian = new ChessGame();
        sicilian.makeMove(ChessMove.fromAlgebraic("e2e4"));
        sicilian.makeMove(ChessMove.fromAlgebraic("c7c5"));
        // Adds 1...c5 from Italian's position after 1.e4 (index 2) at priority 1, with its target
        // labelled "Sicilian", as a second branch of the same opening.
        long c5 = OpeningDao.addPosition(italian.get(0), "Sicilian", ChessBoard.encode(sicilian.getBoard()));
        OpeningDao.insertMove(italian.get(0), ChessMove.fromAlgebraic("c7c5"), italian.get(2), c5, 1, "c5");
        Robolectric.setupContentProvider(FileProvider.class); // the host starts the manifest's provider
        HomeActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        laidOut(activity.findViewById(R.id.white_openings_recyclerview)).getChildAt(0).performLongClick();
        TestHost.await(() -> activity.findViewById(androidx.appcompat.R.id.action_mode_bar) != null);
        activity.findViewById(androidx.appcompat.R.id.action_mode_bar).findViewById(R.id.share).performClick();
        AlertDialog export = awaitNewDialog(null);
        ((RadioGroup) export.findViewById(R.id.exportRadioGroup)).check(R.id.pgn);
        // With PGN checked, the positive button shares the file instead of saving it.
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-chess-pgn", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from the package's file provider, which is why that provider was
        // set up before the launch.
        assertEquals(activity.getPackageName() + ".fileprovider", shared.getAuthority());

        assertEquals(HomeActivity.class.getName(), activity.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        HomeActivity receiving = launch(send);
        // The receiving activity's import dialog is accepted; the import then adds a second white
        // opening.
        awaitNewDialog(export).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> receiving.viewModel.getWhiteOpenings().getValue().size() == 2);
        List<String> original = new ArrayList<>();
        List<String> readBack = new ArrayList<>();
        for (String row : describe(AccountManager.getInstance().getCurrentAccount().id)) {
            // The prefix up to the first '|' is the opening name; rows of "Italian|" are the
            // original ones and all other rows belong to the imported copy.
            String name = row.substring(0, row.indexOf('|') + 1);
            (name.equals("Italian|") ? original : readBack).add(row.replace(name, ""));
        }
        assertEquals(original, readBack);
    }

    @Test
    public void aFileThatIsNeitherJsonNorPgnIsRefused() throws Exception {
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(notes)) {
            writer.write("Buy milk. Call Anna at 5.\n");
        }
        // A plain text file arrives as a shared octet stream, so the import has to work out the
        // format from the content.
        HomeActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        TestHost.await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Couldn't import openings. Something went wrong.",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Nothing is stored when the import is refused.
        assertEquals(0, activity.viewModel.getOpeningCount());
    }
}
