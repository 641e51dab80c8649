// Stand-in for Chesspresso's Game (not served on Maven Central): one game read by the PGN replacement (PGNReader),
// with its tags, start position, opening comment and move tree.
package chesspresso.game;

import chesspresso.position.Position;

import java.util.Map;
import java.util.function.BiConsumer;

public class Game {
    private final Map<String, String> tags;
    private final Position startPosition;
    private final String comment;
    private final BiConsumer<GameListener, Boolean> moveText;

    /** moveText replays the moves to a listener, with or without the variations. */
    public Game(Map<String, String> tags, Position startPosition, String comment,
                BiConsumer<GameListener, Boolean> moveText) {
        this.tags = tags;
        this.startPosition = startPosition;
        this.comment = comment;
        this.moveText = moveText;
    }

    /** The tag value as written, null when the game has no such tag. */
    public String getEvent() {
        return tags.get("Event");
    }

    public String getWhite() {
        return tags.get("White");
    }

    public String getBlack() {
        return tags.get("Black");
    }

    /** The comment written before the first move, null when none. */
    public String getComment() {
        return comment;
    }

    /** The stand-in has no move navigation, so the game always stands at its start. */
    public void gotoStart() {
    }

    public Position getPosition() {
        return startPosition;
    }

    /** Notifies every move in PGN order; with withLines each variation comes right after the move it replaces. */
    public void traverse(GameListener listener, boolean withLines) {
        moveText.accept(listener, withLines);
    }
}
