/*
 * Data for one stored position: id, FEN text, comment, score and its outgoing moves. The
 * constructor keeps the given list itself, not a copy.
 */
package com.galdazo.openingmanager.client.model;

import java.util.List;

public class Position {
    public long id;
    public List<Move> moves; public String comment; public String fen; public double score;
    public Position(long id, String comment, String fen, double score, List<Move> moves) {
        this.id = id;
        this.comment = comment;
        this.fen = fen;
        this.score = score;
        this.moves = moves;
    }
}
