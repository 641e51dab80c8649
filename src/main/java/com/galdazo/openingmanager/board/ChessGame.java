package com.galdazo.openingmanager.board;

import android.util.Pair;

import com.galdazo.openingmanager.editor.ChessMove;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Supervises the logic of a chess game.
 */
public class ChessGame {
    public enum GameState {
        RUNNING,
        CLAIMABLE_DRAW,
        DRAW,
        WHITE_WHIN,
        BLACK_WIN
    }

    private ArrayList<MoveListener> listeners;
//    An object storing the current chessboard.
    private ChessBoard board;
//    An object keeping track of all moves played.
    private MoveHistory history = new MoveHistory();
//    An object being used to establish the current status of the chess board.
    private GameState state;

    public ChessGame() {
        this.board = new ChessBoard();

        listeners = new ArrayList<>();
        // Set directly, because the initial position is neither mate nor stalemate.
        state = GameState.RUNNING;
    }

//    Function initializing the game with another ChessBoard object.
    public ChessGame(ChessBoard board) {
        this.board = board;
        listeners = new ArrayList<>();
        // updateState calls findKing for the side to move, which throws IllegalStateException if
        // that king is missing.
        updateState();
    }

//    Recomputes the game state from the current board.
    private void updateState() {
        // The side to move is the one checkmated, so the other side wins.
        if (SanWriter.isCheckmate(board, board.findKing(board.isWhiteToMove()), board.isWhiteToMove())) {
//            Determines which player has been checkmated.
            state = (board.isWhiteToMove()) ? GameState.BLACK_WIN : GameState.WHITE_WHIN;
        } else if (SanWriter.isStalemate(board)) {
            state = GameState.DRAW;
        } else if (history.canClaimDraw()) {
            state = GameState.CLAIMABLE_DRAW;
        } else {
            state = GameState.RUNNING;
        }
    }

    public ChessBoard getBoard() {
        return board;
    }

//    Plays the moves to collect their notations (stopping at the first one that can't be played), then takes back every move that was played.
    public List<String> playMoves(List<ChessMove> moves) {
        // Each notation is computed before its move is played, since it describes the position
        // before that move. If makeMove refuses a move, that move's notation is already the last
        // entry in the list. The finally block undoes only the moves that were played, so the
        // board ends as it started, those moves remain on the redo stack, and listeners see every
        // play and take-back.
        int undoCount = 0;
        List<String> moveSans = new LinkedList<>();
        try {
            for (ChessMove move : moves) {
                moveSans.add(SanWriter.encodeMove(board, move.getFrom(), move.getTo(), move.getPromotion(),
                        SanWriter.moveType(board, move.getFrom(), move.getTo())));
                if (!makeMove(move)) {
                    return moveSans;
                }
                undoCount++;
            }
        } finally {
            for (int i = 0; i < undoCount; i++) {
                undo();
            }
        }

        return moveSans;
    }

//    Replaces the board, clears the history and notifies the listeners of the reset.
    public void setBoard(ChessBoard board) {
        // A fresh history ensures undo cannot reach moves made on the previous board.
        this.board = board;
        this.history = new MoveHistory();
        updateState();
        notifyReset();
    }

    public void notifyMoveTakenBack(MoveDetails details, SanWriter.MoveType moveType) {
        for (MoveListener listener : listeners) {
            listener.onMoveTakenBack(details,moveType);
        }
    }

//    When notifying the listener of a change made in the game.
    public void notifyListenersNotation(MoveDetails details, SanWriter.MoveType moveType, String sanLike) {
        for (MoveListener listener : listeners) {
            listener.onMoveNotation(details, moveType, sanLike);
        }

    }

    public boolean isValidMove(ChessCoordinate source, ChessCoordinate destination) {
        return SanWriter.isLegalMove(board, source, destination);
    }

    public boolean makeMove(ChessCoordinate source, ChessCoordinate destination, char promotionPiece) {
//        No move can be played once the game is over.
        if (state != GameState.RUNNING && state != GameState.CLAIMABLE_DRAW) {
            return false;
        }

        if (!SanWriter.isLegalMove(board, source, destination)) return false;

        // Move type and notation are taken before applyMove, while the board still shows the
        // position before the move.
        SanWriter.MoveType moveType = SanWriter.moveType(board, source, destination);
        String sanLike = SanWriter.encodeMove(board, source, destination, promotionPiece, moveType);
        MoveDetails details = board.applyMove(source, destination, promotionPiece);
        // push clears the redo stack.
        history.push(details, moveType);

        updateState();
        notifyListenersNotation(details, moveType, sanLike);
        return true;
    }

    public boolean makeMove(ChessMove move) {
        return this.makeMove(move.getFrom(), move.getTo(), move.getPromotion());
    }

    public void notifyReset() {
        for (MoveListener listener : listeners) {
            listener.onReset();
        }
    }

    public boolean isCapture(ChessCoordinate source, ChessCoordinate destination) {
        return SanWriter.isCapture(board, source, destination);
    }

    public boolean isWhiteToMove() {
        return board.isWhiteToMove();
    }

    public boolean isPromotion(ChessCoordinate source, ChessCoordinate destination) {
        return SanWriter.isPromotion(board, source, destination);
    }

    public boolean isCastleMove(ChessCoordinate source, ChessCoordinate destination) {
        return SanWriter.isCastleMove(board, source, destination);
    }

//    Redo function
    public ChessMove redoMove() {
        // Notation is encoded before the move is reapplied, for the same reason as in makeMove.
        // Unlike makeMove, there is no legality or game-state check, and history is not pushed
        // again because redo already moved the entry.
        Pair<MoveDetails, SanWriter.MoveType> details = history.redo();
        if (details != null) {
            ChessCoordinate source = details.first.getFrom();
            ChessCoordinate destination = details.first.getTo();
            char promotedWith = details.first.getPromotion();
            String sanLike = SanWriter.encodeMove(board, source, destination, promotedWith, details.second);
            board.applyMove(source, destination, promotedWith);
            updateState();
            notifyListenersNotation(details.first, details.second, sanLike);
            return ChessMove.fromMoveDetails(details.first);
        }
        return null;
    }

    /**
     * Same as redoMove, but returns only whether a move was redone.
     */
    public boolean redo() {
        Pair<MoveDetails, SanWriter.MoveType> details = history.redo();

        if (details != null) {
            ChessCoordinate source = details.first.getFrom();
            ChessCoordinate destination = details.first.getTo();
            char promotedWith = details.first.getPromotion();
            String sanLike = SanWriter.encodeMove(board, source, destination, promotedWith, details.second);
            board.applyMove(source, destination, promotedWith);
            updateState();
            notifyListenersNotation(details.first, details.second, sanLike);
            return true;
        }
        return false;
    }

//    Undo function
    public boolean undo() {
        Pair<MoveDetails, SanWriter.MoveType> details = history.undo();

        if (details == null) {  // no more moves to undo
            return false;
        }

        // Listeners get onMoveTakenBack rather than onMoveNotation.
        board.takeBackMove(details.first, details.second);
        updateState();
        notifyMoveTakenBack(details.first, details.second);
        return true;
    }

//    Returns a ChessMove representing the undone move.
    public ChessMove undoMove() {
        // Same as undo, but returns the taken-back move instead of a flag.
        Pair<MoveDetails, SanWriter.MoveType> details = history.undo();

        if (details == null) {  // no more moves to undo
            return null;
        }

        board.takeBackMove(details.first, details.second);
        updateState();
        notifyMoveTakenBack(details.first, details.second);

        return ChessMove.fromMoveDetails(details.first);
    }
}
