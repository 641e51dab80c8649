// Stand-in for Chesspresso's Move (not served on Maven Central): one move of a game read by the PGN replacement,
// as from square, to square and promotion piece.
package chesspresso.move;

import chesspresso.Chess;

public class Move {
    private final int fromSqi;
    private final int toSqi;
    private final int promo;

    /** Squares as Chess.sqiToStr numbers them; promo is a Chess piece, NO_PIECE when the move promotes nothing. */
    public Move(int fromSqi, int toSqi, int promo) {
        this.fromSqi = fromSqi;
        this.toSqi = toSqi;
        this.promo = promo;
    }

    public int getFromSqi() {
        return fromSqi;
    }

    public int getToSqi() {
        return toSqi;
    }

    public boolean isPromotion() {
        return promo != Chess.NO_PIECE;
    }

    public int getPromo() {
        return promo;
    }
}
