package com.galdazo.openingmanager.sync;

import com.galdazo.openingmanager.client.model.Move;

/**
 * A cross-opening move that could not be linked yet: the server move, the local row id of the
 * position it leaves, and its index in that position's server move list. Sorts by index.
 */
public class PendingMove implements Comparable<PendingMove> {
    public Move move;
    public long fromPosId;
    public int index;

    public PendingMove(Move move, long fromPosId, int index) {
        this.move = move;
        this.fromPosId = fromPosId;
        this.index = index;
    }

    @Override
    public int compareTo(PendingMove other) {
        return Integer.compare(index, other.index);
    }
}
