package com.galdazo.openingmanager.AllOpenings.knight;

import com.galdazo.openingmanager.editor.ChessMove;

import java.util.List;

/**
 * What the knight search is asked to do, and what it finds.
 */
public class KnightSearchModels {

    /**
     * searchAll takes every opening of the current account and ignores openingIds. maxMoves is the
     * number of half moves from an opening's root the search looks at, minGames the number of games
     * a move must have been played in to count.
     */
    public static class SearchParams {
        public boolean searchAll;
        public long[] openingIds;
        public int maxMoves;
        public int minGames;

        public SearchParams(boolean searchAll, long[] openingIds, int maxMoves, int minGames) {
            this.searchAll = searchAll;
            this.openingIds = openingIds;
            this.maxMoves = maxMoves;
            this.minGames = minGames;
        }
    }

    /**
     * A move the explorer knows and the opening lacks. moves is the path from the opening's root,
     * ending with the missing move, so replaying it in the editor reaches the gap.
     */
    public static class SearchGap {
        public long opening;
        public String openingName;
        /** The side the opening is played with. */
        public boolean white;
        public List<ChessMove> moves;
        /** The moves in SAN, separated by spaces. */
        public String notation;
        /** The number of games the missing move was played in. */
        public int games;

        public SearchGap(long opening, String openingName, boolean white, List<ChessMove> moves, String notation, int games) {
            this.opening = opening;
            this.openingName = openingName;
            this.white = white;
            this.moves = moves;
            this.notation = notation;
            this.games = games;
        }
    }
}
