/*
 * Keeps the user's walk through an opening tree as two pairs of stacks: the nodes and moves on the
 * current path, and those undone and waiting for redo. Edits change the in-memory MoveNode and
 * OpeningTree and write the same change through OpeningDao. NO_NODE marks a position with no
 * stored node. A walk reaches it when a new move is played while adding is not allowed, or when
 * its node was deleted. openingId follows the opening of the current node and keeps its last value
 * while on NO_NODE.
 */
package com.galdazo.openingmanager.editor;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.database.OpeningDao;

import java.util.Collection;
import java.util.Collections;
import java.util.Stack;

public class BoardEditorPresenter implements BoardEditor {
	/**
	 * Shared sentinel with ids of -1. The presenter compares it by identity, and its move list is
	 * empty, so reads of its moves find none.
	 */
	public static final MoveNode NO_NODE = new MoveNode(null, -1l, -1l, 0.0);
	
	/**
	 * pathNodes starts with the root and holds one more entry than pathMoves, since each later
	 * node was reached by the move at the same depth.
	 */
	private Stack<MoveNode> pathNodes;
	private Stack<MoveNode> redoNodes;
	
	private Stack<ChessMove> pathMoves;
	private Stack<ChessMove> redoMoves;
	
	private OpeningTree tree;
	private boolean allowingMoves;
	private long openingId;
	
	public BoardEditorPresenter(long openingId) {
		allowingMoves = true;
		pathNodes = new Stack<>();
		redoNodes = new Stack<>();
		pathMoves = new Stack<>();
		redoMoves = new Stack<>();
		this.openingId = openingId;
		tree = OpeningDao.loadOpeningTree(openingId);
		pathNodes.push(tree.getCurrentRoot());
	}

	@Override
	public ChessBoard getBoardState() {
		return ChessBoard.decode(tree.getRootKey());
	}

	@Override
	public void setAllowingMoves(boolean allowingMoves) {
		this.allowingMoves = allowingMoves;
	}

	@Override
	public boolean isAllowingMoves() {
		return allowingMoves;
	}
	
	/**
	 * Replays the top redo entry when the same step is taken again and keeps the rest of the redo
	 * history. Any other step starts a new branch and clears redo. A stored node is matched by
	 * identity alone. NO_NODE also needs the move to match, since it stands for any off-tree
	 * position.
	 */
	private void pushMove(ChessMove m, MoveNode node) {
		if (!redoNodes.isEmpty() && redoNodes.peek() == node && ((node != NO_NODE) || (m.equals(redoMoves.peek())))) {
			pathNodes.push(redoNodes.pop());
			pathMoves.push(redoMoves.pop());
		} else {
			pathNodes.push(node);
			pathMoves.push(m);
			redoNodes.clear();
			redoMoves.clear();
		}
		openingId = peekCurrentNode() == NO_NODE ? openingId : peekCurrentNode().getOpeningId();
	}
	
	/**
	 * Swaps the move at index with the next one and records the lowered priority. index must lie
	 * in 0..size-2, otherwise nothing changes and false is returned. With 3 moves, index 1 swaps
	 * moves 1 and 2, and index 2 is refused.
	 */
	private boolean moveVariationDown(int index) {
		if (index < 0 || index > peekCurrentNode().getMoves().size()-2) return false;
		// Both ids are read before the swap, so childNodeId belongs to the move being lowered.
		long nodeId = peekCurrentNode().getNodeId();
		long childNodeId = peekCurrentNode().getChild(peekCurrentNode().getMoves().get(index)).getNodeId();
		Collections.swap(peekCurrentNode().getMoves(), index, index+1);
		OpeningDao.lowerMovePriority(App.database, peekCurrentNode().getOpeningId(), nodeId, childNodeId, index);
		return true;
	}
	
	/**
	 * Mirror of moveVariationDown: index must lie in 1..size-1, and the move is swapped with the
	 * one before it. With 3 moves, index 0 is refused.
	 */
	private boolean moveVariationUp(int index) {
		if (index <= 0 || index > peekCurrentNode().getMoves().size()-1) return false;
		long nodeId = peekCurrentNode().getNodeId();
		long childNodeId = peekCurrentNode().getChild(peekCurrentNode().getMoves().get(index)).getNodeId();
		Collections.swap(peekCurrentNode().getMoves(), index, index-1);
		OpeningDao.promoteMove(App.database, peekCurrentNode().getOpeningId(), nodeId, childNodeId, index);
		return true;
	}
	
	private MoveNode peekCurrentNode() {
		return pathNodes.peek();
	}

	@Override
	public ChessMove undo() {
		// The root entry is never popped, so undo stops at the start position and returns null
		// there. Otherwise it returns the move just undone.
		if (pathNodes.size() > 1) {
			redoNodes.push(pathNodes.pop());
			redoMoves.push(pathMoves.pop());
			openingId = peekCurrentNode() == NO_NODE ? openingId : peekCurrentNode().getOpeningId();
			return redoMoves.peek();
		}
		return null;
	}

	@Override
	public ChessMove redo() {
		// Returns null with nothing to redo, else the move replayed.
		if (redoNodes.empty()) return null;
		pathNodes.push(redoNodes.pop());
		pathMoves.push(redoMoves.pop());
		openingId = peekCurrentNode() == NO_NODE ? openingId : peekCurrentNode().getOpeningId();
		return pathMoves.peek();
	}

	@Override
	public MoveNode getCurrentNode() {
		return pathNodes.peek();
	}

	@Override
	public String getOpeningName() {
		return tree.getOpeningName(openingId);
	}
	
	@Override
	public boolean isMainLineNode(MoveNode node) {
		// True only when node is the root of its own opening.
		return tree.getRootNode(node.getOpeningId()).equals(node);
	}
	
	@Override
	public boolean isPerspective() {
		return tree.isPerspective();
	}

	@Override
	public void setComment(String comment) {
		// Writes only on a stored node, with a non-null comment that differs from the label.
		// Repeating the same text skips the database.
		if (peekCurrentNode() != NO_NODE && comment != null && (peekCurrentNode().getLabel() == null || !peekCurrentNode().getLabel().equals(comment))) {
			peekCurrentNode().setLabel(comment);
			OpeningDao.updatePositionComment(App.database, peekCurrentNode(), comment);
		}
	}

	@Override
	public ChessMove playForcedMove() {
		// With exactly one move out of the node, that move already has a child. So addMove takes
		// its first branch, and the null notation and key are never read.
		if (peekCurrentNode().getMoves().size() == 1) {
			ChessMove move = peekCurrentNode().getMoves().get(0);
			addMove(move, null, null);
			return move;
		}
		return null;
	}
	
	@Override
	public boolean canAddMove() {
		return isOnValidNode() && allowingMoves;
	}
	
	@Override
	public boolean isValidNode(MoveNode node) {
		return node != NO_NODE;
	}
	
	@Override
	public String getNodeKey(MoveNode node) {
		return tree.getNodeKey(node);
	}
	
	@Override
	public boolean isOnValidNode() {
		return peekCurrentNode() != NO_NODE;
	}
	
	@Override
	public void addMove(ChessMove m, String notation, String positionKey) {
		// A move already in the tree is just followed, even when adding is not allowed.
		if (peekCurrentNode().getMoves().contains(m)) {
			pushMove(m, peekCurrentNode().getChild(m));
		} else {
			// positionKey is the key of the position after m. If a node with that key already
			// exists in this opening, it is linked rather than duplicated.
			MoveNode child = tree.getNodeByKey(positionKey, openingId);
			// The link is added only if allowed, but the walk moves to the found node either way.
			// Because the lookup uses openingId, a walk standing on NO_NODE can also rejoin the
			// tree here.
			if (child != null) {
				if (canAddMove()) {
					peekCurrentNode().addMove(m, child, notation);
					// addMove appended the move, so its priority index is size-1.
					OpeningDao.insertMove(peekCurrentNode().getOpeningId(), m, peekCurrentNode().getNodeId(), child.getNodeId(), peekCurrentNode().getMoves().size()-1, notation);
				}
				pushMove(m, child);
			} else {
				if (canAddMove()) {
					// The position row is created first to get the id for the new node. Then the
					// move row is written and the key is indexed, so later lookups by positionKey
					// find this node.
					long nodeId = OpeningDao.addPosition(peekCurrentNode().getOpeningId(), null, positionKey);
					child = new MoveNode(null, nodeId, peekCurrentNode().getOpeningId(), 0.0);
					peekCurrentNode().addMove(m, child, notation);
					OpeningDao.insertMove(peekCurrentNode().getOpeningId(), m, peekCurrentNode().getNodeId(), child.getNodeId(), peekCurrentNode().getMoves().size()-1, notation);
					tree.putNode(child, positionKey);
					pushMove(m, child);
				} else {
					// Adding is off, or the walk is already off the tree, so the new position is
					// entered as NO_NODE.
					pushMove(m, NO_NODE);
				}
			}
		}
	}
	
	@Override
	public void reorderMove(int oldIndex, int newIndex) {
		if (peekCurrentNode() == NO_NODE) return;
		// Steps one place at a time, following the moved entry. From 3 to 1, moveVariationUp runs
		// on 3 then 2. From 1 to 3, moveVariationDown runs on 1 then 2. Steps out of range are
		// refused by the helpers and skipped.
		int offset = newIndex - oldIndex;
		for (int c = 0; c < Math.abs(offset); c++) {
			if (offset < 0) {
				moveVariationUp(oldIndex - c);
			} else if (offset > 0) {
				moveVariationDown(oldIndex + c);
			}
		}
	}
	
	@Override
	public void deleteMove(int index) {
		// index must be valid for the current node's moves, else get throws. This includes
		// NO_NODE, whose list is empty.
		ChessMove m = peekCurrentNode().getMoves().get(index);
		Collection<MoveNode> nodes = tree.removeMove(peekCurrentNode(), m);
		// Removed nodes become NO_NODE in both node stacks, so undo and redo land on NO_NODE
		// instead. The move stacks keep their entries, so the depths still line up.
		for (MoveNode node : pathNodes) {
			if (nodes.contains(node)) {
				pathNodes.setElementAt(NO_NODE, pathNodes.indexOf(node));
			}
		}
		for (MoveNode node : redoNodes) {
			if (nodes.contains(node)) {
				redoNodes.setElementAt(NO_NODE, redoNodes.indexOf(node));
			}
		}
	}
	
	@Override
	public void reloadTree(MoveNode node, long targetOpeningId, long targetNodeId) {
		// The old tree is stale after clearChildren, so each stack entry is remapped by id to the
		// new instance. Entries that are missing become NO_NODE, except the cleared node, which
		// maps to the node with id targetNodeId.
		OpeningTree newTree = tree.clearChildren(node, targetNodeId);
		// Looked up once in the new tree for use by both loops below.
		MoveNode replaceCurrent = newTree.getNodeById(targetNodeId);
		for (MoveNode current : pathNodes) {
			MoveNode lookupResult = newTree.getNodeById(current.getNodeId());
			if (lookupResult == null) {
				if (current == node) {
					lookupResult = replaceCurrent;
				} else {
					lookupResult = NO_NODE;
				}
			}
			pathNodes.setElementAt(lookupResult, pathNodes.indexOf(current));
		}
		for (MoveNode current : redoNodes) {
			MoveNode lookupResult = newTree.getNodeById(current.getNodeId());
			if (lookupResult == null) {
				if (current == node) {
					lookupResult = replaceCurrent;
				} else {
					lookupResult = NO_NODE;
				}
			}
			redoNodes.setElementAt(lookupResult, redoNodes.indexOf(current));
		}
		// The tree is swapped only after both stacks are remapped. openingId is then read from the
		// remapped current node.
		tree = newTree;
		openingId = peekCurrentNode() == NO_NODE ? openingId : peekCurrentNode().getOpeningId();
	}
}
