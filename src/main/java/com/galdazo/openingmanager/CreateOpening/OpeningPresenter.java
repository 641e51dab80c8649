package com.galdazo.openingmanager.CreateOpening;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.board.SanWriter;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.BoardEditor;
import com.galdazo.openingmanager.editor.BoardEditorPresenter;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.engine.Engine;
import com.galdazo.openingmanager.engine.StockfishEngine;
import com.galdazo.openingmanager.explorer.ExplorerClient;
import com.galdazo.openingmanager.explorer.ExplorerResult;
import com.galdazo.openingmanager.presenter.BasePresenter;
import com.galdazo.openingmanager.util.BackgroundExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * editor and game stay null until the background load started in attachView finishes, and engine
 * is null before attachView. Most public methods expect all three to be set.
 */
public class OpeningPresenter extends BasePresenter<OpeningView> {
    private MutableLiveData<ExplorerResult> liveData;

    private long openingId;
    /**
     * Volatile because these fields are written on a background thread and read on the main
     * thread.
     */
    private volatile BoardEditor editor;
    private volatile ChessGame game;
    private Engine engine;

    public OpeningPresenter(long openingId) {
        this.openingId = openingId;
        liveData = new MutableLiveData<>();
    }

    private void findTranspositions(MoveNode node) {
        // Only valid nodes off the main line are looked up.
        if (editor.isValidNode(node) && !editor.isMainLineNode(node)) {
            // The node key is read here and handed to the task, so the background work does not
            // touch editor.
            new TranspositionLoadTask(this).execute(new Pair<MoveNode, String>(node, editor.getNodeKey(node)));
        }
    }

    private void refresh() {
        findTranspositions(editor.getCurrentNode());
        updateLiveData();
    }

    private void sendPositionToEngine() {
        // Falls back to the FEN of game's board when the current node is not valid.
        engine.sendFen(editor.isValidNode(editor.getCurrentNode()) ? editor.getNodeKey(editor.getCurrentNode()) : ChessBoard.encode(game.getBoard()));
    }

    private void notifyViewChanged() {
        // The view may have been detached by the time the background load finishes.
        if (view == null) return;
        view.showPosition(editor.getCurrentNode(), editor.getBoardState(), editor.isPerspective());
        updateLiveData();
    }

    private void loadOpening() {
        // Load the opening off the main thread, then update the view on the main thread
        BackgroundExecutor.execute(() -> {
            editor = new BoardEditorPresenter(openingId);
            game = new ChessGame(editor.getBoardState());
            // The view is updated through the main looper because view methods must run on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(this::notifyViewChanged);
        });
    }

    private void updateLiveData() {
        // Uses the same fallback as sendPositionToEngine. The result arrives in liveData asynchronously.
        ExplorerClient.fetchPositionAsync(ChessBoard.toFen(editor.isValidNode(editor.getCurrentNode()) ? editor.getNodeKey(editor.getCurrentNode()) : ChessBoard.encode(game.getBoard())), liveData);
    }

    public void deleteMove(int pos) {
        editor.deleteMove(pos);
        view.showNode(editor.getCurrentNode());
    }

    public void reorder(int from, int to) {
        editor.reorderMove(from, to);
        view.showNode(editor.getCurrentNode());
    }

    @Override
    public void attachView(OpeningView v) {
        super.attachView(v);
        engine = StockfishEngine.getInstance();
        loadOpening();
    }

    public void addMove(ChessCoordinate from, ChessCoordinate to, char promotionType) {
        // SAN is computed before makeMove because it depends on the position before the move.
        String san = SanWriter.encodeMove(game.getBoard(), from, to, promotionType, SanWriter.moveType(game.getBoard(), from, to));
        game.makeMove(from, to, promotionType);
        // The FEN is taken after the move, so it describes the resulting position.
        editor.addMove(new ChessMove(from, to, promotionType), san, ChessBoard.encode(game.getBoard()));
        view.showNode(editor.getCurrentNode());
        view.setAddingMovesEnabled(editor.canAddMove());
        engine.sendMove(new ChessMove(from, to, promotionType));
        refresh();
    }

    public void setComment(String comment) {
        editor.setComment(comment);
    }

    public void addTransition(MoveNode node, long targetOpeningId, long targetMoveId) {
        editor.reloadTree(node, targetOpeningId, targetMoveId);
        view.showNode(editor.getCurrentNode());
        view.setAddingMovesEnabled(editor.canAddMove());
    }

    public void onTranspositionsLoaded(MoveNode node, ArrayList<OpeningEntry> entries) {
        // Results for a node the user has already left are dropped, as are empty results.
        if (node.equals(editor.getCurrentNode()) && entries.size() > 0) view.showTranspositions(node, entries);
    }

    public void toggleAddingMoves() {
        // The flag changes only on a valid node. Otherwise the call does nothing.
        if (editor.isOnValidNode()) {
            editor.setAllowingMoves(!editor.isAllowingMoves());
            view.setAddingMovesEnabled(editor.isAllowingMoves());
        }
    }

    public String getOpeningName() {
        return editor.getOpeningName();
    }

    public Engine getEngine() {
        return engine;
    }

    public LiveData<ExplorerResult> getLiveData() {
        return liveData;
    }

    public boolean isWhiteToMove() {
        return game.isWhiteToMove();
    }

    public void stepForward() {
        ChessMove move = editor.redo();
        if (move != null) {
            // Played rather than redone: a move replayed after going back clears game's redo
            // stack while editor keeps its redo entry.
            game.makeMove(move);
        } else {
            // Used only when redo has nothing to replay. If this also returns null, nothing
            // changes. Each branch advances game together with editor.
            move = editor.playForcedMove();
            if (move == null) return;
            game.makeMove(move);
        }
        view.showStep(editor.getCurrentNode(), move, false);
        view.setAddingMovesEnabled(editor.canAddMove());
        engine.sendMove(move);
        refresh();
    }

    public void stepBack() {
        ChessMove move = editor.undo();
        if (move != null) {
            game.undo();
            view.showStep(editor.getCurrentNode(), move, true);
            view.setAddingMovesEnabled(editor.canAddMove());
        } else return;
        sendPositionToEngine();
        refresh();
    }

    public void stop() {
        if (engine != null) engine.stop();
    }

    public void startEngine() {
        // A repeated call does not restart an engine that is already STARTED.
        if (engine.getState().getValue() != Engine.EngineState.STARTED) {
            engine.start();
            sendPositionToEngine();
        }
    }

    /**
     * Static, and holds the presenter weakly, so a pending load does not keep the presenter alive.
     * If the presenter has been collected, the result is dropped.
     */
    static class TranspositionLoadTask extends AsyncTask<Pair<MoveNode, String>, Void, ArrayList<OpeningEntry>> {

        private WeakReference<OpeningPresenter> presenterRef;
        private MoveNode move;

        public TranspositionLoadTask(OpeningPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        protected ArrayList<OpeningEntry> doInBackground(Pair<MoveNode, String>... pairs) {
            // The node is stored for onPostExecute because the result list does not carry it.
            this.move = pairs[0].first;
            return OpeningDao.findOpeningsWithFen(AccountManager.getInstance().getCurrentAccount(), pairs[0].first, pairs[0].second);
        }

        @Override
        protected void onPostExecute(ArrayList<OpeningEntry> entries) {
            OpeningPresenter presenter = presenterRef.get();
            if (presenter != null) {
                presenter.onTranspositionsLoaded(move, entries);
            }
        }
    }

}
