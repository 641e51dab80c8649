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
 * engine and store stay null until the background load started in attachView finishes, and timer
 * is null before attachView. Most public methods expect all three to be set.
 */
public class OpeningPresenter extends BasePresenter<OpeningView> {
    private MutableLiveData<ExplorerResult> liveData;

    private long openingId;
    /**
     * Volatile because these fields are written on a background thread and read on the main
     * thread.
     */
    private volatile BoardEditor engine;
    private volatile ChessGame store;
    private Engine timer;

    public OpeningPresenter(long openingId) {
        this.openingId = openingId;
        liveData = new MutableLiveData<>();
    }

    private void loadMoves(MoveNode node) {
        // Only valid nodes off the main line are looked up.
        if (engine.isValidNode(node) && !engine.isMainLineNode(node)) {
            // The node key is read here and handed to the task, so the background work does not
            // touch engine.
            new MoveLoadTask(this).execute(new Pair<MoveNode, String>(node, engine.getNodeKey(node)));
        }
    }

    private void refresh() {
        loadMoves(engine.getCurrentNode());
        updateLiveData();
    }

    private void updateTitle() {
        // Falls back to the FEN of store's board when the current node is not valid.
        timer.sendFen(engine.isValidNode(engine.getCurrentNode()) ? engine.getNodeKey(engine.getCurrentNode()) : ChessBoard.encode(store.getBoard()));
    }

    private void notifyViewChanged() {
        // The view may have been detached by the time the background load finishes.
        if (view == null) return;
        view.showPosition(engine.getCurrentNode(), engine.getBoardState(), engine.isPerspective());
        updateLiveData();
    }

    private void initEngine() {
        // Load the opening off the main thread, then update the view on the main thread
        BackgroundExecutor.execute(() -> {
            engine = new BoardEditorPresenter(openingId);
            store = new ChessGame(engine.getBoardState());
            // The view is updated through the main looper because view methods must run on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(this::notifyViewChanged);
        });
    }

    private void updateLiveData() {
        // Uses the same fallback as updateTitle. The result arrives in liveData asynchronously.
        ExplorerClient.fetchPositionAsync(ChessBoard.toFen(engine.isValidNode(engine.getCurrentNode()) ? engine.getNodeKey(engine.getCurrentNode()) : ChessBoard.encode(store.getBoard())), liveData);
    }

    public void selectMove(int pos) {
        engine.deleteMove(pos);
        view.showOpening(engine.getCurrentNode());
    }

    public void reorder(int from, int to) {
        engine.reorderMove(from, to);
        view.showOpening(engine.getCurrentNode());
    }

    @Override
    public void attachView(OpeningView v) {
        super.attachView(v);
        timer = StockfishEngine.getInstance();
        initEngine();
    }

    public void addMove(ChessCoordinate from, ChessCoordinate to, char promotionType) {
        // SAN is computed before makeMove because it depends on the position before the move.
        String san = SanWriter.encodeMove(store.getBoard(), from, to, promotionType, SanWriter.moveType(store.getBoard(), from, to));
        store.makeMove(from, to, promotionType);
        // The FEN is taken after the move, so it describes the resulting position.
        engine.addMove(new ChessMove(from, to, promotionType), san, ChessBoard.encode(store.getBoard()));
        view.showOpening(engine.getCurrentNode());
        view.setFlag(engine.canAddMove());
        timer.sendMove(new ChessMove(from, to, promotionType));
        refresh();
    }

    public void setComment(String comment) {
        engine.setComment(comment);
    }

    public void setTimes(MoveNode node, long startTime, long endTime) {
        engine.reloadTree(node, startTime, endTime);
        view.showOpening(engine.getCurrentNode());
        view.setFlag(engine.canAddMove());
    }

    public void onMovesLoaded(MoveNode node, ArrayList<OpeningEntry> entries) {
        // Results for a node the user has already left are dropped, as are empty results.
        if (node.equals(engine.getCurrentNode()) && entries.size() > 0) view.showMoves(node, entries);
    }

    public void toggleFlag() {
        // The flag changes only on a valid node. Otherwise the call does nothing.
        if (engine.isOnValidNode()) {
            engine.setAllowingMoves(!engine.isAllowingMoves());
            view.setFlag(engine.isAllowingMoves());
        }
    }

    public String getComment() {
        return engine.getOpeningName();
    }

    public Engine getTimer() {
        return timer;
    }

    public LiveData<ExplorerResult> getLiveData() {
        return liveData;
    }

    public boolean isReady() {
        return store.isWhiteToMove();
    }

    public void goBack() {
        ChessMove move = engine.redo();
        if (move != null) {
            // Played rather than redone: a move replayed after going back clears store's redo
            // stack while engine keeps its redo entry.
            store.makeMove(move);
        } else {
            // Used only when redo has nothing to replay. If this also returns null, nothing
            // changes. Each branch advances store together with engine.
            move = engine.playForcedMove();
            if (move == null) return;
            store.makeMove(move);
        }
        view.showComment(engine.getCurrentNode(), move, false);
        view.setFlag(engine.canAddMove());
        timer.sendMove(move);
        refresh();
    }

    public void goForward() {
        ChessMove move = engine.undo();
        if (move != null) {
            store.undo();
            view.showComment(engine.getCurrentNode(), move, true);
            view.setFlag(engine.canAddMove());
        } else return;
        updateTitle();
        refresh();
    }

    public void stop() {
        if (timer != null) timer.stop();
    }

    public void startTimer() {
        // A repeated call does not restart a timer that is already STARTED.
        if (timer.getState().getValue() != Engine.EngineState.STARTED) {
            timer.start();
            updateTitle();
        }
    }

    /**
     * Static, and holds the presenter weakly, so a pending load does not keep the presenter alive.
     * If the presenter has been collected, the result is dropped.
     */
    static class MoveLoadTask extends AsyncTask<Pair<MoveNode, String>, Void, ArrayList<OpeningEntry>> {

        private WeakReference<OpeningPresenter> presenterRef;
        private MoveNode move;

        public MoveLoadTask(OpeningPresenter presenter) {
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
                presenter.onMovesLoaded(move, entries);
            }
        }
    }

}
