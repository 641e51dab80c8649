/*
 * Contract for an editor that walks and edits an opening's move tree. It navigates by undo, redo
 * and forced moves, and reports the current node, its key and whether it is stored. It adds,
 * reorders or deletes the moves below that node, and reloads the tree after children are cleared.
 */
package com.galdazo.openingmanager.editor;

import com.galdazo.openingmanager.board.ChessBoard;

public interface BoardEditor {
	ChessBoard getBoardState();
	void setAllowingMoves(boolean allowing);
	boolean isAllowingMoves();
	ChessMove undo();
	ChessMove redo();
	boolean isOnValidNode();
	MoveNode getCurrentNode();
	String getOpeningName();
	boolean isMainLineNode(MoveNode node);
	boolean isPerspective();
	void setComment(String comment);
	ChessMove playForcedMove();
	boolean canAddMove();
	String getNodeKey(MoveNode node);
	boolean isValidNode(MoveNode node);
	void addMove(ChessMove m, String notation, String positionKey);
	void reorderMove(int oldIndex, int newIndex);
	void deleteMove(int index);
	void reloadTree(MoveNode node, long targetOpeningId, long targetNodeId);
}
