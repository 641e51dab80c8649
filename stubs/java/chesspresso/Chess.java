// Stand-in for Chesspresso's Chess (not served on Maven Central): the square and piece names the PGN replacement uses.
package chesspresso;

public class Chess {
    public static final int NO_PIECE = 0, KNIGHT = 1, BISHOP = 2, ROOK = 3, QUEEN = 4;

    private static final String PIECE_CHARS = "-nbrq";

    /** Square index 0 (a1) to 63 (h8), file first: 28 gives "e4". */
    public static String sqiToStr(int sqi) {
        return "" + (char) ('a' + sqi % 8) + (char) ('1' + sqi / 8);
    }

    /** The piece letter in lower case, as UCI writes a promotion: QUEEN gives 'q'. */
    public static char pieceToChar(int piece) {
        return PIECE_CHARS.charAt(piece);
    }
}
