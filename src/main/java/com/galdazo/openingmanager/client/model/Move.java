/*
 * Data for one move out of a position: its algebraic and readable text, and the id of the position
 * it leads to.
 */
package com.galdazo.openingmanager.client.model;

public class Move {
    public String algebraic, readable;
    public long toPos;
    public String toOpening;

    public Move(String alg, String read, long toPos) {
        algebraic = alg; readable = read; this.toPos = toPos;
    }
}
