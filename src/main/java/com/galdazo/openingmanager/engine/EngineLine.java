/*
 * Describes one engine line: search depth, a score that is centipawns or moves to mate, the first
 * move and the principal variation. The reader reuses instances through update rather than
 * building new ones for each info line.
 */
package com.galdazo.openingmanager.engine;

import com.galdazo.openingmanager.editor.ChessMove;

import java.util.List;

/**
 * In StockfishEngine, moves holds the SAN strings returned by playMoves for the principal
 * variation.
 */
public class EngineLine {
    public int depth, score;
    public Analysis.ScoreType scoreType;
    public ChessMove move;
    public List<String> moves;

    public EngineLine(int depth, int score, Analysis.ScoreType scoreType, ChessMove move, List<String> moves) {
        this.depth = depth;
        this.score = score;
        this.scoreType = scoreType;
        this.move = move;
        this.moves = moves;
    }

    public float getPawnScore(boolean perspective) {
        // Scales centipawns to pawns and flips the sign when perspective is false: a score of 35
        // gives 0.35, or -0.35. scoreType is not consulted.
        return 0.01f * score * (perspective ? 1 : -1);
    }

    public void update(int depth, int score, Analysis.ScoreType scoreType, ChessMove move, List<String> moves) {
        this.depth = depth;
        this.score = score;
        this.scoreType = scoreType;
        this.move = move;
        this.moves = moves;
    }

    public boolean isMate(){return scoreType == Analysis.ScoreType.MATE;}
}
