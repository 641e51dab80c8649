/*
 * Indexes the loaded openings: each opening's entry with its root, every node by id, and per
 * opening a two-way map between position keys and nodes. openingId names the opening being edited
 * and selects the root and perspective. removeMove cuts one move, then searches breadth first from
 * the opening root for the nodes of that opening still reachable. It drops the rest from the
 * indexes and the database. clearChildren removes every move below a node and then loads a whole
 * new tree from the database.
 */
package com.galdazo.openingmanager.editor;

import com.galdazo.openingmanager.database.OpeningDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class OpeningTree {

	private HashMap<Long, NodeRef> openings;
	private HashMap<Long, MoveNode> nodesById;
	private HashMap<Long, org.apache.commons.collections4.BidiMap<String, MoveNode>> nodesByKey;
	private long openingId;
	
	public OpeningTree(long openingId, HashMap<Long, NodeRef> openings, HashMap<Long, MoveNode> nodesById, HashMap<Long, org.apache.commons.collections4.BidiMap<String, MoveNode>> nodesByKey) {
		this.openingId = openingId;
		this.openings = openings;
		this.nodesById = nodesById;
		this.nodesByKey = nodesByKey;
	}
	
	public OpeningTree clearChildren(MoveNode node, long targetNodeId) {
		// Always takes the first move, since each removal shifts the list.
		while (!node.getMoves().isEmpty()) {
			removeMove(node, node.getMoves().get(0));
		}
		OpeningDao.redirectMoveTarget(node, targetNodeId);
		// Returns a freshly loaded tree; this instance is stale afterwards and callers must switch
		// to the result.
		return OpeningDao.loadOpeningTree(openingId);
	}
	
	public MoveNode getRootNode(long openingId) {
		return openings.get(openingId).getRoot();
	}
	
	public MoveNode getNodeByKey(String positionKey, long openingFrom) {
		// Returns null for a key unknown in that opening.
		return nodesByKey.get(openingFrom).get(positionKey);
	}
	
	public String getRootKey() {
		return nodesByKey.get(openingId).getKey(openings.get(openingId).getRoot());
	}
	
	public String getNodeKey(MoveNode node) {
		return nodesByKey.get(node.getOpeningId()).getKey(node);
	}
	
	public Collection<MoveNode> removeMove(MoveNode moveNode, ChessMove move) {
		MoveNode removedNode = moveNode.getChild(move);
		// The index and both openings are read before the removal, while the move is still
		// present.
		int index = moveNode.indexOfMove(move);
		long openingFrom = moveNode.getOpeningId();
		long openingTo = removedNode.getOpeningId();
		moveNode.removeMove(move);
		// A move into another opening removes only the link and its row. That opening's nodes are
		// left alone, and no node is reported removed.
		if (openingFrom != openingTo) {
			OpeningDao.deleteMoveAndReorder(openingFrom, moveNode.getNodeId(), removedNode.getNodeId(), moveNode.getChildIds(index));
			return new ArrayList<>();
		}
		MoveNode root = openings.get(openingFrom).getRoot();
		LinkedList<MoveNode> seen = new LinkedList<>();
		LinkedList<MoveNode> frontier = new LinkedList<>();
		frontier.add(root);
		while (!frontier.isEmpty()) {
			// Follows only children of the same opening. seen stops revisits where several lines
			// lead to one shared node.
			MoveNode current = frontier.poll();
			seen.add(current);
			for (MoveNode nextNode : current.getChildNodes()) {
				if (nextNode.getOpeningId() == root.getOpeningId() && !seen.contains(nextNode)) {
					frontier.add(nextNode);
				}
			}
		}
		// Every keyed node of this opening that was not reached is an orphan. That includes the
		// removed child, and its descendants when nothing else leads to them.
		ArrayList<MoveNode> orphans = new ArrayList<>();
		for (MoveNode node : nodesByKey.get(openingFrom).values()) {
			if (!seen.contains(node)) {
				orphans.add(node);
			}
		}
		for (MoveNode node : orphans) {
			nodesByKey.get(node.getOpeningId()).removeValue(node);
			nodesById.remove(node.getNodeId());
		}
		// The move row and the sibling reorder are written first. Then come moves out of and into
		// orphans, and last the orphan positions.
		OpeningDao.deleteMoveAndReorder(openingFrom, moveNode.getNodeId(), removedNode.getNodeId(), moveNode.getChildIds(index));
		OpeningDao.deleteMovesFromPositions(orphans);
		OpeningDao.deleteMovesToPositions(orphans);
		OpeningDao.deletePositions(orphans);
		return orphans;
	}
	
	public void putNode(MoveNode node, String key) {
		// The node's opening must already have a key map, or this throws.
		nodesByKey.get(node.getOpeningId()).put(key, node);
		nodesById.put(node.getNodeId(), node);
	}
	
	public boolean matchesSide(boolean color, MoveNode node) {
		String key = getNodeKey(node);
		// True when color is true and the key ends in '1', or when color is false and it does not.
		return (key.charAt(key.length()-1) == '1') == color;
	}
	
	public String getOpeningName(long openingId) {
		return openings.get(openingId).getName();
	}
	
	public boolean isPerspective() {
		return openings.get(openingId).getPerspective();
	}
	
	public MoveNode getCurrentRoot() {
		return openings.get(openingId).getRoot();
	}
	
	public MoveNode getNodeById(long nodeId) {
		return nodesById.get(nodeId);
	}
}
