// Replacement for Chesspresso's PGNReader (not served on Maven Central): reads PGN games one by one: tag pairs,
// SAN moves (captures, checks, castling, promotion), variations in parentheses, comments in braces or after ';',
// NAGs ($n and !/? suffixes) and results. SAN is resolved with the app's own move rules (board.SanWriter).
package chesspresso.pgn;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.game.GameListener;
import chesspresso.move.Move;
import chesspresso.position.Position;

import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.SanWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads PGN text one game at a time: first the tag pairs, then SAN moves, which are resolved
 * against a ChessBoard by asking SanWriter.legalMoves which of the mover's pieces reaches the
 * target square. Comments, NAGs and parenthesised variations are gathered into a tree of Ply
 * lists, with one Frame per open line kept on a stack. Each variation starts from a copy of the
 * board as it stood before the last move of its parent line. The Game that is returned replays
 * this tree through a GameListener on demand. Chesspresso's parseGame declares the checked
 * PGNSyntaxError and IOException; this class instead throws IllegalArgumentException for a game it
 * can't read and UncheckedIOException for a failed read.
 */
public class PGNReader {
    private static final Pattern SAN = Pattern.compile(
            "([KQRBN])?([a-h])?([1-8])?[x:]?([a-h][1-8])(=?([QRBNqrbn]))?");
    private static final Pattern MOVE_NUMBER = Pattern.compile("\\d+(\\.+|$)");
    private static final String[] SUFFIX_NAGS = {"!!", "??", "!?", "?!", "!", "?"};
    private static final short[] SUFFIX_NAG_VALUES = {3, 4, 5, 6, 1, 2};

    private final PushbackReader in;
    private final String name;
    private int line = 1;
    /** Whether the next character starts a line, and whether the character last read did. */
    private boolean atLineStart = true;
    private boolean atLineStartBefore = true;

    /** A move of the tree with what follows it in the text: NAGs, comment, variations replacing it. */
    private static final class Ply {
        final Move move;
        short[] nags = new short[0];
        String comment;
        final List<List<Ply>> lines = new ArrayList<>();

        Ply(Move move) {
            this.move = move;
        }
    }

    /** One line being read: its plies, the board after them, and the board before the last one. */
    private static final class Frame {
        final List<Ply> plies = new ArrayList<>();
        final boolean variation;
        ChessBoard board;
        ChessBoard beforeLast;
        String leadingComment;

        Frame(ChessBoard board, boolean variation) {
            this.board = board;
            this.variation = variation;
        }
    }

    /** name only labels error messages. */
    public PGNReader(InputStream stream, String name) {
        this.in = new PushbackReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 2);
        this.name = name;
    }

    /**
     * The next game, or null at the end of the stream. A game that can't be read throws
     * IllegalArgumentException after the reader has moved on to the next game.
     */
    public Game parseGame() {
        try {
            // Comments before a game's tags are dropped; before a game without tags they are its comment.
            String leadingComment = skipBetweenGames();
            if (peek() == -1) {
                return null;
            }
            try {
                return readGame(peek() == '[' ? null : leadingComment);
            } catch (RuntimeException e) {
                skipRestOfGame();
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Game readGame(String leadingComment) throws IOException {
        Map<String, String> tags = new HashMap<>();
        while (peek() == '[') {
            readTag(tags);
            skipSpace();
        }

        String fen = tags.get("FEN");
        ChessBoard startBoard = fen == null ? new ChessBoard() : ChessBoard.fromFen(fen.trim());
        String startKey = ChessBoard.encode(startBoard);

        List<Frame> stack = new ArrayList<>();
        Frame main = new Frame(ChessBoard.decode(startKey), false);
        main.leadingComment = leadingComment;
        stack.add(main);

        while (true) {
            skipSpace();
            int c = peek();
            Frame frame = stack.get(stack.size() - 1);
            if (c == -1 || c == '[') {
                // The end of the stream, or a new game whose predecessor has no result.
                if (stack.size() > 1) {
                    throw error("variation not closed");
                }
                break;
            }
            read();
            if (c == '{') {
                addComment(frame, readUntil('}', true));
            } else if (c == ';') {
                addComment(frame, readUntil('\n', false));
            } else if (c == '$') {
                String digits = readWord();
                if (!digits.matches("\\d+")) {
                    throw error("bad NAG $" + digits);
                }
                addNag(frame, Short.parseShort(digits));
            } else if (c == '(') {
                if (frame.plies.isEmpty()) {
                    throw error("variation before any move");
                }
                Frame variation = new Frame(copy(frame.beforeLast), true);
                frame.plies.get(frame.plies.size() - 1).lines.add(variation.plies);
                stack.add(variation);
            } else if (c == ')') {
                if (stack.size() == 1) {
                    throw error("')' without '('");
                }
                stack.remove(stack.size() - 1);
            } else {
                unread(c);
                String word = readWord();
                if (word.isEmpty()) {
                    throw error("unexpected character '" + (char) c + "'");
                }
                if (isResult(word)) {
                    if (stack.size() > 1) {
                        throw error("result inside a variation");
                    }
                    break;
                }
                // A move number may stick to its move, as in "1.e4" or "3...Nf6".
                Matcher number = MOVE_NUMBER.matcher(word);
                if (number.lookingAt()) {
                    word = word.substring(number.end());
                }
                while (word.startsWith(".")) {
                    word = word.substring(1);
                }
                // "e.p." may stand apart from its en-passant capture.
                if (!word.isEmpty() && !word.equals("e.p.")) {
                    readMove(frame, word);
                }
            }
        }

        final List<Ply> mainLine = main.plies;
        return new Game(tags, new Position(ChessBoard.toFen(startKey)), main.leadingComment,
                (listener, withLines) -> traverse(mainLine, listener, withLines, 0, 1));
    }

    private static void traverse(List<Ply> plies, GameListener listener, boolean withLines, int level, int plyNumber) {
        for (Ply ply : plies) {
            listener.notifyMove(ply.move, ply.nags, ply.comment, plyNumber, level);
            if (withLines) {
                for (List<Ply> variation : ply.lines) {
                    listener.notifyLineStart(level + 1);
                    traverse(variation, listener, true, level + 1, plyNumber);
                    listener.notifyLineEnd(level + 1);
                }
            }
            plyNumber++;
        }
    }

    private void readMove(Frame frame, String word) {
        // Check, mate and annotation marks follow the move; "!" and "?" marks are NAGs 1 to 6.
        short suffixNag = 0;
        for (int i = 0; i < SUFFIX_NAGS.length && suffixNag == 0; i++) {
            if (word.endsWith(SUFFIX_NAGS[i])) {
                suffixNag = SUFFIX_NAG_VALUES[i];
                word = word.substring(0, word.length() - SUFFIX_NAGS[i].length());
            }
        }
        while (word.endsWith("+") || word.endsWith("#")) {
            word = word.substring(0, word.length() - 1);
        }
        if (word.endsWith("e.p.")) {
            word = word.substring(0, word.length() - 4);
        }

        ChessBoard board = frame.board;
        boolean white = board.isWhiteToMove();
        ChessCoordinate from;
        ChessCoordinate to;
        int promo = Chess.NO_PIECE;
        char promoChar = 'x';

        if (word.equals("O-O") || word.equals("0-0") || word.equals("O-O-O") || word.equals("0-0-0")) {
            from = board.findKing(white);
            to = new ChessCoordinate(from.file + (word.length() > 3 ? -2 : 2), from.rank);
            if (to.isOffBoard() || !SanWriter.legalMoves(board, from).contains(to)) {
                throw error("illegal castling " + word);
            }
        } else {
            Matcher m = SAN.matcher(word);
            if (!m.matches()) {
                throw error("not a move: " + word);
            }
            char piece = m.group(1) == null ? 'P' : m.group(1).charAt(0) == 'N' ? 'H' : m.group(1).charAt(0);
            if (!white) {
                piece = Character.toLowerCase(piece);
            }
            to = ChessCoordinate.fromFileRank(m.group(4).charAt(0), m.group(4).charAt(1));
            List<ChessCoordinate> candidates = new ArrayList<>();
            for (ChessCoordinate square : board.getPieceSquares(white)) {
                if (board.pieceAt(square) != piece
                        || m.group(2) != null && square.file != m.group(2).charAt(0) - 'a'
                        || m.group(3) != null && square.rank != m.group(3).charAt(0) - '1') {
                    continue;
                }
                if (SanWriter.legalMoves(board, square).contains(to)) {
                    candidates.add(square);
                }
            }
            if (candidates.size() != 1) {
                throw error((candidates.isEmpty() ? "illegal move " : "ambiguous move ") + word);
            }
            from = candidates.get(0);

            boolean promotes = SanWriter.isPromotion(board, from, to);
            if (m.group(6) != null && !promotes) {
                throw error("promotion on a move that promotes nothing: " + word);
            }
            if (promotes) {
                // A promotion written without its piece becomes a queen.
                char letter = m.group(6) == null ? 'Q' : Character.toUpperCase(m.group(6).charAt(0));
                promo = "-NBRQ".indexOf(letter); // Chess.KNIGHT to Chess.QUEEN
                promoChar = letter == 'N' ? 'H' : letter;
                if (!white) {
                    promoChar = Character.toLowerCase(promoChar);
                }
            }
        }

        frame.beforeLast = copy(board);
        board.applyMove(from, to, promoChar);
        Ply ply = new Ply(new Move(from.file + 8 * from.rank, to.file + 8 * to.rank, promo));
        if (suffixNag != 0) {
            ply.nags = new short[] {suffixNag};
        }
        // A comment written at the start of a variation goes with its first move; the main line's is
        // the game's comment.
        if (frame.variation && frame.plies.isEmpty() && frame.leadingComment != null) {
            ply.comment = frame.leadingComment;
        }
        frame.plies.add(ply);
    }

    /** A comment belongs to the move before it; one before the first move of the game is the game's comment. */
    private void addComment(Frame frame, String text) {
        text = text.trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            return;
        }
        if (frame.plies.isEmpty()) {
            frame.leadingComment = frame.leadingComment == null ? text : frame.leadingComment + " " + text;
        } else {
            Ply last = frame.plies.get(frame.plies.size() - 1);
            last.comment = last.comment == null ? text : last.comment + " " + text;
        }
    }

    private void addNag(Frame frame, short nag) {
        if (frame.plies.isEmpty()) {
            return;
        }
        Ply last = frame.plies.get(frame.plies.size() - 1);
        last.nags = Arrays.copyOf(last.nags, last.nags.length + 1);
        last.nags[last.nags.length - 1] = nag;
    }

    private static boolean isResult(String word) {
        return word.equals("1-0") || word.equals("0-1") || word.equals("1/2-1/2") || word.equals("*");
    }

    private static ChessBoard copy(ChessBoard board) {
        return ChessBoard.decode(ChessBoard.encode(board));
    }

    private void readTag(Map<String, String> tags) throws IOException {
        read();
        skipSpace();
        StringBuilder tagName = new StringBuilder();
        while (peek() != -1 && (Character.isLetterOrDigit(peek()) || peek() == '_')) {
            tagName.append((char) read());
        }
        skipSpace();
        if (tagName.length() == 0 || read() != '"') {
            throw error("bad tag pair");
        }
        StringBuilder value = new StringBuilder();
        int c;
        while ((c = read()) != '"') {
            if (c == -1 || c == '\n') {
                throw error("tag value not closed");
            }
            if (c == '\\') {
                c = read();
            }
            value.append((char) c);
        }
        skipSpace();
        if (read() != ']') {
            throw error("tag pair not closed");
        }
        tags.put(tagName.toString(), value.toString());
    }

    /** Reads up to the end character, which is consumed; the stream's end is an error only when required. */
    private String readUntil(int end, boolean required) throws IOException {
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = read()) != end) {
            if (c == -1) {
                if (required) {
                    throw error("comment not closed");
                }
                break;
            }
            text.append((char) c);
        }
        return text.toString();
    }

    private String readWord() throws IOException {
        StringBuilder word = new StringBuilder();
        int c;
        while ((c = read()) != -1 && !isSpace(c) && "{}()[];$\"".indexOf(c) < 0) {
            word.append((char) c);
        }
        unread(c);
        return word.toString();
    }

    /** Skips white space, '%' escape lines and comments before a game; returns the comments, null when none. */
    private String skipBetweenGames() throws IOException {
        String comments = null;
        while (true) {
            skipSpace();
            int c = peek();
            if (c != '{' && c != ';') {
                return comments;
            }
            read();
            String text = readUntil(c == '{' ? '}' : '\n', false).trim().replaceAll("\\s+", " ");
            if (!text.isEmpty()) {
                comments = comments == null ? text : comments + " " + text;
            }
        }
    }

    private void skipSpace() throws IOException {
        int c;
        while (true) {
            c = read();
            if (c == '%' && atLineStartBefore) {
                readUntil('\n', false);
            } else if (c == -1 || !isSpace(c)) {
                break;
            }
        }
        unread(c);
    }

    /** After an error: moves on past the game's result, or to the next line that starts with '[', or to the end. */
    private void skipRestOfGame() {
        try {
            int c;
            while ((c = read()) != -1) {
                if (c == '[' && atLineStartBefore) {
                    unread(c);
                    return;
                } else if (c == '{') {
                    readUntil('}', false);
                } else if (c == ';') {
                    readUntil('\n', false);
                } else if (!isSpace(c)) {
                    unread(c);
                    String word = readWord();
                    if (isResult(word)) {
                        return;
                    }
                    if (word.isEmpty()) {
                        read();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isSpace(int c) {
        return Character.isWhitespace(c) || c == '\uFEFF';
    }

    private int read() throws IOException {
        int c = in.read();
        atLineStartBefore = atLineStart;
        atLineStart = c == '\n';
        if (c == '\n') {
            line++;
        }
        return c;
    }

    private void unread(int c) throws IOException {
        if (c != -1) {
            in.unread(c);
            atLineStart = atLineStartBefore;
            if (c == '\n') {
                line--;
            }
        }
    }

    private int peek() throws IOException {
        int c = in.read();
        if (c != -1) {
            in.unread(c);
        }
        return c;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(name + ":" + line + ": " + message);
    }
}
