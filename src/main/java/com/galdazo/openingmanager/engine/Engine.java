/*
 * Contract for a chess engine: start and stop it, feed it a position by FEN or by a single move,
 * and observe its state and analysis through LiveData.
 */
package com.galdazo.openingmanager.engine;

import androidx.lifecycle.LiveData;

import com.galdazo.openingmanager.editor.ChessMove;

public interface Engine {
    enum EngineState {
        SHUT_DOWN, STARTED, ERROR
    }

    void stop();
    void start();
    void sendMove(ChessMove move);
    void sendFen(String fen);
    LiveData<EngineState> getState();
    LiveData<Analysis> getAnalysis();
}
