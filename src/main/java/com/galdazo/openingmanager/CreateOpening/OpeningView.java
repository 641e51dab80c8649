package com.galdazo.openingmanager.CreateOpening;

import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.presenter.View;

import java.util.ArrayList;

/**
 * Implemented by the screen. showMoves is called only with a non-empty list for the current node.
 */
public interface OpeningView extends View {
    public void showOpening(MoveNode head);
    public void showComment(MoveNode head, ChessMove move, boolean isUndo);
    public void showPosition(MoveNode head, ChessBoard board, boolean perspective);
    public void setFlag(boolean auto);
    public void showMoves(MoveNode node, ArrayList<OpeningEntry> entries);
}
