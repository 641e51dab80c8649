// Replacement for the lichess masters opening explorer (not available here): answers GET /master?fen=... from the games in masters.pgn.
package replacement;

import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.board.ChessCoordinate;
import com.galdazo.openingmanager.board.ChessGame;
import com.galdazo.openingmanager.board.SanWriter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replays every game of masters.pgn with the app's board code and indexes each position it passes
 * (by the first four FEN fields): the results of the games through it, the moves played there with
 * their results and average rating, and its top games. openings.tsv names positions (ECO, name).
 * The answer has the shape of lichess' /master: white, draws, black, moves, topGames, opening.
 */
public class ExplorerServer {
    private static final Path DATA = Paths.get("stubs", "server", "replacement");
    private static final Pattern TAG = Pattern.compile("\\[(\\w+)\\s+\"(.*)\"\\]");
    private static final Pattern SAN = Pattern.compile("([KQRBN]?)([a-h]?[1-8]?)x?([a-h][1-8])(?:=([QRBN]))?");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, Position> positions = new HashMap<>();
    private final Map<String, String[]> openings = new HashMap<>();

    private static class Stats {
        int white, draws, black;

        void add(String result) {
            if (result.equals("1-0")) white++;
            else if (result.equals("0-1")) black++;
            else draws++;
        }
    }

    private static class MoveStats extends Stats {
        String san;
        long ratingSum;
        int rated;
    }

    private static class Position extends Stats {
        final Map<String, MoveStats> moves = new LinkedHashMap<>();
        final List<Map<String, String>> games = new ArrayList<>();
    }

    private ExplorerServer() throws IOException {
        List<Map<String, String>> games = readPgn(new String(Files.readAllBytes(DATA.resolve("masters.pgn")), StandardCharsets.UTF_8));
        for (int i = 0; i < games.size(); i++) {
            games.get(i).put("id", String.format("mg%06d", i + 1));
            index(games.get(i));
        }
        for (String line : Files.readAllLines(DATA.resolve("openings.tsv"), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (cols.length < 3) continue;
            ChessGame game = new ChessGame();
            for (String san : cols[2].trim().split("\\s+")) {
                play(game, san);
            }
            openings.put(key(game.getBoard()), new String[]{cols[0], cols[1]});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "explorer-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{}");
            }
        });
    }

    public static ExplorerServer start() {
        try {
            ExplorerServer explorer = new ExplorerServer();
            explorer.server.start();
            return explorer;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL, with the trailing slash Retrofit wants. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The number of /master requests answered so far. */
    public int requestCount() {
        return requests.get();
    }

    /** Tags plus "moves" (the movetext without numbers and result) of each game. */
    private static List<Map<String, String>> readPgn(String text) {
        List<Map<String, String>> games = new ArrayList<>();
        Map<String, String> game = new HashMap<>();
        StringBuilder moves = new StringBuilder();
        for (String line : (text + "\n[End \"\"]").split("\n")) {
            Matcher tag = TAG.matcher(line.trim());
            if (tag.matches()) {
                if (moves.length() > 0) {
                    game.put("moves", moves.toString().trim());
                    games.add(game);
                    game = new HashMap<>();
                    moves.setLength(0);
                }
                game.put(tag.group(1), tag.group(2));
            } else {
                moves.append(' ').append(line.replaceAll("\\d+\\.+|1-0|0-1|1/2-1/2|\\*", " "));
            }
        }
        return games;
    }

    private void index(Map<String, String> game) {
        String result = game.get("Result");
        Integer whiteElo = rating(game.get("WhiteElo"));
        Integer blackElo = rating(game.get("BlackElo"));
        ChessGame replay = new ChessGame();
        for (String san : game.get("moves").split("\\s+")) {
            Position position = positions.computeIfAbsent(key(replay.getBoard()), k -> new Position());
            position.add(result);
            position.games.add(game);
            ChessBoard board = replay.getBoard();
            ChessCoordinate[] move = resolve(board, san);
            MoveStats stats = position.moves.computeIfAbsent(uci(board, move), k -> new MoveStats());
            stats.san = SanWriter.encodeMove(board, move[0], move[1], promotion(board, san, move),
                    SanWriter.moveType(board, move[0], move[1])).replace(" e.p.", "");
            stats.add(result);
            if (whiteElo != null && blackElo != null) {
                stats.ratingSum += (whiteElo + blackElo) / 2;
                stats.rated++;
            }
            play(replay, san);
        }
        Position last = positions.computeIfAbsent(key(replay.getBoard()), k -> new Position());
        last.add(result);
        last.games.add(game);
    }

    private static Integer rating(String elo) {
        return elo == null || !elo.matches("\\d+") ? null : Integer.valueOf(elo);
    }

    private static void play(ChessGame game, String san) {
        ChessBoard board = game.getBoard();
        ChessCoordinate[] move = resolve(board, san);
        if (!game.makeMove(move[0], move[1], promotion(board, san, move))) {
            throw new IllegalArgumentException("Can't play " + san);
        }
    }

    /** From and to squares of a SAN move on the board (side to move), by piece, target and disambiguation. */
    private static ChessCoordinate[] resolve(ChessBoard board, String san) {
        String s = san.replaceAll("[+#!?]", "");
        boolean white = board.isWhiteToMove();
        if (s.equals("O-O") || s.equals("O-O-O")) {
            ChessCoordinate king = board.findKing(white);
            return new ChessCoordinate[]{king, new ChessCoordinate(s.equals("O-O") ? 6 : 2, king.rank)};
        }
        Matcher m = SAN.matcher(s);
        if (!m.matches()) throw new IllegalArgumentException("Not a SAN move: " + san);
        char piece = m.group(1).isEmpty() ? 'P' : m.group(1).charAt(0) == 'N' ? 'H' : m.group(1).charAt(0);
        ChessCoordinate to = ChessCoordinate.fromFileRank(m.group(3).charAt(0), m.group(3).charAt(1));
        for (ChessCoordinate from : board.getPieceSquares(white)) {
            if (Character.toUpperCase(board.pieceAt(from)) != piece) continue;
            String name = from.toNotation();
            boolean fits = true;
            for (char c : m.group(2).toCharArray()) {
                fits &= name.indexOf(c) >= 0;
            }
            if (fits && SanWriter.legalMoves(board, from).contains(to)) {
                return new ChessCoordinate[]{from, to};
            }
        }
        throw new IllegalArgumentException("No legal move " + san);
    }

    /** The app's promotion letter: upper case for White, 'h' for a knight; 'x' for none. */
    private static char promotion(ChessBoard board, String san, ChessCoordinate[] move) {
        int at = san.indexOf('=');
        if (at < 0) return 'x';
        char piece = san.charAt(at + 1) == 'N' ? 'H' : san.charAt(at + 1);
        return board.isWhiteToMove() ? piece : Character.toLowerCase(piece);
    }

    /** UCI as lichess writes it: castling as the king taking its own rook (e1h1). */
    private static String uci(ChessBoard board, ChessCoordinate[] move) {
        ChessCoordinate to = move[1];
        if (SanWriter.isCastleMove(board, move[0], to)) {
            to = new ChessCoordinate(to.file == 6 ? 7 : 0, to.rank);
        }
        return move[0].toNotation() + to.toNotation();
    }

    /** Board, side to move, castling and en-passant fields of the app's FEN for the board. */
    private static String key(ChessBoard board) {
        return fields(ChessBoard.toFen(ChessBoard.encode(board)));
    }

    private static String fields(String fen) {
        String[] parts = fen.trim().split("\\s+");
        return parts[0] + " " + parts[1] + " " + parts[2] + " " + parts[3];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String fen = null;
        if (query != null) {
            // Only the fen parameter is read. Lichess' masters explorer also takes play, since,
            // until, moves and topGames, and this stub ignores all of them, so every answer covers
            // all games in masters.pgn from the given position itself.
            for (String pair : query.split("&")) {
                if (pair.startsWith("fen=")) {
                    fen = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
        }
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/master")) {
            send(exchange, 404, "{}");
            return;
        }
        requests.incrementAndGet();
        String key;
        try {
            key = fields(ChessBoard.toFen(ChessBoard.normalizeFen(fen)));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"Invalid fen\"}");
            return;
        }
        send(exchange, 200, gson.toJson(answer(key)));
    }

    private JsonObject answer(String key) {
        Position position = positions.getOrDefault(key, new Position());
        JsonObject json = new JsonObject();
        json.addProperty("white", position.white);
        json.addProperty("draws", position.draws);
        json.addProperty("black", position.black);
        // Every move played in the position is listed, most games first. Lichess returns only the
        // 12 most common moves by default, unless the moves parameter asks for another number.
        List<Map.Entry<String, MoveStats>> sorted = new ArrayList<>(position.moves.entrySet());
        sorted.sort((a, b) -> total(b.getValue()) - total(a.getValue()));
        JsonArray moves = new JsonArray();
        for (Map.Entry<String, MoveStats> entry : sorted) {
            MoveStats stats = entry.getValue();
            JsonObject move = new JsonObject();
            move.addProperty("uci", entry.getKey());
            move.addProperty("san", stats.san);
            move.addProperty("averageRating", stats.rated == 0 ? null : (int) (stats.ratingSum / stats.rated));
            move.addProperty("white", stats.white);
            move.addProperty("draws", stats.draws);
            move.addProperty("black", stats.black);
            moves.add(move);
        }
        json.add("moves", moves);
        JsonArray topGames = new JsonArray();
        // At most four games are returned, in the order masters.pgn lists them. Lichess returns up
        // to 15 top games by default.
        for (Map<String, String> game : position.games.subList(0, Math.min(4, position.games.size()))) {
            JsonObject top = new JsonObject();
            top.addProperty("id", game.get("id"));
            String result = game.get("Result");
            top.addProperty("winner", result.equals("1-0") ? "white" : result.equals("0-1") ? "black" : null);
            top.add("white", player(game.get("White"), game.get("WhiteElo")));
            top.add("black", player(game.get("Black"), game.get("BlackElo")));
            String date = game.get("Date");
            top.addProperty("year", date == null || !date.matches("\\d{4}.*") ? null : Integer.valueOf(date.substring(0, 4)));
            topGames.add(top);
        }
        json.add("topGames", topGames);
        String[] opening = openings.get(key);
        if (opening != null) {
            JsonObject named = new JsonObject();
            named.addProperty("eco", opening[0]);
            named.addProperty("name", opening[1]);
            json.add("opening", named);
        }
        return json;
    }

    private static int total(Stats stats) {
        return stats.white + stats.draws + stats.black;
    }

    private static JsonObject player(String name, String elo) {
        JsonObject player = new JsonObject();
        player.addProperty("name", name);
        player.addProperty("rating", rating(elo));
        return player;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
