package com.galdazo.openingmanager.board;

/** A class representing a board square. Its integers file and rank
 * are public. */
public class ChessCoordinate {
//    The letters of the 8 files.
    private static final char[] FILE_LETTERS = {'a','b','c','d','e','f','g','h'};

//    File & rank describing the coordinates of a chess square.
    public int file;
    public int rank;

    public ChessCoordinate(int file, int rank) {
        this.file = file;
        this.rank = rank;
    }

//    Creates a ChessCoordinate object given a file letter and rank digit as chars.
    public static ChessCoordinate fromFileRank(char file, char rank) {
        // A letter outside a-h gives file -1, which isOffBoard reports. Rank '1' to '8' becomes 0
        // to 7.
        return new ChessCoordinate("abcdefgh".indexOf(file),
                Integer.parseInt(String.valueOf(rank)) - 1);
    }

//    Parses the two-digit key produced by toString; "xx" means no square.
    public static ChessCoordinate fromKey(String key) {
        // Both characters must be digits, file then rank, as toString writes them: "42" is e3.
        // Anything else throws NumberFormatException.
        if (key.length() != 2)
            throw new IllegalArgumentException("Illegal String representation.");
        if (key.equals("xx"))
            return null;

        int file = Integer.parseInt(String.valueOf(key.charAt(0)));
        int rank = Integer.parseInt(String.valueOf(key.charAt(1)));

        return new ChessCoordinate(file, rank);
    }

//    Returns whether a ChessCoordinate stands in one of the corners of the board.
    public boolean isCorner() {
        return (file == 0 || file == 7)
                && (rank == 0 || rank == 7);
    }

//    Returns true if the ChessCoordinate resides outside the 8x8 chess board.
    public boolean isOffBoard() {
        return file < 0 || rank < 0 || file > 7 || rank > 7;
    }

//    Generates the notation for a ChessCoordinate by returning its attributes encoded in the alphanumerical notation.
    public String toNotation() {
        // Throws ArrayIndexOutOfBoundsException for a file outside 0..7.
        return FILE_LETTERS[file] + String.valueOf(rank + 1);
    }

    @Override
    public boolean equals(Object obj) {
//        Returns false if the given object is not even a ChessCoordinate object.
        if (!(obj instanceof ChessCoordinate)) {
            return false;
        }

        return file == ((ChessCoordinate) obj).file
                && rank == ((ChessCoordinate) obj).rank;
    }

    @Override
    public String toString() {
//        Generate the two-digit key of this square.
        String mapkey = "" + String.valueOf(file);
        // Gives two characters only for single-digit files and ranks, which covers every board
        // square.
        mapkey += String.valueOf(rank);

        return mapkey;
    }
}
