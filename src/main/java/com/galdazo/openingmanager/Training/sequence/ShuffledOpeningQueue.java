/*
 * Serves the same positions a BreadthOpeningQueue builds, but in random order. initialize takes
 * the breadth queue's pending list and shuffles it; serving, round swaps and counting then work as
 * in the breadth queue, with servedQueue holding the next round when repeating. A new round
 * replays positions in the order they were served, without reshuffling.
 */
package com.galdazo.openingmanager.Training.sequence;

import android.util.Pair;

import com.galdazo.openingmanager.Training.TrainingStrategy;
import com.galdazo.openingmanager.editor.MoveNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class ShuffledOpeningQueue implements TrainingStrategy {

	private LinkedList<Pair<MoveNode, String>> pendingQueue;
	private LinkedList<Pair<MoveNode, String>> servedQueue;
	private boolean repeating;
	private Set<MoveNode> seenOpenings;
	private Set<Long> seenIds;
	private int servedCount = 0;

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
		// Shuffles the borrowed list itself; the temporary breadth queue is not kept.
		Collections.shuffle(pendingQueue);
		servedQueue = new LinkedList<>();
		seenOpenings = new HashSet<>();
		seenIds = new HashSet<>();
	}

	@Override
	public Pair<MoveNode, String> getCurrentPosition() {
		if (pendingQueue.isEmpty() && !repeating) {
			return null;
		} else if (pendingQueue.isEmpty() && repeating) {
			// The served positions become the next round in served order; if none were served,
			// null is returned.
			pendingQueue = servedQueue;
			servedQueue = new LinkedList<>();
			if (pendingQueue.isEmpty()) {
				return null;
			} else {
				return getCurrentPosition();
			}
		} else {
			// Each served position joins servedQueue, which getPositionCount also counts.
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
		// -1 for a repeating session; otherwise served plus pending stays the same total
		// throughout.
		return repeating ? -1 : pendingQueue.size() + servedQueue.size();
	}

	@Override
	public Set<MoveNode> getOpenings() { return seenOpenings; }

	@Override
	public int getServedCount() {
		return servedCount;
	}
}
