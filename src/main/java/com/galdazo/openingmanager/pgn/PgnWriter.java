/*
 * Writes a set of stored openings as PGN text to a file or a stream. Each opening's tree is loaded
 * from OpeningDao, and a fixed tag block ending in the root FEN is written first. The tree is then
 * emitted recursively. A node's first move is the mainline. Its other moves are written as
 * parenthesised variations before the mainline continues, and node labels become brace comments.
 * Every token passes through writeToken, which wraps lines at lineWidth using the shared column
 * counter. write() must be the entry point, because it sets the writer field that every other
 * method uses.
 */
package com.galdazo.openingmanager.pgn;

import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.editor.OpeningTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class PgnWriter {
    private Set<OpeningRecord> studies;
    private File file;
    private OutputStream stream;

    private PrintWriter writer;
    private int lineWidth;
    /**
     * Characters on the current output line; reset when a line wraps and at the start of each
     * opening body.
     */
    private int column;

    public PgnWriter(Set<OpeningRecord> studies, File file) {
        this.studies = studies;
        this.file = file;
        setLineWidth(80);
    }

    public PgnWriter(Set<OpeningRecord> studies, OutputStream stream) {
        this.studies = studies;
        this.stream = stream;
        setLineWidth(80);
    }

    private void writeStudy(OpeningRecord study) {
        OpeningTree tree = OpeningDao.loadOpeningTree(study.id);

        writeHeaders(study, tree);
        writer.println();

        // The headers end with println, so the body starts on a fresh line.
        column = 0;
        writeStudyBody(study, tree);

        // Ends the last body line only if something was printed on it.
        if (column > 0) {
            writer.println();
        }
    }

    private void writeStudyBody(OpeningRecord study, OpeningTree tree) {
        MoveNode startNode = tree.getRootNode(study.id);
        // The root's side to move fixes the starting ply: 0 for White, 1 for Black. moveNumber
        // gives 1 in both cases, so a Black start prints "1...".
        boolean nextIsWhite = ChessBoard.decode(tree.getNodeKey(startNode)).isWhiteToMove();

        // forceNumber is true so the first move printed always carries its number.
        writeTree(startNode, new HashSet<>(), nextIsWhite, true, nextIsWhite ? 0 : 1);

        writeToken("*", false);
    }

    /**
     * visited stops shared nodes from being written twice. A child from another opening gets its move
     * printed but is not descended into.
     */
    private void writeTree(MoveNode node, Set<MoveNode> visited, boolean nextIsWhite,
                           boolean forceNumber, int ply) {
        visited.add(node);

        // A comment before a move forces that move's number to be repeated.
        forceNumber |= writeComment(node);

        if (node.getMoves().isEmpty()) return;

        ChessMove firstMove = node.getFirstMove();

        // Mainline move is printed first.
        writeMove(node.getNotationForMove(firstMove), nextIsWhite, forceNumber, ply);

        // Variations are printed second.
        for (int i = 1; i < node.getMoves().size(); i++) {
            openVariation();

            ChessMove move = node.getMoves().get(i);
            // Variation moves always carry a number, e.g. "(1. d4" or "(1... c5".
            writeMove(node.getMoveNotation(move), nextIsWhite, true, ply);

            MoveNode moveNode = node.getChild(move);

            // Descends only into children not yet written that belong to the same opening;
            // otherwise only the move itself appears inside the parentheses.
            if (!visited.contains(moveNode) && moveNode.getOpeningId() == node.getOpeningId()) {
                writeTree(moveNode, visited, !nextIsWhite, !nextIsWhite, ply + 1);
            }

            closeVariation();
        }

        // The mainline reply needs a number after variations interrupted it, or when White moves
        // next. Example: "1. e4 e5" has no number before e5, but "1. e4 (1. d4) 1... e5" does.
        boolean subNumber = node.getMoves().size() > 1 || !nextIsWhite;
        MoveNode mainChild = node.getChild(firstMove);

        if (!visited.contains(mainChild) && mainChild.getOpeningId() == node.getOpeningId()) {
            writeTree(mainChild, visited, !nextIsWhite, subNumber, ply + 1);
        }
    }

    private void writeHeaders(OpeningRecord study, OpeningTree tree) {
        writeTag("Event", study.name);
        writeTag("Site", "Chess Reps");
        writeTag("White", "Me");
        writeTag("Black", "Myself");
        writeTag("Result", "*");
        writeTag("SetUp", "1");
        // Paired with the SetUp tag so readers start from the root position rather than the
        // standard one.
        writeTag("FEN", ChessBoard.toFen(tree.getRootKey()));
    }

    private void writeTag(String name, String content) {
        writer.println("[" + name + " \"" + content + "\"]");
    }

    private void writeToken(String content, boolean space) {
        // Wraps before a token that would pass lineWidth. Example: at column 78, "Nf3" gives 81 >
        // 80, so it moves to a new line. A token longer than lineWidth still prints whole.
        if (column + content.length() > lineWidth) {
            writer.println();
            column = 0;
        }

        writer.print(content);
        column += content.length();

        if (column > 0 && space) {
            writer.print(" ");
            column += 1;
        }
    }

    /**
     * Ply 0 and 1 give move 1, and ply 2 gives move 2.
     */
    private static int moveNumber(int ply) {
        return ply / 2 + 1;
    }

    private void writeMove(String notation, boolean nextIsWhite, boolean showNumber, int ply) {
        if (showNumber) {
            writeToken(moveNumber(ply) + (nextIsWhite ? "." : "..."), true);
        }

        writeToken(notation, true);
    }

    private boolean writeComment(MoveNode node) {
        if (node.getLabel() == null || node.getLabel().isEmpty()) return false;

        writeToken("{" + node.getLabel() + "}", true);
        return true;
    }

    private void closeVariation() {
        writeToken(")", true);
    }

    private void openVariation() {
        // No trailing space, so the first token in the variation sits against the bracket.
        writeToken("(", false);
    }

    /**
     * The file wins when set; otherwise the stream from the other constructor is used.
     */
    private PrintWriter openWriter() throws FileNotFoundException {
        if (file != null) {
            return new PrintWriter(file);
        }

        return new PrintWriter(stream);
    }

    public void write() throws FileNotFoundException {
        // try-with-resources closes the PrintWriter, which also closes a supplied stream.
        try (PrintWriter writer = openWriter()) {
            this.writer = writer;

            for (OpeningRecord study : studies) {
                writeStudy(study);
                // A blank line separates consecutive openings.
                writer.println();
            }
        }
    }

    /**
     * Takes effect on the next token written.
     */
    public void setLineWidth(int value) {
        this.lineWidth = value;
    }
}
