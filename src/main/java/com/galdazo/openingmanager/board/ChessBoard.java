package com.galdazo.openingmanager.board;

import com.galdazo.openingmanager.editor.ChessMove;

import java.util.ArrayList;

/**
 * A chess board holding all information about the game.
 */

public class ChessBoard {
    /** Initial layout of a chess board by default, indexed [file][rank]. */
    static final char[][] INITIAL_LAYOUT = {
//        The x values are used for an empty square on the board.
        {'R','P','x','x','x','x','p','r'},
        {'H','P','x','x','x','x','p','h'},
        {'B','P','x','x','x','x','p','b'},
        {'Q','P','x','x','x','x','p','q'},
        {'K','P','x','x','x','x','p','k'},
        {'B','P','x','x','x','x','p','b'},
        {'H','P','x','x','x','x','p','h'},
        {'R','P','x','x','x','x','p','r'}
    };

    /** Board layout indexed [file][rank]; 'x' marks an empty square. */
    private char[][] squares;
    /** Indicate turn: {@code true} if it's white to move,
     *  {@code false} if it's black.  */
    private boolean whiteToMove;
    /** Indicates whether castling is permitted: {@code true} means
     * castling is permitted on that side, {@code false} is not permitted.
     * In order:
     * <ol>
     *     <li>White Kingside</li>
     *     <li>White Queenside</li>
     *     <li>Black Kingside</li>
     *     <li>Black Queenside</li>
     * </ol>
     */
    private boolean[] castlingRights;
    /** Set when a pawn just did a two-square advance next to an
     * enemy pawn to indicate en-passant is possible. */
    private ChessCoordinate enPassantSquare;

    /**
     * Creates a new board with the pieces in the initial position.
     */
    public ChessBoard() {
//        initializes the squares variable with the values defined in INITIAL_LAYOUT.
        initSquares();
//        White to move, all castling rights available, no en-passant square.
        whiteToMove = true;
        castlingRights = new boolean[] {true, true, true, true};
        enPassantSquare = null;
    }

    /**
     * The arrays are kept as given, without copying, so later changes by the caller show on this
     * board. squares must be indexed [file][rank] with 'x' for empty squares, castlingRights has
     * four entries in the field's order, and a null en-passant square means there is none.
     */
    public ChessBoard(char[][] squares,
                      boolean[] castlingRights,
                      ChessCoordinate enPassantSquare,
                      boolean whiteToMove) {
        this.squares = squares;
        this.castlingRights = castlingRights;
        this.enPassantSquare = enPassantSquare;
        this.whiteToMove = whiteToMove;
    }

//    Returns a chess board object from a string encoding with the standard a1, h8 ordering of encodes, castling rights, and en passant square.
    public static ChessBoard decode(String encoding) {
        // The encoding ends with a fixed 7-character tail: two en-passant key characters, four
        // castling digits and one turn digit. For the initial position it is
        // "RHBQKBHRPPPPPPPP32pppppppprhbqkbhrxx11111": the last '1' is white to move, "1111" is
        // all castling rights and "xx" is no en-passant square.
        boolean whiteToMove = encoding.charAt(encoding.length() - 1) == '1';
        boolean[] castlingRights = new boolean[4];
        for (int i = 0; i < 4; i++) {
            castlingRights[i] = encoding.charAt(encoding.length() - 5 + i) == '1';
        }
        ChessCoordinate enPassantSquare = ChessCoordinate.fromKey(
                encoding.substring(encoding.length() - 7,
                        encoding.length() - 5));
        // The rest lists squares a1, b1, ..., h1, a2, ..., h8. A number stands for that many empty
        // squares; it may run over rank ends and have several digits, like "32".
        encoding = encoding.substring(0, encoding.length() - 7);

        char[][] boardRepresentation = new char[8][8];
        int boardRepresentationIndex = 0;
        int encodingIndex = 0;
        String skippedEmptyTiles = "";
        // Stops after exactly 64 squares, so characters left over are ignored. An encoding that
        // ends early throws StringIndexOutOfBoundsException.
        while (boardRepresentationIndex < 64) {
            char currentChar;
            // Collects all consecutive digits, so "32" is read as one count; the first non-digit
            // is left unconsumed.
            do {
                currentChar = encoding.charAt(encodingIndex);
                if (Character.isDigit(currentChar)) {
                    skippedEmptyTiles += currentChar;
                    encodingIndex++;
                }
                else {
                    break;
                }

            } while (encodingIndex != encoding.length());
            // With no digits read, currentChar is a piece letter and is consumed. Otherwise the
            // empty squares are filled, and the letter after the digits is read on the next pass.
            if (skippedEmptyTiles.equals("")) {
                boardRepresentation[boardRepresentationIndex % 8][boardRepresentationIndex / 8] = currentChar;
                boardRepresentationIndex++;
                encodingIndex++;
            }
            else {
                int numEmptyTiles = Integer.parseInt(skippedEmptyTiles);
                // A count larger than the squares left throws ArrayIndexOutOfBoundsException.
                while (numEmptyTiles > 0) {
                    boardRepresentation[boardRepresentationIndex % 8][boardRepresentationIndex / 8] = 'x';
                    boardRepresentationIndex++;
                    numEmptyTiles--;
                }
                skippedEmptyTiles = "";
            }
        }

        return new ChessBoard(boardRepresentation, castlingRights, enPassantSquare, whiteToMove);
    }

//    Returns an encoding string from a chess board object with the standard a1, h8 ordering of encodes, castling rights, and en passant square baked in at the back.
    public static String encode(ChessBoard board) {
        char[][] squares = board.squares;

        String result = "";
        int emptyCount;
        // Same square order as decode: index i is file i % 8, rank i / 8, so a1..h1 come first.
        // Runs of empty squares are counted across rank ends, so the four empty middle ranks of
        // the start position become "32".
        for (int i = 0; i < 64; i++) {
            if (squares[i % 8][i / 8] == 'x') {
                emptyCount = 1;
                while (i + 1 < 64 && squares[(i + 1) % 8][(i + 1) / 8] == 'x') {
                    emptyCount++;
                    i++;
                }
                result += emptyCount;
            }
            else {
                result += squares[i % 8][i / 8];
            }
        }
        if (board.enPassantSquare == null) {
            result += "xx";
        }
        else {
            // Appends toString(), the two-digit file-rank key: e3 gives "42", which fromKey reads
            // back.
            result += board.enPassantSquare;
        }

        boolean[] castlingRights = board.getCastlingRights();
        for (int i = 0; i < 4; i++) {
            if (castlingRights[i]) {
                result += "1";
            }
            else {
                result += "0";
            }
        }

        if (board.whiteToMove) {
            result += "1";
        }
        else {
            result += "0";
        }

        return result;
    }

    // Updates castling rights according to the given move

    private void updateCastlingRights(ChessCoordinate from, ChessCoordinate to) {
        // Must run before the move is applied, because it reads the piece still on from and uses
        // whiteToMove before the turn flips. Any king move drops both rights of the side to move.
        // A move onto a corner, such as a capture of the rook there, drops that corner's right.
        if (to.isCorner()) {
            castlingRights[(to.rank == 0 ? 0 : 2) + (to.file == 0 ? 1 : 0)] = false;
        }
        if (isKing(from.file, from.rank)) {
            if (whiteToMove) {
                castlingRights[0] = false;
                castlingRights[1] = false;
            } else {
                castlingRights[2] = false;
                castlingRights[3] = false;
            }
        } else if (isRook(from.file, from.rank)) {
            // Only a rook leaving its own back-rank corner drops a right: a1 queenside and h1
            // kingside for white, a8 and h8 for black.
            if (!from.isCorner()) return;
            if (whiteToMove) {
                if (from.rank == 0) {
                    if (from.file == 0) {
                        castlingRights[1] = false;
                    } else if (from.file == 7) {
                        castlingRights[0] = false;
                    }
                }
            } else {
                if (from.rank == 7) {
                    if (from.file == 0) {
                        castlingRights[3] = false;
                    } else if (from.file == 7) {
                        castlingRights[2] = false;
                    }
                }
            }
        }
    }

//    This method checks that the turn indicated by a String value representing a chessboard is the one used.
    public static boolean turnMatches(boolean whiteToMove, String encoding) {
        // Reads the last character, which is the turn digit of the encode format, not a FEN turn
        // field.
        return (encoding.charAt(encoding.length() - 1) == '1' == whiteToMove);
    }

//    Manages generating a board from an FEN String containing piece arrangements, turns, castling rights and available en passants.
    public static ChessBoard fromFen(String fen) {
        // Starts from the initial board, but every square, the turn and all castling rights are
        // overwritten below.
        ChessBoard board = new ChessBoard();
        char[] fenChar = fen.toCharArray();
        int index = 0;
        // FEN lists rank 8 first, so y counts down from 7. Each digit is one run of 1 to 8 empty
        // squares; a rank that overflows makes setPiece throw IllegalArgumentException.
        for (int y = 7; y >= 0; y--) {
            for (int x = 0; x < 8; ) {
                if (Character.isDigit(fenChar[index])) {
                    int blanks = Integer.parseInt(String.valueOf(fenChar[index]));
                    for (int j = 0; j < blanks; j++) {
                        board.setPiece(new ChessCoordinate(x, y), 'x');
                        x++;
                    }
                    index++;
                } else {
                    ChessCoordinate c = new ChessCoordinate(x, y);
                    // Knights are stored as 'H' and 'h', so FEN's 'N' and 'n' are mapped here.
                    board.setPiece(c, (fenChar[index] == 'N') ? 'H' : (fenChar[index] == 'n') ? 'h' : fenChar[index]);
                    x++;
                    index++;
                }
            }
            // Skips the '/' after each rank, and after rank 1 the space before the turn field.
            index++;
        }
        board.whiteToMove = (fenChar[index] == 'w');
        // Skips the turn letter and the space after it.
        index += 2;
        boolean[] castlingRights = board.getCastlingRights();
        castlingRights[0] = false;
        castlingRights[1] = false;
        castlingRights[2] = false;
        castlingRights[3] = false;
        if (fenChar[index] == '-') {
            // Skips the '-' and the space after it.
            index += 2;
        }
        else {
            while (fenChar[index] != ' ' && fenChar[index] != '-') {
                switch (fenChar[index]) {
                    case 'K':
                        castlingRights[0] = true;
                        break;
                    case 'Q':
                        castlingRights[1] = true;
                        break;
                    case 'k':
                        castlingRights[2] = true;
                        break;
                    case 'q':
                        castlingRights[3] = true;
                        break;
                }
                index++;
            }
            index++;
        }
        // A square like "e3" gives file 4, rank 2. The halfmove and fullmove fields are not read.
        if (fenChar[index] != '-') {
            board.enPassantSquare = ChessCoordinate.fromFileRank(fenChar[index], fenChar[index + 1]);
        }
        return board;
    }

    /**
     * FENs that differ only in their move counters give the same string, since encode has no place
     * for them.
     */
    public static String normalizeFen(String fen) {
        return encode(fromFen(fen));
    }

    /**
     * Takes the internal encoding, not a FEN.
     */
    public static String toFen(String encoding) {
        ChessBoard board = decode(encoding);
        StringBuilder fen = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--) {
            int emptyCount = 0;
            for (int file = 0; file < 8; file++) {
                char piece = board.pieceAt(file, rank);
                // A pending run of empty squares is written before the next piece.
                if (emptyCount != 0 && piece != 'x') {
                    fen.append(emptyCount);
                    emptyCount = 0;
                }
                switch (piece) {
                    case 'H':
                        piece = 'N';
                        break;
                    case 'h':
                        piece = 'n';
                        break;
                    case 'x':
                        emptyCount++;
                        // continue skips the append, so an empty square only adds to the count.
                        continue;
                }
                fen.append(piece);
            }
            if (emptyCount > 0) {
                fen.append(emptyCount);
            }
            if (rank != 0) {
                fen.append('/');
            }
        }

        fen.append(' ');
        fen.append(board.isWhiteToMove() ? 'w' : 'b');

        fen.append(' ');
        boolean[] castlingRights = board.getCastlingRights();
        if (castlingRights[0]) {
            fen.append('K');
        }
        if (castlingRights[1]) {
            fen.append('Q');
        }
        if (castlingRights[2]) {
            fen.append('k');
        }
        if (castlingRights[3]) {
            fen.append('q');
        }
        // The last character is still the space appended above only when no right was written, and
        // FEN then needs '-'.
        if (fen.charAt(fen.length() - 1) == ' ') {
            fen.append('-');
        }

        fen.append(' ');
        ChessCoordinate enPassantSquare = board.enPassantSquare;
        if (enPassantSquare == null) {
            fen.append('-');
        }
        else {
            fen.append(enPassantSquare.toNotation());
        }

        // The encoding keeps no move counters, so halfmove 0 and fullmove 1 are always written.
        fen.append(' ').append('0');
        fen.append(' ').append('1');

        return fen.toString();
    }

    private void initSquares() {
//        Copies INITIAL_LAYOUT into a fresh 8x8 matrix representing the squares of the chessboard.
        squares = new char[8][8];
        // Copied square by square so that moves never write into the shared static INITIAL_LAYOUT.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                squares[x][y] = INITIAL_LAYOUT[x][y];
            }
        }
    }

    /**
     * Get square's piece.
     * @param file file
     * @param rank rank
     * @return the char holding the piece code on the given
     * square, or 'x' if there is no piece on that square.
     */
    public char pieceAt(int file, int rank) {
        // There is no bounds check here: a file or rank outside 0..7 throws
        // ArrayIndexOutOfBoundsException, while the ChessCoordinate overload throws
        // IllegalArgumentException.
        return squares[file][rank];
    }

//    Same method where the coordinates are now provided as a whole.
    public char pieceAt(ChessCoordinate coordinate) {
        if (coordinate.isOffBoard())
            throw new IllegalArgumentException("ChessCoordinate specified is out of bounds");
        return squares[coordinate.file][coordinate.rank];
    }

    /**
     * Moves a piece from the given source location to the given
     * destination location.
     * @param source source square
     * @param destination destination square
     * @param promotionPiece piece placed on the destination if the move is a promotion
     */
    public MoveDetails applyMove(ChessCoordinate source, ChessCoordinate destination, char promotionPiece) {
        // Recorded before anything changes, so takeBackMove can restore the captured piece, the
        // en-passant square and the castling rights. The castlingRights array passed here is the
        // one updateCastlingRights then changes in place.
        MoveDetails moveDetails = new MoveDetails(source, destination,
                pieceAt(destination), promotionPiece, enPassantSquare, castlingRights);
//        updates the castling_rights according to the move being currently played.
        updateCastlingRights(source, destination);
        // castling
//        For castling, the rook is moved along the king's rank.
        if (SanWriter.isCastleMove(this, source, destination)) {
            // King e1 to c1 puts the rook from a1 on d1 (file 3). King e1 to g1 puts the rook from
            // h1 on f1 (file 5). takeBackMove restores using these fixed files.
            ChessCoordinate rookSource;
//            Queenside castling: the rook on file 0 goes next to the king's source square.
            if (source.file > destination.file) {
                setPiece(new ChessCoordinate(source.file - 1, source.rank),
                        pieceAt(0, source.rank));
                rookSource = new ChessCoordinate(0, source.rank);
            }
//            Kingside castling: the rook on file 7 goes next to the king's source square.
            else {
                setPiece(new ChessCoordinate(source.file + 1, source.rank),
                        pieceAt(7, source.rank));
                rookSource = new ChessCoordinate(7, source.rank);
            }
//            Empties the square where the rook was previously located.
            setPiece(rookSource, 'x');
        }
        // en passant
        if (isPawn(source.file, source.rank) && isEnPassantSquare(destination.file, destination.rank)) {
//            Removes the pawn captured en passant.
            setPiece(new ChessCoordinate(destination.file, source.rank), 'x');
        }
        // update enPassantSquare
//        Cleared here; set again only after a two-square pawn advance next to an enemy pawn.
        enPassantSquare = null;
        // Runs before the pawn leaves source, because isWhitePiece(source) throws on an empty
        // square. For e2-e4 the midpoint is rank 1 + 2 / 2 = 2, which is e3.
        if (isPawn(source.file, source.rank) && Math.abs(source.rank - destination.rank) == 2) {
            ChessCoordinate[] adjacentSquares = {
                    new ChessCoordinate(source.file + 1, destination.rank),
                    new ChessCoordinate(source.file - 1, destination.rank)
            };

            checkAdjacentPawns:
            for (ChessCoordinate coordinate : adjacentSquares) {
                // isOffBoard is tested first, so isPawn never indexes file -1 or 8 for an a- or
                // h-file pawn. Pawns of the mover's own color are skipped.
                if (coordinate.isOffBoard() || !isPawn(coordinate.file, coordinate.rank) ||
                        hasPieceOfColor(coordinate, isWhitePiece(source))) {
//                    Goes to the next adjacent square to check if it can allow for an en-passant move.
                    continue checkAdjacentPawns;
                }
//                Sets the current enPassantSquare from the move played.
                enPassantSquare = new ChessCoordinate(source.file,
                                    source.rank + (destination.rank - source.rank) / 2);
//                Leaves the loop.
                break;
            }
        }

//        Sets the moved piece, or the promotion piece, on the destination square.
        if (SanWriter.isPromotion(this, source, destination)) {
            setPiece(destination, promotionPiece);
        }
        else {
            // pieceAt(source) is read before the source square is emptied below.
            setPiece(destination, pieceAt(source));
        }
//        Empties the source square.
        setPiece(source, 'x');

        // toggle move turn
        whiteToMove = !whiteToMove;

        return moveDetails;
    }

    /**
     * Moves a piece from the given source location to the given
     * destination location.
     * @param chessMove the move to be played
     */
//    Takes as arguement an object containing the informations of a move (source, destination, promotion piece)
    public MoveDetails applyMove(ChessMove chessMove) {
        return applyMove(chessMove.getFrom(), chessMove.getTo(), chessMove.getPromotion());
    }

    /**
     * Returns a list of coordinates of either black or white pieces.
     * @param forWhite If {@code true} the white pieces, otherwise the black ones
     * @return list of the board squares
     */
    public ArrayList<ChessCoordinate> getPieceSquares(boolean forWhite) {
        ArrayList<ChessCoordinate> squares = new ArrayList<>();
        if (forWhite) {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    // isEmpty is tested first because isWhitePiece throws on an empty square.
                    // Squares are listed in the order a1, a2, ..., h8.
                    if (!isEmpty(x, y) && isWhitePiece(x, y)) {
                        squares.add(new ChessCoordinate(x, y));
                    }
                }
            }
        } else {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (!isEmpty(x, y) && !isWhitePiece(x, y)) {
                        squares.add(new ChessCoordinate(x, y));
                    }
                }
            }
        }
        return squares;
    }

    /**
     * Sets the piece on the given square ('x' for an empty square).
     * @param square  square
     * @param piece piece
     */
    public void setPiece(ChessCoordinate square, char piece) {
        if (square.isOffBoard())
            throw new IllegalArgumentException("ChessCoordinate specified is out of bounds");
        squares[square.file][square.rank] = piece;
    }

    /**
     * Takes back the given move, restoring the previous position.
     * @param details Movement details to take back.
     * @param moveType Type of the movement
     */
    public void takeBackMove(MoveDetails details, SanWriter.MoveType moveType) {
        ChessCoordinate source = details.getFrom(),
                destination = details.getTo();

        switch (moveType) {
            case REGULAR:
                // Moves the piece back and restores the destination content that applyMove
                // recorded, either a captured piece or 'x'.
                setPiece(source, pieceAt(destination));
                setPiece(destination, details.getCapturedPiece());
                break;
//            The promoted piece is turned back into a pawn of its color on the source square.
            case PROMOTION:
                setPiece(source, pieceAt(destination));
                setPiece(destination, details.getCapturedPiece());
                // source now holds the promoted piece, and its color picks the pawn letter.
                if (this.isWhitePiece(source)) {
                    setPiece(source, 'P');
                }
                else {
                    setPiece(source, 'p');
                }
                break;
            // The rook files 3 and 5 match where applyMove put the rook only for a king that
            // started on file 4.
            case CASTLE:
//                Sets the king back to its source.
                setPiece(source, pieceAt(destination));
                setPiece(destination, details.getCapturedPiece());
//                Sets the rook back to its corner.
                if (source.file > destination.file) {
//                    Queen side castling
                    setPiece(new ChessCoordinate(0, source.rank),
                            pieceAt(3, source.rank));
//                    Empties the square the rook had castled to.
                    setPiece(new ChessCoordinate(3, source.rank), 'x');
                }
                else {
//                    King side castling
                    setPiece(new ChessCoordinate(7, source.rank),
                            pieceAt(5, source.rank));
//                    Empties the square the rook had castled to.
                    setPiece(new ChessCoordinate(5, source.rank), 'x');
                }
                break;
            case EN_PASSENT:
                setPiece(source, pieceAt(destination));
//                Restores the previous content of the destination square.
                setPiece(destination, details.getCapturedPiece());

                // The captured pawn stood on the destination file and the source rank, beside the
                // capturing pawn.
                if (this.isWhitePiece(source)) {
//                    The pawn captured by white was black, hence the 'p' character in the corresponding square.
                    setPiece(new ChessCoordinate(destination.file, source.rank), 'p');
                }
                else {
                    setPiece(new ChessCoordinate(destination.file, source.rank), 'P');
                }
                break;
        }

        // The en-passant square and castling rights are taken from details, not recomputed. The
        // rights are copied, because later moves change the board's array in place and details
        // stays on the redo stack.
        enPassantSquare = details.getEnPassantSquare();
        castlingRights = details.getCastlingRights().clone();
        // toggle move turn
        whiteToMove = !whiteToMove;
    }

    public boolean hasPieceOfColor(ChessCoordinate coordinate, boolean white) {
        // Throws IllegalArgumentException on an empty square, through isWhitePiece.
        return isWhitePiece(coordinate) && white || isBlackPiece(coordinate) && !white;
    }

    /**
     * Returns the live array, so writes through it change the board.
     */
    public char[][] getSquares() {
        return squares;
    }

    /**
     * Returns the ChessCoordinate of a king of the color passed as a parameter.
     * @param white whether it's white's king.
     * @return white or black king's ChessCoordinate
     */
    public ChessCoordinate findKing(boolean white) {
//        Deals with the case where it's white's king.
        if (white) {
            for(int x = 0; x < 8; x++) {
                for(int y = 0; y < 8; y++) {
                    if (pieceAt(x, y) == 'K') { return new ChessCoordinate(x, y); }
                }
            }
            // ChessGame.updateState calls this for the side to move, so a board without that king
            // fails there.
            throw new IllegalStateException("There is no white king on the board");
//        Deals with the case where it's black's king.
        } else {
            for(int x = 0; x < 8; x++) {
                for(int y = 0; y < 8; y++) {
                    if (pieceAt(x, y) == 'k') { return new ChessCoordinate(x, y); }
                }
            }
            throw new IllegalStateException("There is no black king on the board");
        }
    }

    public boolean isBishop(int x, int y) {
        return squares[x][y] == 'b' || squares[x][y] == 'B';
    }

    public boolean isBlackPiece(ChessCoordinate source) {
        if (isEmpty(source))
            throw new IllegalArgumentException("Neither a white nor a black piece on this square.");
        // Empty squares throw before this test, so 'x' never reaches it.
        if ("prhbkq".contains(String.valueOf(squares[source.file][source.rank]))) {
            return true;
        }
        return false;
    }

    public boolean[] getCastlingRights() {
        // This is the live array; fromFen and updateCastlingRights write through it.
        return castlingRights;
    }

    public boolean isWhiteToMove() {
        return whiteToMove;
    }

    public boolean isEmpty(int x, int y) {
        return squares[x][y] == 'x';
    }

    public boolean isEmpty(ChessCoordinate source) {
        return squares[source.file][source.rank] == 'x';
    }

    public boolean isEnPassantSquare(int x, int y) {
        return enPassantSquare != null && x == enPassantSquare.file && y == enPassantSquare.rank;
    }

    public boolean isWhitePiece(ChessCoordinate source) {
        if (isEmpty(source))
            throw new IllegalArgumentException("Neither a white nor a black piece on this square.");
        if ("PRHBKQ".contains(String.valueOf(squares[source.file][source.rank]))) {
            return true;
        }
        return false;
    }

    public boolean isKing(int x, int y) {
        return squares[x][y] == 'k' || squares[x][y] == 'K';
    }

    public boolean isKnight(int x, int y) {
        return squares[x][y] == 'h' || squares[x][y] == 'H';
    }

    public boolean isPawn(int x, int y) {
        return squares[x][y] == 'p' || squares[x][y] == 'P';
    }

    public boolean isQueen(int x, int y) {
        return squares[x][y] == 'q' || squares[x][y] == 'Q';
    }

    public boolean isRook(int x, int y) {
        return squares[x][y] == 'r' || squares[x][y] == 'R';
    }

    public boolean isWhitePiece(int x, int y) {
        return isWhitePiece(new ChessCoordinate(x, y));
    }
}
