/*
 * Keeps played moves on an undo stack and taken-back moves on a redo stack; undo and redo pop the
 * top entry, push it onto the other stack and return it, or return null when their source stack is
 * empty.
 */
package com.galdazo.openingmanager.board;

import android.util.Pair;

import java.util.Stack;

public class MoveHistory {
//    Undo/redo stacks regarding the moves made by both players.
    private Stack<Pair<MoveDetails, SanWriter.MoveType>> undoStack;
    private Stack<Pair<MoveDetails, SanWriter.MoveType>> redoStack;

    public MoveHistory() {
        undoStack = new Stack<>();
        redoStack = new Stack<>();
    }

    private void clearRedo() {
        redoStack = new Stack<>();
    }

    public void push(MoveDetails details, SanWriter.MoveType moveType) {
        // A newly played move discards every taken-back move, so redo can never replay a move from
        // an abandoned line.
        clearRedo();
        undoStack.push(new Pair<>(details, moveType));
    }

    public boolean canClaimDraw() {
        // Always false, so ChessGame.updateState never reports a claimable draw.
        return false;
    }

//    Redo function
    public Pair<MoveDetails, SanWriter.MoveType> redo() {
        if (redoStack.empty()) return null;
        undoStack.push(redoStack.pop());
        return undoStack.peek();
    }

//    Undo function
    public Pair<MoveDetails, SanWriter.MoveType> undo() {
        if (undoStack.empty()) return null;
        redoStack.push(undoStack.pop());
        return redoStack.peek();
    }
}
