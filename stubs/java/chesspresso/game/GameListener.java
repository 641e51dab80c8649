// Stand-in for Chesspresso's GameListener (not served on Maven Central): told each move and variation of a game, in PGN order.
package chesspresso.game;

import chesspresso.move.Move;

public interface GameListener {
    /** A variation (an alternative to the move just notified) starts; level 1 is a variation of the main line. */
    void notifyLineStart(int level);

    /** The variation opened by the matching notifyLineStart ends. */
    void notifyLineEnd(int level);

    /** One move with its NAGs (never null) and the comment after it (null when none); plyNumber counts from 1. */
    void notifyMove(Move move, short[] nags, String comment, int plyNumber, int level);
}
