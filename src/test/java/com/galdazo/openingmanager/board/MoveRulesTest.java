/*
 * Plain JUnit tests of the board model, run without Robolectric. They cover castling legality and
 * rights, en passant and its undo, promotion, illegal moves including pins and moves after mate,
 * and SAN with check, mate, capture and disambiguation marks. They also check round trips between
 * the board key, FEN and move strings. Positions are set up from FEN or by playing coordinate
 * moves parsed with ChessMove.fromAlgebraic.
 */
package com.galdazo.openingmanager.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdazo.openingmanager.editor.ChessMove;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MoveRulesTest {

    private static ChessCoordinate sq(String name) {
        return ChessCoordinate.fromFileRank(name.charAt(0), name.charAt(1));
    }

    /**
     * Returns one SAN string per move. The en passant test gets SAN for e5d6 and then still plays
     * e5d6, so it relies on the game still accepting that move after this call.
     */
    private static List<String> san(ChessGame game, String... uci) {
        List<ChessMove> moves = new ArrayList<>();
        for (String m : uci) moves.add(ChessMove.fromAlgebraic(m));
        return game.playMoves(moves);
    }

    @Test
    public void castlingIsLegalOnlyWhenNoSquareOnTheWayIsAttacked() {
        ChessGame game = new ChessGame(ChessBoard.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"));
        // Queen-side castling is legal here because b1, c1 and d1 are empty and nothing attacks
        // the king's path.
        assertTrue(game.isValidMove(sq("e1"), sq("c1")));
        assertTrue(game.makeMove(ChessMove.fromAlgebraic("e1g1")));
        assertEquals('K', game.getBoard().pieceAt(sq("g1")));
        assertEquals('R', game.getBoard().pieceAt(sq("f1")));
        // The White rights KQ are gone and Black is to move, but the counters stay "0 1", so the
        // key does not carry them.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 0 1", ChessBoard.toFen(ChessBoard.encode(game.getBoard())));

        ChessGame attacked = new ChessGame(ChessBoard.fromFen("4kr2/8/8/8/8/8/8/4K2R w K - 0 1"));
        // The rook on f8 attacks f1, a square the king crosses, so castling is refused although
        // the K right is present.
        assertFalse(attacked.isValidMove(sq("e1"), sq("g1")));
    }

    @Test
    public void castlingRightsGoWithACapturedRookAndSurviveUndoRedoUndo() {
        ChessGame game = new ChessGame(ChessBoard.fromFen("r3k3/8/8/8/8/8/6B1/4K3 w q - 0 1"));
        // The bishop goes g2-f3-e4-d5-c6-b7-a8 and takes the rook, so Black's q right goes with it
        // and the field becomes "-".
        assertTrue(game.makeMove(ChessMove.fromAlgebraic("g2a8")));
        assertEquals("B3k3/8/8/8/8/8/8/4K3 b - - 0 1", ChessBoard.toFen(ChessBoard.encode(game.getBoard())));
        assertFalse(game.isValidMove(sq("e8"), sq("c8")));

        ChessGame replayed = new ChessGame();
        for (String m : new String[] {"a2a4", "e7e5", "g1f3"}) replayed.makeMove(ChessMove.fromAlgebraic(m));
        replayed.undoMove();
        replayed.redoMove();
        replayed.undoMove();
        // Undo, redo and undo again must leave the position after 1.a4 e5 with all four rights
        // intact.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/P7/8/1PPPPPPP/RNBQKBNR w KQkq - 0 1", ChessBoard.toFen(ChessBoard.encode(replayed.getBoard())));
    }

    @Test
    public void enPassantRemovesThePassedPawnAndIsUndone() {
        ChessGame game = new ChessGame();
        // a7a6 is a waiting move that lets d7d5 arrive next to the e5 pawn.
        for (String m : new String[] {"e2e4", "a7a6", "e4e5", "d7d5"}) assertTrue(game.makeMove(ChessMove.fromAlgebraic(m)));
        assertTrue(game.isValidMove(sq("e5"), sq("d6")));
        assertEquals("exd6 e.p.", san(game, "e5d6").get(0));
        assertTrue(game.makeMove(ChessMove.fromAlgebraic("e5d6")));
        // The captured pawn stood on d5, not on d6, so en passant must clear d5 as well as move
        // the pawn.
        assertEquals('x', game.getBoard().pieceAt(sq("d5")));
        assertEquals('P', game.getBoard().pieceAt(sq("d6")));
        assertTrue(game.undo());
        assertEquals('p', game.getBoard().pieceAt(sq("d5")));
        // the chance is gone one move later
        game.makeMove(ChessMove.fromAlgebraic("h2h3"));
        game.makeMove(ChessMove.fromAlgebraic("h7h6"));
        // En passant is allowed only straight after the double step; one move pair later e5xd6 is
        // illegal.
        assertFalse(game.isValidMove(sq("e5"), sq("d6")));
    }

    @Test
    public void promotionPlacesTheChosenPiece() {
        ChessGame game = new ChessGame(ChessBoard.fromFen("7k/P7/8/8/8/8/8/K7 w - - 0 1"));
        assertTrue(game.isPromotion(sq("a7"), sq("a8")));
        // The queen on a8 attacks the h8 king along the eighth rank, hence the "+".
        assertEquals("a8=Q+", san(game, "a7a8q").get(0));
        assertTrue(game.makeMove(ChessMove.fromAlgebraic("a7a8n")));
        // The 'n' suffix gives a knight, which this board stores as 'H'.
        assertEquals('H', game.getBoard().pieceAt(sq("a8")));
    }

    @Test
    public void illegalMovesAreRefused() {
        ChessGame game = new ChessGame();
        assertFalse(game.makeMove(ChessMove.fromAlgebraic("e2e5")));
        // Refused because White is to move, even though e7e5 is a valid Black move.
        assertFalse(game.makeMove(ChessMove.fromAlgebraic("e7e5")));
        // a pinned knight may not move
        ChessGame pinned = new ChessGame(ChessBoard.fromFen("4k3/8/8/1B6/8/8/8/4K3 b - - 0 1"));
        // The black knight 'h' on d7 stands on the b5-c6-d7-e8 diagonal between the bishop and its
        // king, so it is pinned.
        pinned.getBoard().setPiece(sq("d7"), 'h');
        assertFalse(pinned.isValidMove(sq("d7"), sq("f6")));
    }

    @Test
    public void sanMarksChecksMateAndCaptures() {
        assertEquals(List.of("f3", "e5", "g4", "Qh4#"), san(new ChessGame(), "f2f3", "e7e5", "g2g4", "d8h4"));
        assertEquals(List.of("e4", "d5", "exd5", "Qxd5", "Nc3", "Qe5+"),
                san(new ChessGame(), "e2e4", "d7d5", "e4d5", "d8d5", "b1c3", "d5e5"));
        ChessGame mated = new ChessGame();
        for (String m : new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}) mated.makeMove(ChessMove.fromAlgebraic(m));
        // After the mate no move is accepted.
        assertFalse(mated.makeMove(ChessMove.fromAlgebraic("a2a3")));
    }

    @Test
    public void sanDisambiguatesByFileThenRank() {
        // Both rooks reach d1 from different files, so the file letter a is added.
        assertEquals("Rad1", san(new ChessGame(ChessBoard.fromFen("k7/8/8/8/8/8/6K1/R6R w - - 0 1")), "a1d1").get(0));
        // Both rooks stand on the a-file, so the rank 1 tells them apart.
        assertEquals("R1a3", san(new ChessGame(ChessBoard.fromFen("7k/8/8/R7/8/8/6K1/R7 w - - 0 1")), "a1a3").get(0));
        // The knights on b1 and f3 both reach d2 from different files, so "Nbd2" names the b-file.
        assertEquals("Nbd2", san(new ChessGame(ChessBoard.fromFen("k7/8/8/8/8/5N2/8/1N4K1 w - - 0 1")), "b1d2").get(0));
    }

    @Test
    public void keyAndFenRoundTrip() {
        ChessGame game = new ChessGame();
        for (String m : new String[] {"e2e4", "c7c5", "g1f3"}) game.makeMove(ChessMove.fromAlgebraic(m));
        String key = ChessBoard.encode(game.getBoard());
        assertEquals(key, ChessBoard.encode(ChessBoard.decode(key)));
        String fen = ChessBoard.toFen(key);
        assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 0 1", fen);
        assertEquals(key, ChessBoard.normalizeFen(fen));
        assertEquals("RHBQKBHRPPPPPPPP32pppppppprhbqkbhrxx11111", ChessBoard.encode(new ChessBoard()));
        // After three plies Black is to move, and turnMatches(false, key) is expected to hold.
        assertTrue(ChessBoard.turnMatches(false, key));
    }

    @Test
    public void chessMoveUciAndSquareForms() {
        ChessMove promo = ChessMove.fromAlgebraic("b7b8n");
        assertEquals('H', promo.getPromotion());
        assertEquals(promo, ChessMove.fromAlgebraic(promo.toAlgebraic()));
        // With "x" as the third argument the move equals the parsed "e2e4" below, so it carries no
        // promotion.
        ChessMove e4 = ChessMove.fromSquares(sq("e2").toString(), sq("e4").toString(), "x");
        assertEquals("e2e4", e4.toAlgebraic());
        assertEquals(e4, ChessMove.fromAlgebraic("e2e4"));
    }
}
