/*
 * Runs one Stockfish process behind a singleton and speaks UCI to it from two threads. The writer
 * thread sends the setup commands, then takes FENs or moves from its queue. For each item it
 * updates the shared ChessGame and raises generation under the lock, then restarts an infinite
 * search. The reader thread parses engine output: readyok unblocks the writer, info lines become
 * EngineLines posted through LiveData, and each bestmove advances a count that must equal
 * generation for a line to be used. sendMove and sendFen are ignored unless start has succeeded;
 * stop ends both threads and the process.
 */
package com.galdazo.openingmanager.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.editor.ChessMove;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StockfishEngine implements Engine {
    private static StockfishEngine instance = null;
    private Process process;
    private MutableLiveData<Engine.EngineState> state;
    private EngineReader reader;
    private EngineWriter writer;
    /**
     * Raised once per queued move or FEN. A reader line is used only while the reader's count of
     * finished searches equals it.
     */
    private volatile int generation;
    private volatile ChessGame game;
    private MutableLiveData<Analysis> analysis;
    /**
     * Guards game and generation, which the writer replaces while the reader uses them.
     */
    private static final Object lock = new Object();
    private volatile boolean ready = false;

    private class EngineReader implements Runnable {
        volatile boolean stopped = false;
        /**
         * Starts at 1, so lines are accepted only after the first queued item lifts generation
         * from 0 to 1.
         */
        private int bestMoveCount = 1;
        /**
         * These slot objects outlive each Analysis, so an update also changes the line that an
         * earlier Analysis holds.
         */
        private EngineLine[] lines = new EngineLine[4];
        private Analysis analysis;

        // returns -10000000 if the parameter is missing
        private int parseValue(String info, String param) {
            // When param is absent, indexOf gives -1 and startIndex equals param.length().
            // Example: "info depth 12 seldepth 15" gives start 11, the next space at 13, and the
            // value 12. A value must be followed by a space.
            int startIndex = info.indexOf(param) + param.length() + 1;
            if (startIndex == param.length()) {
                return -10000000;
            }
            int endIndex = info.indexOf(' ', startIndex);
            return Integer.parseInt(info.substring(startIndex, endIndex));
        }

        private EngineLine updateLine(int n, int depth, int score, Analysis.ScoreType scoreType, ChessMove move, List<String> moves) {
            if (n < this.lines.length && this.lines[n] != null) {
                this.lines[n].update(depth, score, scoreType, move, moves);
            } else {
                this.lines[n] = new EngineLine(depth, score, scoreType, move, moves);
            }
            return this.lines[n];
        }

        private List<ChessMove> parsePv(String info, String param) {
            // The leading space in " pv" keeps this from matching inside "multipv". The pv moves
            // run to the end of the line, so the loop stops when no space is left.
            int startIndex = info.indexOf(param) + param.length() + 1;
            if (startIndex == param.length()) {
                return null;
            }
            List<ChessMove> moves = new LinkedList<>();
            boolean moreMoves = true;
            while (moreMoves) {
                int endIndex = info.indexOf(' ', startIndex);
                if (endIndex == -1) {
                    moreMoves = false;
                    endIndex = info.length();
                }
                moves.add(ChessMove.fromAlgebraic(info.substring(startIndex, endIndex)));
                startIndex = endIndex + 1;
            }
            return moves;
        }

        private void handleInfo(String info) {
            synchronized (StockfishEngine.lock) {
                if (bestMoveCount != StockfishEngine.this.generation) {
                    // filters results that belong to an outdated position
                    return;
                }
            }
            try {
                // Only info lines that carry multipv are used; lines without it return here.
                if (!info.contains("multipv")) {
                    return;
                }
                int depth = parseValue(info, "depth");
                // Lines from shallow searches of depth 5 or less are dropped.
                if (depth <= 5) {
                    return;
                }
                int multiPv = parseValue(info, "multipv");
                int score = parseValue(info, "score cp");
                Analysis.ScoreType scoreType;
                // Without "score cp" the score is read from "score mate", for example 3 from
                // "score mate 3".
                if (score == -10000000) {
                    score = parseValue(info, "mate");
                    scoreType = Analysis.ScoreType.MATE;
                } else {
                    scoreType = Analysis.ScoreType.CP;
                }
                List<ChessMove> moves = parsePv(info, " pv");
                List<String> sanMoves;
                synchronized (StockfishEngine.lock) {
                    // The writer may have installed a new position since the check above.
                    if (bestMoveCount != StockfishEngine.this.generation) {
                        return;
                    }
                    sanMoves = StockfishEngine.this.game.playMoves(moves);
                }

                // multipv is 1-based, so "multipv 2" fills slot 1. The first pv move becomes the
                // line's move.
                analysis.setLine(multiPv - 1, updateLine(multiPv - 1, depth, score, scoreType, moves.get(0), sanMoves));
                // postValue is used because this runs on the reader thread. The same Analysis is
                // posted again after each line until the next bestmove replaces it.
                StockfishEngine.this.analysis.postValue(this.analysis);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("StockfishEngine", "Exception: " + info);
            }
        }

        @Override
        public void run() {
            this.analysis = new Analysis();
            InputStream stream = StockfishEngine.this.process.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader, 4096);
            while (!stopped) {
                try {
                    // If the engine closes its output, readLine returns null, which becomes an
                    // IOException and leads to stop().
                    String line = reader.readLine();

                    if (line == null) {
                        throw new IOException("Stockfish unexpectedly closed pipe.");
                    }

                    UciParser.MessageType msgType = UciParser.parseType(line);

                    switch (msgType) {
                        case DONT_CARE:
                            break;
                        case BEST_MOVE:
                            // Each bestmove ends one search; handleInfo compares this count with
                            // generation. The next search fills a fresh Analysis, so no line of the
                            // old position is posted with the new one.
                            bestMoveCount++;
                            analysis = new Analysis();
                            break;
                        case INFO:
                            handleInfo(line);
                            break;
                        case READYOK:
                            // Releases the writer, which takes no queue items until this is seen.
                            ready = true;
                            break;
                    }
                } catch (IOException e) {
                    stop();
                }
            }
        }
    }

    /**
     * Sends commands from its own thread. Queue items are either a ChessMove, which extends the
     * current move list, or a String, which starts a new position; stop's wake-up item is skipped.
     */
    private class EngineWriter implements Runnable {
        private OutputStream stream;
        BlockingQueue queue = new LinkedBlockingQueue();

        volatile boolean stopped = false;
        private boolean initialized = false;
        private String fen = null;
        private String moves = "";

        private void send(String command) throws IOException {
            // Commands go out as ASCII, each ended by a newline and flushed, so the engine
            // receives each one as it is sent.
            this.stream.write(command.getBytes(StandardCharsets.US_ASCII));
            this.stream.write('\n');
            this.stream.flush();
        }

        @Override
        public void run() {
            while (!stopped) {
                this.stream = StockfishEngine.this.process.getOutputStream();

                try {
                    if (!initialized) {
                        // Sent once per writer: MultiPV 4 matches the four slots of Analysis, and
                        // isready is sent after the options so that readyok follows them.
                        send("uci");
                        int cores = EngineEnvironment.getCoreCount();
                        send("setoption name MultiPV value 4");
                        send("setoption name Threads value " + cores);
                        send("isready");
                        initialized = true;
                    }
                    // Until the reader sees readyok, the loop goes round without taking from the
                    // queue.
                    if (!ready) {
                        continue;
                    }

                    Object obj = this.queue.take();
                    if (obj instanceof ChessMove) {
                        // A ChessMove needs an earlier String item, since fen and game are set
                        // only there.
                        moves += ((ChessMove) obj).toAlgebraic() + " ";
                        synchronized (StockfishEngine.lock) {
                            // The game and generation change together under the lock, so the
                            // reader never plays moves on a game that is newer than the generation
                            // it checked.
                            game.makeMove((ChessMove) obj);
                            generation++;
                        }
                    } else if (obj instanceof String) {
                        // The same string goes through ChessBoard.toFen for the command and
                        // through ChessBoard.decode for the local game. The move list restarts
                        // empty.
                        this.fen = ChessBoard.toFen((String) obj);
                        this.moves = "";
                        synchronized (StockfishEngine.lock) {
                            StockfishEngine.this.game = new ChessGame(ChessBoard.decode((String) obj));
                            generation++;
                        }
                    } else {
                        continue;
                    }

                    // Ending the running search makes the engine report bestmove, which raises the
                    // reader's count. Example: with generation now 2, info lines from the old
                    // search still carry count 1 and are dropped until that bestmove arrives.
                    send("stop");

                    send("position fen " + this.fen + " moves " + this.moves);
                    send("go infinite");
                } catch (IOException | InterruptedException e) {
                    stop();
                }
            }
        }
    }

    private StockfishEngine() {
    }

    /**
     * Lazily creates the singleton and runs init on every call.
     */
    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new StockfishEngine();
        }

        instance.init();
        return instance;
    }

    private void init() {
        // A running engine keeps its holders and state, so its observers and its process stay.
        if (this.reader != null && !this.reader.stopped) {
            return;
        }
        // Only a stopped or never-started engine gets new holders, so observers must fetch them
        // again after getInstance.
        this.analysis = new MutableLiveData<>();
        this.state = new MutableLiveData<>();

        this.state.setValue(EngineState.SHUT_DOWN);
    }

    private boolean launchProcess() {
        try {
            File engineFile = new File(EngineEnvironment.getEnginePath());
            ProcessBuilder builder = new ProcessBuilder(engineFile.getAbsolutePath());
            this.process = builder.start();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized void stop() {
        if (this.state.getValue() != EngineState.STARTED)
            return;

        this.reader.stopped = true;
        this.writer.stopped = true;
        // Wakes a writer waiting on its empty queue, so it sees stopped and ends.
        this.writer.queue.add(EngineState.SHUT_DOWN);
        if (process != null) {
            int tries = 0;
            // exitValue throws while the process runs, so this waits up to 25 polls of 10 ms each
            // before destroy.
            while (tries < 25) {
                try {
                    this.process.exitValue();
                    break;
                } catch (IllegalThreadStateException e) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ins) {
                    }
                    tries++;
                }
            }
            this.process.destroy();
        }
        // postValue is used because stop can also run on the reader or writer thread. The toast is
        // posted to the main looper for the same reason.
        this.state.postValue(EngineState.SHUT_DOWN);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> Toast.makeText(App.appContext, "Engine shut down.", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void start() {
        // After ERROR, start does nothing until init resets the state to SHUT_DOWN.
        if (this.state.getValue() != EngineState.SHUT_DOWN)
            return;

        if (this.launchProcess()) {
            this.game = null;
            // Resetting to 0 keeps the new reader from using output until the first queued item.
            this.generation = 0;
            this.reader = new EngineReader();
            this.writer = new EngineWriter();

            new Thread(this.reader).start();
            new Thread(this.writer).start();

            // setValue means start must be called on the main thread.
            this.state.setValue(EngineState.STARTED);
        } else {
            this.state.setValue(EngineState.ERROR);
        }
    }

    @Override
    public void sendMove(ChessMove move) {
        // Moves sent while the engine is not STARTED are dropped.
        if (this.state.getValue() == EngineState.STARTED) {
            try {
                this.writer.queue.put(move);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendFen(String fen) {
        // A FEN sent while the engine is not STARTED is dropped.
        if (this.state.getValue() == EngineState.STARTED) {
            try {
                this.writer.queue.put(fen);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public MutableLiveData<EngineState> getState() {
        return this.state;
    }

    @Override
    public LiveData<Analysis> getAnalysis() {
        return this.analysis;
    }
}
