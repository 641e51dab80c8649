/*
 * Reads PGN games from an input stream and turns each game into an Opening that holds a flat list
 * of Positions. A Chesspresso traversal replays each game's moves and variations through a
 * listener. The listener builds a MoveNode graph and merges moves that reach the same FEN into one
 * node. The graph is then walked depth first, emitting one Position per node together with its
 * outgoing Moves. Opening and position ids come from counters on the instance, numbered from 1 and
 * continuing across all games read by one importer.
 */
package com.galdazo.openingmanager.pgn;

import android.util.Pair;

import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.SanWriter;
import com.galdazo.openingmanager.client.model.Move;
import com.galdazo.openingmanager.client.model.Opening;
import com.galdazo.openingmanager.client.model.Position;
import com.galdazo.openingmanager.client.model.Repertoire;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.game.GameListener;
import chesspresso.pgn.PGNReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class PgnImporter {
    private String fallbackName;

    private InputStream input;
    /**
     * Shared by every game of this import, so position ids never restart at the start of a new
     * opening.
     */
    private long positionCounter;
    private long openingCounter;

    public PgnImporter(InputStream input, String fallbackName) {
        this.input = input;
        this.fallbackName = fallbackName;
        openingCounter = 0;
        positionCounter = 0;
    }

    /**
     * Builds a from-square/to-square string, e.g. e2 to e4 gives "e2e4"; a promotion appends the
     * piece character from Chess.pieceToChar.
     */
    private ChessMove toMove(chesspresso.move.Move move) {
        String algebraic = "";
        algebraic += Chess.sqiToStr(move.getFromSqi());
        algebraic += Chess.sqiToStr(move.getToSqi());

        if (move.isPromotion()) {
            algebraic += Chess.pieceToChar(move.getPromo());
        }

        return ChessMove.fromAlgebraic(algebraic);
    }

    /**
     * Missing parts fall back to placeholder text or "???", so the name is never null. Example:
     * getWhite() = "A" and getBlack() = null give "<getEvent()> A vs. ???".
     */
    private String buildOpeningName(Game game) {
        String name = game.getEvent() == null ?
                ("Imported Game \n" + "The name can be changed in the detail view.") : game.getEvent();
        name += " ";
        name += game.getWhite() == null ? "???" : game.getWhite();
        name += " vs. ";
        name += game.getBlack() == null ? "???" : game.getBlack();

        return name;
    }

    interface GameVisitor {
        void visit(MoveNode node);
    }

    /**
     * Preorder depth-first walk; visited keeps nodes reachable from several parents from being
     * visited more than once.
     */
    private void visitNodes(MoveNode node, Set<MoveNode> visited, GameVisitor visitor) {
        visitor.visit(node);
        visited.add(node);

        for (ChessMove move : node.getMoves()) {
            // Transpositions make the graph share children; without this check shared subtrees
            // would be emitted as duplicate Positions.
            if (visited.contains(node.getChild(move))) continue;

            visitNodes(node.getChild(move), visited, visitor);
        }
    }

    private Opening toOpening(Game game) {
        // A null game marks the end of input in readRepertoire.
        if (game == null) {
            return null;
        }

        // Rewinds so getPosition returns the game's starting position, which becomes the root
        // board.
        game.gotoStart();

        Opening opening = new Opening();
        final ChessBoard startBoard = ChessBoard.fromFen(game.getPosition().getFEN());

        opening._id = nextOpeningId();
        opening.name = buildOpeningName(game);
        opening.trainingPerformances = new ArrayList<>();

        // node to FEN restores boards when a variation starts or ends; FEN to node finds
        // transpositions. The bidirectional map keeps one node per FEN.
        final BidiMap<MoveNode, String> fenByNode = new DualHashBidiMap<>();
        final MoveNode rootNode = new MoveNode(nextPositionId());
        rootNode.setLabel(game.getComment());

        // Goes through the same encode and toFen path as child positions, so equal positions
        // produce equal strings for lookup.
        fenByNode.put(rootNode, ChessBoard.toFen(ChessBoard.encode(startBoard)));

        game.traverse(new GameListener() {
            // Each entry saves (parent, lastNode) at a variation start so the enclosing line can
            // resume when the variation ends.
            Stack<Pair<MoveNode, MoveNode>> stack = new Stack<>();
            MoveNode parent = rootNode;
            MoveNode lastNode;
            ChessBoard board = startBoard;

            @Override
            public void notifyLineEnd(int level) {
                // Restores the line to just after the move that the variation replaced; the board
                // is rebuilt from that node's FEN.
                Pair<MoveNode, MoveNode> pair = stack.pop();
                parent = pair.first;
                lastNode = pair.second;
                board = ChessBoard.fromFen(fenByNode.get(lastNode));
            }

            @Override
            public void notifyMove(chesspresso.move.Move move, short[] nags, String comment, int plyNumber, int level) {
                // lastNode is null only at game start or right after a variation start; in those
                // cases the move hangs off parent itself.
                if (lastNode != null) {
                    parent = lastNode;
                }
                ChessMove chessMove = toMove(move);

                // SAN is computed before applyMove because it needs the board as it was before the
                // move.
                SanWriter.MoveType type = SanWriter.moveType(board,
                        chessMove.getFrom(), chessMove.getTo());
                String sanMove = SanWriter.encodeMove(board, chessMove.getFrom(),
                        chessMove.getTo(), chessMove.getPromotion(), type);
                board.applyMove(chessMove);

                String fen = ChessBoard.toFen(ChessBoard.encode(board));

                // A new node is created only when getKey(fen) yields null. Otherwise the returned node
                // is reused, so several parents can share one child.
                MoveNode child = fenByNode.getKey(fen);
                if (child == null) {
                    child = new MoveNode(nextPositionId());
                    fenByNode.put(child, fen);
                }

                // A move already present under parent is not added twice, so its first SAN is
                // kept.
                if (!parent.getMoves().contains(chessMove)) {
                    parent.addMove(chessMove, child, sanMove);
                }

                if (comment != null) {
                    // Comments accumulate, joined by "; ". Example: label "a" followed by comment
                    // "b" gives "a; b". A shared node collects comments from every line that
                    // reaches it.
                    String label = child.getLabel() == null ? "" : child.getLabel() + "; ";
                    label += comment;
                    child.setLabel(label);
                }

                lastNode = child;
            }

            @Override
            public void notifyLineStart(int level) {
                stack.push(new Pair<>(parent, lastNode));
                // Cleared so the variation's first move attaches to parent, as an alternative to
                // the last move.
                lastNode = null;
                // Resets the board to the position before the move being replaced.
                board = ChessBoard.fromFen(fenByNode.get(parent));
            }
        }, true);

        opening.initialPosition = rootNode.getNodeId();
        opening.trainingPerformances = new ArrayList<>();
        opening.positions = new ArrayList<>();

        visitNodes(rootNode, new HashSet<>(), (node) -> {
            List<Move> moves = new ArrayList<>();
            for (ChessMove move : node.getMoves()) {
                moves.add(new Move(move.toAlgebraic(), node.getNotationForMove(move),
                        node.getChild(move).getNodeId()));
            }

            Position pos = new Position(node.getNodeId(), node.getLabel(), fenByNode.get(node),
                    0.0, moves);
            opening.positions.add(pos);
        });

        return opening;
    }

    /**
     * Produces "1", "2", and so on for each game converted.
     */
    private String nextOpeningId() {
        openingCounter ++;
        return String.valueOf(openingCounter);
    }

    private long nextPositionId() {
        positionCounter ++;
        return positionCounter;
    }

    /**
     * Reads until the reader yields null. A RuntimeException skips only that game, the first one
     * too.
     */
    public Repertoire readRepertoire() {
        Repertoire repertoire = new Repertoire();
        repertoire.openings = new ArrayList<>();

        PGNReader reader = new PGNReader(input, fallbackName);

        Game game = null;
        boolean skipped;
        // Ends only when parseGame returns null without throwing; after an exception, game keeps
        // its previous value and skipped forces another round.
        do {
            skipped = false;
            try {
                game = reader.parseGame();
                Opening o = toOpening(game);
                if (o != null) {
                    repertoire.openings.add(o);
                }
            } catch (RuntimeException e) {
                // Games that cannot be read or converted are skipped.
                skipped = true;
            }
        } while (game != null || skipped);

        return repertoire;
    }
}
