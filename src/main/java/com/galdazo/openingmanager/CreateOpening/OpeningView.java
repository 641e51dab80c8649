package com.galdazo.openingmanager.CreateOpening;

import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.presenter.View;

import java.util.ArrayList;

/**
 * Implemented by the screen. showTranspositions is called only with a non-empty list for the current node.
 */
public interface OpeningView extends View {
    public void showNode(MoveNode head);
    public void showStep(MoveNode head, ChessMove move, boolean isUndo);
    public void showPosition(MoveNode head, ChessBoard board, boolean perspective);
    public void setAddingMovesEnabled(boolean enabled);
    public void showTranspositions(MoveNode node, ArrayList<OpeningEntry> entries);
}
