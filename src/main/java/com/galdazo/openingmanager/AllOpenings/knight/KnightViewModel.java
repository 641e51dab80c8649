package com.galdazo.openingmanager.AllOpenings.knight;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountManager;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.database.OpeningDao;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.editor.OpeningTree;
import com.galdazo.openingmanager.explorer.ExplorerClient;
import com.galdazo.openingmanager.explorer.ExplorerResult;
import com.galdazo.openingmanager.lichess.model.Move;
import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;
import com.galdazo.openingmanager.util.BackgroundExecutor;
import com.galdazo.openingmanager.util.Warmup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the Omniscient Knight's search for opening gaps. For each chosen opening it walks the tree
 * breadth first from the root, up to the move limit, and at every position where the opponent is
 * to move asks the explorer (the disk cache first) which moves are played there. Each move played
 * in at least the minimum number of games that the opening lacks is a gap.
 * The search runs on the background executor and can be paused, resumed (also after an error, from
 * the position that failed) and cancelled. Gaps and states reach the main thread in order.
 */
public class KnightViewModel extends ViewModel {

    public enum KnightState {
        CONFIG, KNIGHT_SEARCHING, KNIGHT_PAUSED, KNIGHT_ERROR, KNIGHT_DONE
    }

    private MutableLiveData<KnightState> state = new MutableLiveData<>(KnightState.CONFIG);
    private MutableLiveData<List<OpeningRecord>> whiteOpenings = new MutableLiveData<>();
    private MutableLiveData<List<OpeningRecord>> blackOpenings = new MutableLiveData<>();
    private long[] selectedOpeningIds = new long[0];

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Guards the running and stop flags of every search. */
    private final Object lock = new Object();
    /** The search shown to the user; null when none was started or it was cancelled. */
    private Search currentSearch;
    private List<KnightSearchModels.SearchGap> gaps = new ArrayList<>();

    /** A position waiting to be looked at, with the moves that lead to it from the root. */
    private static class Step {
        final MoveNode node;
        final List<ChessMove> path;

        Step(MoveNode node, List<ChessMove> path) {
            this.node = node;
            this.path = path;
        }
    }

    private static class Search {
        final KnightSearchModels.SearchParams params;
        final ArrayDeque<Long> openings;
        final MutableLiveData<Warmup> result = new MutableLiveData<>();
        // Only the worker touches the fields below, and only one worker runs at a time.
        OpeningTree tree;
        long openingId;
        ArrayDeque<Step> frontier = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        // Guarded by lock.
        boolean running;
        boolean stop;

        Search(KnightSearchModels.SearchParams params, ArrayDeque<Long> openings) {
            this.params = params;
            this.openings = openings;
        }
    }

    /**
     * Starts a search and returns the LiveData that emits each time gaps were added to getGaps().
     * Returns null, and starts nothing, when there is no opening to search.
     */
    public LiveData<Warmup> runSearch(KnightSearchModels.SearchParams params) {
        ArrayDeque<Long> openings = new ArrayDeque<>();
        if (params.searchAll) {
            Account account = AccountManager.getInstance().getCurrentAccount();
            for (OpeningRecord opening : OpeningDao.listPerspectiveOpenings(account)) {
                openings.add(opening.id);
            }
            for (OpeningRecord opening : OpeningDao.listNonPerspectiveOpenings(account)) {
                openings.add(opening.id);
            }
        } else if (params.openingIds != null) {
            for (long id : params.openingIds) {
                openings.add(id);
            }
        }
        if (openings.isEmpty()) {
            return null;
        }

        stopCurrentSearch();
        Search search = new Search(params, openings);
        gaps = new ArrayList<>();
        synchronized (lock) {
            currentSearch = search;
            search.running = true;
        }
        state.setValue(KnightState.KNIGHT_SEARCHING);
        BackgroundExecutor.execute(() -> work(search));
        return search.result;
    }

    public List<KnightSearchModels.SearchGap> getGaps() {
        return gaps;
    }

    public void pauseSearch() {
        synchronized (lock) {
            if (currentSearch == null) return;
            currentSearch.stop = true;
        }
        state.setValue(KnightState.KNIGHT_PAUSED);
    }

    /**
     * Goes on from where the search stopped. A worker that has not yet seen the pause just carries
     * on; otherwise a new one starts.
     */
    public void resumeSearch() {
        Search search;
        boolean start = false;
        synchronized (lock) {
            search = currentSearch;
            if (search == null) return;
            search.stop = false;
            if (!search.running) {
                search.running = true;
                start = true;
            }
        }
        state.setValue(KnightState.KNIGHT_SEARCHING);
        if (start) {
            BackgroundExecutor.execute(() -> work(search));
        }
    }

    /**
     * Stops the search, drops its gaps and returns to the config panel.
     */
    public void cancelSearch() {
        stopCurrentSearch();
        gaps = new ArrayList<>();
        state.setValue(KnightState.CONFIG);
    }

    private void stopCurrentSearch() {
        synchronized (lock) {
            if (currentSearch != null) {
                currentSearch.stop = true;
                currentSearch = null;
            }
        }
    }

    private void work(Search search) {
        while (true) {
            synchronized (lock) {
                if (search.stop) {
                    search.running = false;
                    return;
                }
            }
            if (search.frontier.isEmpty()) {
                Long next = search.openings.poll();
                if (next == null) {
                    synchronized (lock) {
                        search.running = false;
                    }
                    postState(search, KnightState.KNIGHT_DONE);
                    return;
                }
                search.openingId = next;
                search.tree = OpeningDao.loadOpeningTree(next);
                search.visited.clear();
                MoveNode root = search.tree.getRootNode(next);
                search.visited.add(root.getNodeId());
                search.frontier.add(new Step(root, new ArrayList<>()));
                continue;
            }

            Step step = search.frontier.peek();
            OpeningTree tree = search.tree;
            // The opponent is to move where the side to move is not the opening's side.
            if (tree.matchesSide(!tree.isPerspective(), step.node)) {
                String fen = ChessBoard.toFen(tree.getNodeKey(step.node));
                PositionQueryResponse response = lookUp(fen);
                if (response == null) {
                    // The step stays in the frontier, so resuming asks for it again.
                    synchronized (lock) {
                        search.running = false;
                    }
                    postState(search, KnightState.KNIGHT_ERROR);
                    return;
                }
                List<KnightSearchModels.SearchGap> found = findGaps(search, step, response);
                if (!found.isEmpty()) {
                    mainHandler.post(() -> {
                        if (search != currentSearch) return;
                        gaps.addAll(found);
                        search.result.setValue(new Warmup());
                    });
                }
            }
            search.frontier.poll();

            // Children of this opening only: a move into another opening is a link, and that
            // opening's own search covers what follows it.
            if (step.path.size() + 1 < search.params.maxMoves) {
                for (ChessMove move : step.node.getMoves()) {
                    MoveNode child = step.node.getChild(move);
                    if (child.getOpeningId() == search.openingId && search.visited.add(child.getNodeId())) {
                        List<ChessMove> path = new ArrayList<>(step.path);
                        path.add(move);
                        search.frontier.add(new Step(child, path));
                    }
                }
            }
        }
    }

    /**
     * The cached answer, else the explorer's (which is then cached). Null when the explorer could
     * not answer.
     */
    private PositionQueryResponse lookUp(String fen) {
        PositionCache cache = PositionCache.getInstance();
        PositionQueryResponse response = cache.getCachedResponse(fen);
        if (response != null) {
            return response;
        }
        ExplorerResult result = ExplorerClient.fetchPosition(fen);
        if (result.status != ExplorerResult.Status.SUCCESS) {
            return null;
        }
        cache.putCachedResponse(fen, result.response);
        return result.response;
    }

    private List<KnightSearchModels.SearchGap> findGaps(Search search, Step step, PositionQueryResponse response) {
        List<KnightSearchModels.SearchGap> found = new ArrayList<>();
        if (response.getMoves() == null) {
            return found;
        }
        OpeningTree tree = search.tree;
        ChessBoard board = ChessBoard.decode(tree.getNodeKey(step.node));
        for (Move move : response.getMoves()) {
            if (move.getTotalGames() < search.params.minGames) {
                continue;
            }
            ChessMove chessMove = ChessMove.fromAlgebraic(move.getUci());
            ChessCoordinate from = chessMove.getFrom();
            // The explorer may write castling as the king taking its own rook (e1h1); the app
            // puts the king on its castling square (e1g1).
            if (board.isKing(from.file, from.rank) && Math.abs(chessMove.getTo().file - from.file) > 2) {
                chessMove = new ChessMove(from, new ChessCoordinate(chessMove.getTo().file == 0 ? 2 : 6, from.rank), 'x');
            }
            if (step.node.containsMove(chessMove)) {
                continue;
            }
            List<ChessMove> moves = new ArrayList<>(step.path);
            moves.add(chessMove);
            List<String> sans = new ChessGame(ChessBoard.decode(tree.getRootKey())).playMoves(moves);
            found.add(new KnightSearchModels.SearchGap(search.openingId,
                    tree.getOpeningName(search.openingId),
                    tree.isPerspective(),
                    moves,
                    String.join(" ", sans),
                    move.getTotalGames()));
        }
        return found;
    }

    /** Sets the state on the main thread, unless the search was cancelled or replaced meanwhile. */
    private void postState(Search search, KnightState newState) {
        mainHandler.post(() -> {
            if (search == currentSearch) {
                state.setValue(newState);
            }
        });
    }

    /**
     * Keeps the ids and loads the white and black lists of those openings of the current account.
     * Null means none.
     */
    public void setSelectedOpeningIds(long[] ids) {
        selectedOpeningIds = ids == null ? new long[0] : ids;
        long[] selection = selectedOpeningIds;
        BackgroundExecutor.execute(() -> {
            Account account = AccountManager.getInstance().getCurrentAccount();
            Map<Long, OpeningRecord> white = OpeningDao.loadPerspectiveOpenings(account);
            Map<Long, OpeningRecord> black = OpeningDao.loadNonPerspectiveOpenings(account);
            List<OpeningRecord> whiteList = new ArrayList<>();
            List<OpeningRecord> blackList = new ArrayList<>();
            for (long id : selection) {
                if (white.containsKey(id)) {
                    whiteList.add(white.get(id));
                } else if (black.containsKey(id)) {
                    blackList.add(black.get(id));
                }
            }
            whiteOpenings.postValue(whiteList);
            blackOpenings.postValue(blackList);
        });
    }

    public long[] getSelectedOpeningIds() {
        return selectedOpeningIds;
    }

    public LiveData<List<OpeningRecord>> getWhiteOpenings() {
        return whiteOpenings;
    }

    public LiveData<List<OpeningRecord>> getBlackOpenings() {
        return blackOpenings;
    }

    public LiveData<KnightState> getState() {
        return state;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        stopCurrentSearch();
    }
}
