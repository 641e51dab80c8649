/*
 * Builds and serves the training positions for a set of openings. initialize loads each opening
 * tree, and buildQueue starts from the root when it matches the tree's perspective side, otherwise
 * from the root's children; expandQueue then places after each position the positions two moves
 * further down, depth first. getCurrentPosition serves them in that order and records each one.
 * When repeating, served positions become the next round once the pending queue is empty, and
 * hasPositions can perform that swap too, so both calls change the same queues.
 */
package com.galdazo.openingmanager.Training.sequence;

import android.util.Pair;

import com.galdazo.openingmanager.Training.TrainingStrategy;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.editor.OpeningTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class BreadthOpeningQueue implements TrainingStrategy{

	/**
	 * Positions not yet served this round; each pair holds a node and its key from
	 * OpeningTree.getNodeKey.
	 */
	private LinkedList<Pair<MoveNode, String>> pendingQueue;
	/**
	 * Served positions, which form the next round when repeating.
	 */
	private LinkedList<Pair<MoveNode, String>> nextRound;
	private boolean repeating;
	private Set<MoveNode> seenOpenings;
	private Set<Long> seenIds;
	/**
	 * When false, nodes whose opening id differs from the tree root's opening id are skipped.
	 */
	private boolean allowAll;
	private int servedCount = 0;


	/**
	 * Returns the children of parent that carry moves, are not in excludedIds and, unless
	 * allowAll, belong to openingId.
	 */
	private Collection<Pair<MoveNode,String>> collectChildren(OpeningTree opening, MoveNode parent, LinkedList<Long> excludedIds, long openingId) {
		Collection<Pair<MoveNode, String>> positions = new LinkedList<>();
		for (MoveNode child : parent.getChildNodes()) {
			if (child.getMoves().isEmpty() || excludedIds.contains(child.getNodeId()) || (!allowAll && child.getOpeningId() != openingId)) {
				continue;
			}
			positions.add(new Pair<>(child, opening.getNodeKey(child)));
		}
		return positions;
	}

	/**
	 * Rebuilds positions in place: each popped position is appended and its grandchildren are put
	 * at the front of pending, so a position's whole subtree follows it before the next start.
	 * Example: starts A and B, with grandchildren A1 and A2 under A, give A, then A1 and A2 each
	 * followed by its own subtree, then B. inQueue grows with every grandchild queued, so later
	 * lookups skip it.
	 */
	private void expandQueue(OpeningTree opening, Queue<Pair<MoveNode,String>> positions, LinkedList<Long> inQueue, long selectedId) {
		LinkedList<Pair<MoveNode,String>> pending = new LinkedList<>();
		pending.addAll(positions);
		positions.clear();
		while(!pending.isEmpty()){
			Pair<MoveNode,String> current = pending.pop();
			positions.add(current);
			Collection<Pair<MoveNode, String>> children = collectGrandchildren(opening, current.first, inQueue, selectedId);
			markQueued(inQueue, children);
			pending.addAll(0, children);
		}
	}

	private void buildQueue(ArrayList<OpeningTree> openings) {
		for(OpeningTree opening : openings){
			LinkedList<Long> ids = new LinkedList<>();
			LinkedList<Pair<MoveNode,String>> positions = new LinkedList<>();
			long id = opening.getCurrentRoot().getOpeningId();
			// Check if root node is matching perspective
			if (opening.matchesSide(opening.isPerspective(), opening.getCurrentRoot())) {
				if (!opening.getCurrentRoot().getMoves().isEmpty()) {
					positions.add(new Pair<>(opening.getCurrentRoot(), opening.getNodeKey(opening.getCurrentRoot())));
					ids.add(opening.getCurrentRoot().getNodeId());
				}
			} else {
				// The root belongs to the other side, so training starts one move down; these
				// starting ids are not added to ids.
				positions.addAll(collectChildren(opening, opening.getCurrentRoot(), new LinkedList<Long>(), id));
			}
			// Expand each position depth first with the positions two moves further down.
			expandQueue(opening, positions, ids, id);
			pendingQueue.addAll(positions);
		}
	}

	private void markQueued(List<Long> ids, Collection<Pair<MoveNode,String>> toAdd) {
		for (Pair<MoveNode, String> child : toAdd) {
			ids.add(child.first.getNodeId());
		}
	}

	/**
	 * Gathers grandchildren in a set so a node reached through two children is returned once; the
	 * gChild == parent check drops a path back to parent itself.
	 */
	private Collection<Pair<MoveNode, String>> collectGrandchildren(OpeningTree opening, MoveNode parent, LinkedList<Long> blacklistedIds, long openingId) {
		Set<MoveNode> positions = new HashSet<>();
		for (MoveNode child : parent.getChildNodes()) {
			for (MoveNode gChild : child.getChildNodes()) {
				if (gChild.getMoves().isEmpty() || blacklistedIds.contains(gChild.getNodeId()) || gChild == parent || (!allowAll && gChild.getOpeningId() != openingId)) {
					continue;
				}
				positions.add(gChild);
			}
		}
		Collection<Pair<MoveNode, String>> children = new LinkedList<>();
		for(MoveNode n :positions) {
			children.add(new Pair<>(n, opening.getNodeKey(n)));
		}
		return children;
	}
	@Override
	public Set<Long> getSelectedIds() {
		// Returns opening ids of positions served so far, not the ids passed to initialize.
		return seenIds;
	}

	@Override
	public void initialize(long[] selectedIds, boolean repeating, boolean allowAll) {
		this.repeating = repeating;
		this.allowAll = allowAll;
		ArrayList<OpeningTree> openings = new ArrayList<>();
		pendingQueue = new LinkedList<>();
		nextRound = new LinkedList<>();
		seenOpenings = new HashSet<>();
		seenIds = new HashSet<>();
		for(long id : selectedIds){
			openings.add(OpeningDao.loadOpeningTree(id));
		}
		buildQueue(openings);
	}

	@Override
	public Pair<MoveNode, String> getCurrentPosition() {

		if(pendingQueue.isEmpty() && !repeating){
			return null;
		}else if(pendingQueue.isEmpty() && repeating){
			// Swaps in the served positions as a new round; the recursive call then serves the
			// first, and an empty round returns null, which ends the recursion.
			pendingQueue = nextRound;
			nextRound = new LinkedList<>();
			if(pendingQueue.isEmpty()){
				return null;
			}else{
				return getCurrentPosition();
			}
		}else{
			// Served positions are kept even when not repeating, because getPositionCount counts
			// them.
			nextRound.add(pendingQueue.peek());
			seenOpenings.add(pendingQueue.peek().first);
			seenIds.add(pendingQueue.peek().first.getOpeningId());
			servedCount++;
			return pendingQueue.poll();
		}
	}

	@Override
	public boolean hasPositions(){
		if(pendingQueue.isEmpty() && !repeating){
			return false;
		}else if(pendingQueue.isEmpty() && repeating){
			pendingQueue = nextRound;
			nextRound = new LinkedList<>();
			return !pendingQueue.isEmpty();
		}else{
			return true;
		}
	}

	@Override
	public int getPositionCount() {
		// -1 marks an endless session; otherwise served plus pending is the fixed total, e.g. 3
		// served and 5 pending returns 8.
		return repeating?-1:nextRound.size()+pendingQueue.size();
	}

	@Override
	public Set<MoveNode> getOpenings() { return seenOpenings; }

	@Override
	public int getServedCount() {
		return servedCount;
	}

	/**
	 * Returns the live queue, not a copy, for the other strategies to reorder.
	 */
	public LinkedList<Pair<MoveNode, String>> getPendingQueue(){
		return pendingQueue;
	}
}
