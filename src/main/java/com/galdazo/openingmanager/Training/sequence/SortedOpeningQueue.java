/*
 * Serves the positions a BreadthOpeningQueue builds, ordered by node score from lowest to highest.
 * initialize takes the breadth queue's pending list and sorts it in place; serving, round swaps
 * when repeating and counting then work as in the other strategies, with servedQueue becoming the
 * next round in served order.
 */
package com.galdazo.openingmanager.Training.sequence;

import android.util.Pair;

import com.galdazo.openingmanager.Training.TrainingStrategy;
import com.galdazo.openingmanager.editor.MoveNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class SortedOpeningQueue implements TrainingStrategy {

	private LinkedList<Pair<MoveNode, String>> pendingQueue;
	private LinkedList<Pair<MoveNode, String>> servedQueue;
	private boolean repeating;
	private Set<MoveNode> seenOpenings;
	private Set<Long> seenIds;
	private int servedCount = 0;


	/**
	 * Maps a score difference to -1, 0 or 1 for the comparator, so no int cast of the difference
	 * is needed. Example: 2 - 5 = -3 gives -1, placing the score-2 node first.
	 */
	private int signOf(double v) {
		if (v == 0) return 0;
		if (v < 0) return -1;
		return 1;
	}
	@Override
	public Set<Long> getSelectedIds() {
		return seenIds;
	}

	@Override
	public void initialize(long[] selectedIds, boolean repeating, boolean allowAll) {
		this.repeating = repeating;
		BreadthOpeningQueue breadthQueue = new BreadthOpeningQueue();
		breadthQueue.initialize(selectedIds, repeating, allowAll);
		pendingQueue = breadthQueue.getPendingQueue();
		// Collections.sort is stable, so positions with equal scores keep their breadth order.
		Collections.sort(pendingQueue, (Pair<MoveNode, String> n1, Pair<MoveNode, String> n2)-> signOf(n1.first.getScore() -n2.first.getScore()));
		servedQueue = new LinkedList<>();
		seenOpenings = new HashSet<>();
		seenIds = new HashSet<>();
	}

	@Override
	public Pair<MoveNode, String> getCurrentPosition() {
		if (pendingQueue.isEmpty() && !repeating) {
			return null;
		} else if (pendingQueue.isEmpty() && repeating) {
			// The served positions, in the order they were served, become the next round.
			pendingQueue = servedQueue;
			servedQueue = new LinkedList<>();
			if (pendingQueue.isEmpty()) {
				return null;
			} else {
				return getCurrentPosition();
			}
		} else {
			servedQueue.add(pendingQueue.peek());
			seenOpenings.add(pendingQueue.peek().first);
			seenIds.add(pendingQueue.peek().first.getOpeningId());
			servedCount++;
			return pendingQueue.poll();
		}
	}

	@Override
	public boolean hasPositions() {
		if (pendingQueue.isEmpty() && !repeating) {
			return false;
		} else if (pendingQueue.isEmpty() && repeating) {
			pendingQueue = servedQueue;
			servedQueue = new LinkedList<>();
			return !pendingQueue.isEmpty();
		} else {
			return true;
		}
	}

	@Override
	public int getPositionCount() {
		// -1 for a repeating session; otherwise the total of served and pending positions.
		return repeating ? -1 : pendingQueue.size() + servedQueue.size();
	}

	@Override
	public Set<MoveNode> getOpenings() { return seenOpenings; }

	@Override
	public int getServedCount() {
		return servedCount;
	}
}
