// Stand-in for Chesspresso's Position (not served on Maven Central): a position of a game read by the PGN replacement.
package chesspresso.position;

public class Position {
    private final String fen;

    public Position(String fen) {
        this.fen = fen;
    }

    public String getFEN() {
        return fen;
    }
}
