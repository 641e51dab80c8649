/*
 * One position in an opening's move tree. It has an ordered list of candidate moves, each mapped
 * to the child node it reaches and to its notation, plus a label and a training score. equals and
 * hashCode use nodeId alone, so instances with the same id count as the same node in maps and
 * lists. A child may carry a different openingId than its parent.
 */
package com.galdazo.openingmanager.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * moves holds the order. children and notations are keyed by the same moves, so all three must stay
 * in step.
 */
public class MoveNode {
    private HashMap<ChessMove, MoveNode> children;
    private HashMap<ChessMove, String> notations;
    private ArrayList<ChessMove> moves;
    private long nodeId;
    private long openingId;
    private String label;
    private double score;
    
    /**
     * Leaves openingId at 0, label null and score 0.
     */
    public MoveNode(long nodeId) {
        this.nodeId = nodeId;
        moves = new ArrayList<>();
        children = new HashMap<>();
        notations = new HashMap<>();
    }

    public MoveNode(String comment, long nodeId, long openingId, double trainingScore) {
        label = comment;
        this.nodeId = nodeId;
        this.openingId = openingId;
        score = trainingScore;
        moves = new ArrayList<>();
        children = new HashMap<>();
        notations = new HashMap<>();
    }

    /**
     * Follows move order, with null for moves that have no notation.
     */
    public ArrayList<String> getMoveNotations() {
        ArrayList<String> stored = new ArrayList<>();
        for (ChessMove m : moves) {
            stored.add(getMoveNotation(m));
        }
        return stored;
    }

    /**
     * OpeningTree passes the index of a just-removed move, so this lists the ids of the siblings
     * that moved up one place.
     */
    public ArrayList<Long> getChildIds(int start) {
        ArrayList<Long> stored = new ArrayList<>();
        for (int c = start; c < moves.size(); c++) {
            stored.add(children.get(moves.get(c)).getNodeId());
        }
        return stored;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getScore() {
        return score;
    }
    
    /**
     * Throws for an absent move; otherwise the list and both maps drop it together.
     */
    public void removeMove(ChessMove m) {
        if (!containsMove(m)) throw new IllegalArgumentException("Not a candidate move.");
        children.remove(m);
        notations.remove(m);
        moves.remove(m);
    }
    
    /**
     * Puts the move at the front, ahead of all others; addMove appends instead.
     */
    public void insertMove(ChessMove move, MoveNode child, String notation) {
        moves.add(0, move);
        children.put(move, child);
        notations.put(move, notation);
    }
    
    @Override
    public boolean equals(Object other) {
    	return other instanceof MoveNode && ((MoveNode) other).getNodeId() == nodeId;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Throws for a move with no child, so callers never get null.
     */
    public MoveNode getChild(ChessMove m) {
        if (children.get(m) == null) {
        	throw new IllegalArgumentException("No such candidate move!");
        }
        return children.get(m);
    }

    public long getNodeId() {
        return nodeId;
    }
    
    /**
     * Returns the live list. The presenter swaps entries in it directly, which reorders moves
     * without touching the maps, since they are keyed by move.
     */
    public ArrayList<ChessMove> getMoves() {
        return moves;
    }
    
    /**
     * Appends, so a new move ranks last; a move already present throws.
     */
    public void addMove(ChessMove m, MoveNode child, String notation) {
    	if (moves.contains(m)) throw new IllegalArgumentException("This move is already in the move tree");
        moves.add(m);
        children.put(m, child);
        notations.put(m, notation);
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getNotationForMove(ChessMove m) {
        return notations.get(m);
    }
    
    public int indexOfMove(ChessMove m) {
        return moves.indexOf(m);
    }
    
    /**
     * Throws on a node with no moves.
     */
    public ChessMove getFirstMove() {
        return moves.get(0);
    }
    
    public String getFirstNotation() {
        return notations.get(moves.get(0));
    }
    
    public String getMoveNotation(ChessMove m) {
        return notations.get(m);
    }


    public boolean containsMove(ChessMove m) {
        return moves.contains(m);
    }
 
    public long getOpeningId() {
        return openingId;
    }

    /**
     * A live view of the map values, in map order, not move order.
     */
    public Collection<MoveNode> getChildNodes() {
        return children.values();
    }
    
    /**
     * Casts the id to int, which matches equals since equal ids give equal hashes.
     */
    @Override
    public int hashCode() {
    	return (int) nodeId;
    }
    

}
