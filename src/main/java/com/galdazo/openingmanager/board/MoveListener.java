package com.galdazo.openingmanager.board;

/**
 * onMoveTakenBack is sent for moves taken back, and onMoveNotation for moves played or redone.
 */
public interface MoveListener {
//    Represents a class listening to the board being reset and to moves being played or taken back.
    void onReset();
//    Called when a move has been taken back.
    void onMoveTakenBack(MoveDetails details, SanWriter.MoveType moveType);
//    Called when a move has been played, together with its notation.
    void onMoveNotation(MoveDetails details, SanWriter.MoveType moveType, String notation);
}
