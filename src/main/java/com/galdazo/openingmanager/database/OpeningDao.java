/*
 * Stores and reads chess openings in the shared SQLite handle App.database, as rows of openings,
 * positions, moves between positions, initial positions, training performances and accounts. The
 * editor builds its graph with loadOpeningTree and changes it one row at a time. Sync code
 * exchanges whole openings through the Opening model: saveOpeningTree and replaceOpening write
 * one, loadOpening reads one back, and diffVersions compares version stamps. Almost every editing
 * method calls markOpeningModified so that openings in state 0 become MODIFIED. Many methods open
 * their own transaction, and Android nests these inside a caller's transaction. Registered
 * Refreshable listeners are refreshed after several of the changes.
 */
package com.galdazo.openingmanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.galdazo.openingmanager.AllOpenings.training.TrainingStats;
import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.CreateOpening.OpeningEntry;
import com.galdazo.openingmanager.OpeningDetail.OpeningSnapshot;
import com.galdazo.openingmanager.Training.OpeningRating;
import com.galdazo.openingmanager.Training.OpeningStatistics;
import com.galdazo.openingmanager.account.Account;
import com.galdazo.openingmanager.account.AccountType;
import com.galdazo.openingmanager.board.ChessBoard;
import com.galdazo.openingmanager.client.model.Move;
import com.galdazo.openingmanager.client.model.Opening;
import com.galdazo.openingmanager.client.model.Position;
import com.galdazo.openingmanager.client.model.Repertoire;
import com.galdazo.openingmanager.client.model.TrainingPerformance;
import com.galdazo.openingmanager.client.model.VersionStamp;
import com.galdazo.openingmanager.editor.ChessMove;
import com.galdazo.openingmanager.editor.MoveNode;
import com.galdazo.openingmanager.editor.NodeRef;
import com.galdazo.openingmanager.editor.OpeningRecord;
import com.galdazo.openingmanager.editor.OpeningTree;
import com.galdazo.openingmanager.sync.PendingMove;
import com.galdazo.openingmanager.sync.SyncItem;
import com.galdazo.openingmanager.sync.SyncState;
import com.galdazo.openingmanager.sync.changes.LocalChange;
import com.galdazo.openingmanager.sync.changes.ServerCreate;
import com.galdazo.openingmanager.sync.changes.ServerUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stateless data-access class made only of static methods. Apart from App.database, its only state
 * is the lazily created Random and the listener list.
 */
public class OpeningDao {

    /**
     * Created on first use by getRandom and used only to draw LogicalId values in
     * generateLogicalId.
     */
    private static Random random;
    /**
     * Refreshed in registration order by notifyListeners. A listener added twice is refreshed
     * twice, and one removeListener call takes out one occurrence.
     */
    private static ArrayList<Refreshable> listeners = new ArrayList<>();

    /**
     * Averages Score over the opening's positions that have at least one outgoing Move row, so
     * leaf positions do not count. Only positions whose stored FEN ends in "1" (orientation true)
     * or "0" (orientation false) are included. Example: inner positions scored 0.5 and 1.0 plus a
     * leaf scored 0.0 give 0.75.
     */
    private static double queryAverageScore(OpeningSnapshot.OpeningSnapshotData data) {
        String query = "SELECT AVG(Score) FROM Position pos" +
                " WHERE pos.Opening = " + data.openingId +
                " AND pos.FEN LIKE '%" + (data.orientation ? "1" : "0") + "'" +
                " AND exists (" +
                "select 1" +
                " from Move" +
                " where Move.FromPos = pos._id" + ");";
        Cursor c = App.database.rawQuery(query, null);
        // An aggregate query without GROUP BY always returns exactly one row, so the first
        // moveToNext lands on it without a check.
        c.moveToNext();
        double result = c.getDouble(0);
        c.close();
        return result;
    }

    /**
     * Finds, for each of the account's openings not in SyncState 3, its most recent Performance
     * row before maxTimestamp, then averages those scores. SQLite takes the bare Score column from
     * the row that holds max(TimeStamp). Example: A has 0.4 at t=10 and 0.8 at t=20, B has 0.6 at
     * t=5; with maxTimestamp 15 the result is (0.4 + 0.6) / 2 = 0.5.
     */
    private static double queryAveragePerformance(Account account, long maxTimestamp, String filter) {
        String query = "select avg(Score) from ("
                + "select max(TimeStamp), Score"
                + " from Performance, Opening"
                + " where Performance.Opening = Opening._id"
                + " and TimeStamp < " + maxTimestamp
                + " and Opening.SyncState != 3"
                + " and Opening.Account = " + account.id;
        // The filter is raw SQL that is joined on with "and" before the grouping. This caller
        // passes null.
        if (filter != null) {
            query = query + " and " + filter;
        }

        // Grouping per opening gives one latest score per opening, so each opening counts once no
        // matter how often it was trained.
        query = query + " group by Performance.Opening);";

        Cursor result = App.database.rawQuery(query, null);
        try {
            // The outer avg yields exactly one row, so only the first pass of the loop matters.
            // The trailing return 0.0 is reached only if the cursor comes back empty.
            while (result.moveToNext()) {
                double averagePerformance = result.getDouble(0);
                result.close();
                return averagePerformance;
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return 0.0;
    }

    /**
     * Averages the cached LastPerformance column over the account's openings that are not in
     * SyncState 3. SQL AVG skips NULLs, so openings that were never trained neither lower nor
     * raise the result.
     */
    private static double queryAverageLastPerformance(Account account, String filter) {
        String query = "select avg(LastPerformance) from Opening where Account = " + account.id;
        if (filter != null) {
            query = query + " and " + filter;
        }
        // The filter, when given, is placed between the account condition and this sync-state
        // condition.
        query = query + " and SyncState != 3;";

        Cursor result = App.database.rawQuery(query, null);
        try {
            while (result.moveToNext()) {
                double averagePerformance = result.getDouble(0);
                result.close();
                return averagePerformance;
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return 0.0;
    }

    /**
     * Counts the distinct openings of the account, excluding SyncState 3, that have any
     * Performance row strictly newer than minTimestamp. DISTINCT makes an opening trained five
     * times count once, and getCount reads the number of result rows.
     */
    private static int countRecentlyPerformed(Account account, long minTimestamp) {
        String query = "select distinct Performance.Opening"
                + " from Opening, Performance"
                + " where Account = " + account.id
                + " and Performance.Opening = Opening._id"
                + " and SyncState != 3"
                + " and TimeStamp > " + minTimestamp;
        Cursor result = App.database.rawQuery(query, null);
        int count;
        try {
            count = result.getCount();
            result.close();
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return count;
    }

    /**
     * Writes a position received from the server and keeps its LogicalId instead of drawing a new
     * one, so cross-opening moves can still find it by that id. Returns the new row id, or -1 if
     * SQLite rejects the insert.
     */
    private static long insertPosition(long openingId, long logicalId, String comment, String fen, double score) {
        ContentValues values = new ContentValues();
        values.put("Comment", comment);
        values.put("FEN", fen);
        values.put("Opening", openingId);
        values.put("LogicalId", logicalId);
        values.put("Score", score);
        return App.database.insert("Position", null, values);
    }

    /**
     * Adds one position to an opening with a new random LogicalId that is unique within that
     * opening. The opening is flagged as modified. Score is not set, so the column default
     * applies. fen must not be null.
     */
    public static long addPosition(long openingId, String comment, String fen) {
        App.database.beginTransaction();
        if (fen == null) {
            throw new IllegalArgumentException("Opening name can't be null");
        }

        ContentValues values = new ContentValues();
        values.put("Comment", comment);
        values.put("FEN", fen);
        values.put("Opening", openingId);
        // The id is drawn before the insert, and generateLogicalId checks it only against
        // positions that already exist in this opening.
        values.put("LogicalId", generateLogicalId(openingId));
        long positionId = App.database.insert("Position", null, values);
        markOpeningModified(openingId);
        App.database.setTransactionSuccessful();
        App.database.endTransaction();
        return positionId;
    }

    /**
     * Creates a local opening row through the given database rather than App.database. ServerId,
     * Version, SyncState and the training columns keep their column defaults. Listeners are
     * refreshed and the new row id is returned.
     */
    public static long insertOpening(Account account, SQLiteDatabase database, String name, boolean perspective) {
        if (name == null) {
            throw new IllegalArgumentException("Opening name can't be null");
        }
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Perspective", perspective);
        values.put("Account", account.id);
        long id = database.insert("Opening", null, values);
        notifyListeners();
        return id;
    }

    /**
     * Like insertOpening, but also stores the server id and version and refreshes no listeners.
     * saveOpeningTree sets SyncState afterwards.
     */
    private static long insertServerOpening(Account account, String name, boolean perspective, String serverId, long version) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Perspective", perspective);
        values.put("Account", account.id);
        values.put("ServerId", serverId);
        values.put("Version", version);
        return App.database.insert("Opening", null, values);
    }

    /**
     * Saves without its own transaction and without resolving links, so every cross-opening move
     * comes back as pending. importRepertoire relies on this inside its own transaction.
     */
    private static Pair<List<PendingMove>, Long> saveOpening(Account account, Opening opening) {
        return saveOpeningTree(account, opening, false, false);
    }

    /**
     * Writes a server opening as new local rows and returns the moves it could not link, together
     * with the new opening row id. Positions are written first so their row ids exist before the
     * moves and the initial position refer to them. In-opening moves get Priority 0, 1, 2 in list
     * order. Performances are copied, and the newest one fills LastTrained and LastPerformance.
     * SyncState ends as SYNCED only when nothing is pending.
     */
    public static Pair<List<PendingMove>, Long> saveOpeningTree(Account account, Opening data,
                                                                boolean useTransaction,
                                                                boolean resolveLinks) {
        if (useTransaction) {
            App.database.beginTransaction();
        }

        long openingId = insertServerOpening(account, data.name, data.perspective, data._id, data.version);
        // Maps each server Position.id (its logical id) to the local row id just created for it.
        Map<Long, Long> positionHash = new HashMap<>();
        for (Position position : data.positions) {
            // FENs are stored in normalized form. loadOpening converts them back with
            // ChessBoard.toFen.
            String normalizedFen = ChessBoard.normalizeFen(position.fen);
            long id = insertPosition(openingId, position.id, position.comment, normalizedFen, position.score);
            positionHash.put(position.id, id);
        }

        // data.initialPosition must be the id of one of data.positions, or unboxing the null
        // lookup throws a NullPointerException.
        insertInitialPosition(App.database, openingId, positionHash.get(data.initialPosition), false);

        List<PendingMove> pendingMoves = new ArrayList<>();
        for (Position position : data.positions) {
            // Priority restarts at 0 for each position and is raised only for moves actually
            // written.
            int priority = 0;
            for (Move move : position.moves) {
                long fromPos;
                long toPos;
                if (move.toOpening != null) {
                    // When resolveLinks is false, every cross-opening move is reported as pending
                    // (once) and left for the caller to link.
                    if (!resolveLinks) {
                        // indexOf gives the index of the first equal move in the list. Later
                        // linking inserts at that index and shifts the moves behind it. Example:
                        // for moves [a, X, b] where X is cross-opening, a gets 0 and b gets 1, and
                        // linking X at index 1 moves b to 2.
                        pendingMoves.add(new PendingMove(move, positionHash.get(position.id), position.moves.indexOf(move)));
                        continue;
                    }
                    // Looks across all openings for one whose ServerId equals move.toOpening and
                    // that holds a position with LogicalId move.toPos.
                    Long otherTarget = findPositionId(move.toOpening, move.toPos);
                    if (otherTarget == null) {
                        pendingMoves.add(new PendingMove(move, positionHash.get(position.id), position.moves.indexOf(move)));
                        continue;
                    }
                    fromPos = positionHash.get(position.id);

                    toPos = otherTarget;
                } else {
                    fromPos = positionHash.get(position.id);
                    // An in-opening move must point at one of data.positions, or the null lookup
                    // fails when unboxed.
                    toPos = positionHash.get(move.toPos);
                }
                insertMoveRecord(move, fromPos, toPos, priority);
                priority += 1;
            }
        }

        TrainingPerformance lastTest = null;
        for (TrainingPerformance p : data.trainingPerformances) {
            // The strict comparison keeps the first of several performances that share the newest
            // timestamp.
            if (lastTest == null || p.timeStamp > lastTest.timeStamp) {
                lastTest = p;
            }
            insertTrainingPerformance(openingId, p);
        }

        if (lastTest != null) {
            updateTrainingStats(openingId, lastTest);
        }

        // An opening with unlinked moves is marked MODIFIED so that it is uploaded again once
        // those moves are linked locally.
        if (pendingMoves.isEmpty()) {
            updateSyncState(openingId, SyncState.SYNCED);
        } else {
            updateSyncState(openingId, SyncState.MODIFIED);
        }

        if (useTransaction) {
            App.database.setTransactionSuccessful();
            App.database.endTransaction();
        }
        return new Pair<>(pendingMoves, openingId);
    }

    /**
     * Saves one training session in a single transaction. First it writes every touched node's
     * in-memory score. Then, for each trained opening, it recomputes the average position score,
     * stores it as LastPerformance with LastTrained set to now, and appends a Performance row.
     * Each opening's old LastPerformance, or 0 when it was never trained, is reported next to the
     * new one.
     */
    public static OpeningStatistics recordTraining(Set<MoveNode> currentNodes, Set<Long> performedOpenings) {
        App.database.beginTransaction();
        for (MoveNode currentNode : currentNodes) {
            // Scores must be written before any average is taken, because queryAverageScore reads
            // them back from the table.
            updatePositionScore(currentNode);
        }

        // Update scores of trained openings
        OpeningStatistics oStats = new OpeningStatistics(performedOpenings.size());

        int oStatsIndex = 0;
        // Entries in the statistics follow the iteration order of performedOpenings.
        for (long openingId : performedOpenings) {
            OpeningSnapshot.OpeningSnapshotData oldOpening = loadOpeningSnapshot(openingId);
            String title = oldOpening.name;
            double oldPerformance = (oldOpening.ratio == null) ? 0 : oldOpening.ratio;

            double newAverage = queryAverageScore(oldOpening);
            // updateTrainingScore also refreshes listeners for each opening, before this outer
            // transaction commits.
            updateTrainingScore(App.database, openingId, newAverage);
            insertPerformance(openingId, newAverage);
            markOpeningModified(openingId);

            oStats.setEntry(oStatsIndex, title, oldPerformance, newAverage);
            oStatsIndex += 1;
        }

        App.database.setTransactionSuccessful();
        App.database.endTransaction();

        notifyListeners();
        return oStats;
    }

    /**
     * Loads the opening together with every opening reachable from it through outgoing
     * cross-opening moves. All of them go into one in-memory graph: a NodeRef for each opening, a
     * MoveNode for each position, edges for moves, and a root for each opening taken from
     * InitialPosition.
     */
    public static OpeningTree loadOpeningTree(long openingId) {
        HashMap<Long, NodeRef> openingHash = new HashMap<>();
        HashMap<Long, org.apache.commons.collections4.BidiMap<String, MoveNode>> nodeHashes = new HashMap<>();
        ArrayList<Long> relatedOpenings = new ArrayList<>();
        ArrayList<Long> newOpenings = new ArrayList<>();

        // Populate newOpenings and relatedOpenings with openings by traversing related Openings in graph
        newOpenings.add(openingId);
        // Breadth-first search over openings. Each round asks which openings are reached by moves
        // leaving the current frontier, and ids already collected are skipped, so cycles end.
        // Example: with links A→B, B→A and B→C, starting at A, round one finds B, round two finds
        // A (skipped) and C, and round three finds nothing.
        while (!newOpenings.isEmpty()) {
            String ids = "";
            for (long id : newOpenings) {
                ids += id + ",";
            }
            // The frontier is never empty inside the loop, so cutting off the trailing comma
            // leaves a valid id list.
            ids = ids.substring(0, ids.length() - 1);
            String query = "SELECT DISTINCT posTo.Opening" +
                    " FROM Move, Position posFrom, Position posTo" +
                    " WHERE posFrom.Opening IN (" + ids + ")" +
                    " AND Move.FromPos = posFrom._id" +
                    " AND Move.ToPos = posTo._id" +
                    " AND posFrom.Opening != posTo.Opening;";
            Cursor relatedOpeningsCursor = App.database.rawQuery(query, null);
            relatedOpenings.addAll(newOpenings);
            newOpenings = new ArrayList<>();

            while (relatedOpeningsCursor.moveToNext()) {
                // DISTINCT in the query already returns each target opening once per round. This
                // check only drops openings collected in earlier rounds.
                if (!relatedOpenings.contains(relatedOpeningsCursor.getLong(0))) {
                    newOpenings.add(relatedOpeningsCursor.getLong(0));
                }
            }

            relatedOpeningsCursor.close();
        }

        // Initialize HashMap for all Openings
        for (Long opening : relatedOpenings) {
            // One FEN-to-node BidiMap per opening. If two positions in one opening share a FEN,
            // the later one replaces the earlier in this map, while positionIdHash still holds
            // both.
            nodeHashes.put(opening, new org.apache.commons.collections4.bidimap.DualHashBidiMap<String, MoveNode>());
        }

        // Query opening information from DB

        String openingClause = "_id IN (";
        for (Long id : relatedOpenings) {
            openingClause += id + ",";
        }
        openingClause = openingClause.substring(0, openingClause.length() - 1) + ")";

        String[] openingColumns = new String[]{"_id", "Name", "Perspective"};
        Cursor openingCursor = App.database.query("Opening", openingColumns,
                openingClause, null, null, null, null);


        // Populate Opening references
        int perspectiveIndex = openingCursor.getColumnIndex("Perspective");
        int nameIndex = openingCursor.getColumnIndex("Name");
        int idIndex = openingCursor.getColumnIndex("_id");
        while (openingCursor.moveToNext()) {
            // Perspective is read as text, and "1" means true.
            openingHash.put(openingCursor.getLong(idIndex), new NodeRef(openingCursor.getString(perspectiveIndex).equals("1"),
                    openingCursor.getString(nameIndex), openingCursor.getLong(idIndex)));
        }
        openingCursor.close();


        // Retrieve positions of related Openings from database
        String positionClause = "Opening IN (";
        for (Long id : relatedOpenings) {
            positionClause += id + ",";
        }
        positionClause = positionClause.substring(0, positionClause.length() - 1) + ")";
        String[] positionColumns = new String[]{"_id", "Comment", "Opening", "FEN", "Score"};
        Cursor positionCursor = App.database.query(false, "Position", positionColumns,
                positionClause, null, null, null, null, null);
        HashMap<Long, MoveNode> positionIdHash = new HashMap<>();
        int idCol = positionCursor.getColumnIndex("_id");
        int openingCol = positionCursor.getColumnIndex("Opening");
        int commentIndex = positionCursor.getColumnIndex("Comment");
        int fenCol = positionCursor.getColumnIndex("FEN");
        int scoreCol = positionCursor.getColumnIndex("Score");

        while (positionCursor.moveToNext()) {
            MoveNode currentNode = new MoveNode(positionCursor.getString(commentIndex),
                    positionCursor.getLong(idCol),
                    positionCursor.getLong(openingCol),
                    positionCursor.getDouble(scoreCol));
            positionIdHash.put(currentNode.getNodeId(), currentNode);
            // The lookup cannot miss, because every opening id in the Position query came from
            // relatedOpenings, and each of those got a map above.
            nodeHashes.get(currentNode.getOpeningId()).put(positionCursor.getString(fenCol),
                    currentNode);
        }
        positionCursor.close();


        // Handle moves
        String moveClause = "";
        for (Long id : relatedOpenings) {
            moveClause += id + ",";
        }
        moveClause = moveClause.substring(0, moveClause.length() - 1);
        // Loads every move that leaves a position in any collected opening. Rows arrive highest
        // Priority first.
        String rawQuery = "SELECT Move" +
                ".*" +
                "FROM Move, Position posFrom" +
                " WHERE FromPos = posFrom._id" +
                " AND posFrom.Opening IN(" + moveClause +
                ") ORDER BY Priority DESC;";
        Cursor moveCursor = App.database.rawQuery(rawQuery, null);
        int fromCol = moveCursor.getColumnIndex("FromPos");
        int toCol = moveCursor.getColumnIndex("ToPos");
        int fromCoordCol = moveCursor.getColumnIndex("FromCoord");
        int toCoordCol = moveCursor.getColumnIndex("ToCoord");
        int promCharCol = moveCursor.getColumnIndex("PromChar");
        int notationCol = moveCursor.getColumnIndex("Notation");
        while (moveCursor.moveToNext()) {
            MoveNode source = positionIdHash.get(moveCursor.getLong(fromCol));
            MoveNode target = positionIdHash.get(moveCursor.getLong(toCol));
            // The search added every opening that an outgoing move reaches, so a missing endpoint
            // means a Move row points at a position row that no longer exists.
            if (source == null || target == null) {
                throw new IllegalArgumentException("All positions should be in positionHash!");
            }
            source.insertMove(ChessMove.fromSquares(moveCursor.getString(fromCoordCol),
                    moveCursor.getString(toCoordCol),
                    moveCursor.getString(promCharCol)),
                    target,
                    moveCursor.getString(notationCol));
        }
        moveCursor.close();

        // Assign root nodes to openings
        String rootClause = "Opening IN (";
        for (Long id : relatedOpenings) {
            rootClause += id + ",";
        }
        rootClause = rootClause.substring(0, rootClause.length() - 1) + ")";

        String[] rootColumns = new String[]{"Opening", "Position"};
        Cursor rootsCursor = App.database.query(false, "InitialPosition", rootColumns, rootClause, null, null, null, null, null);

        int rootPositionColumn = rootsCursor.getColumnIndex("Position");
        int openingColumn = rootsCursor.getColumnIndex("Opening");
        while (rootsCursor.moveToNext()) {
            // An opening without an InitialPosition row keeps no root. A root row whose position
            // is missing sets a null root.
            openingHash.get(rootsCursor.getLong(openingColumn)).setRoot(positionIdHash.get(rootsCursor.getLong(rootPositionColumn)));
        }
        rootsCursor.close();

        return new OpeningTree(openingId, openingHash, positionIdHash, nodeHashes);
    }

    /**
     * Resolves a (ServerId, LogicalId) pair to a local position row id across all accounts.
     * Returns null when nothing matches, or the last row read when several match.
     */
    private static Long findPositionId(String serverId, long logicalId) {
        String moveQuery = "select Position._id"
                + " from Position, Opening"
                + " where Position.Opening = Opening._id"
                + " and ServerId = ?"
                + " and LogicalId = ?"
                + ";";
        Cursor moveCursor = App.database.rawQuery(moveQuery, new String[]{serverId, String.valueOf(logicalId)});
        Long toPosId = null;
        while (moveCursor.moveToNext()) {
            toPosId = moveCursor.getLong(0);
        }
        moveCursor.close();
        return toPosId;
    }

    /**
     * Lists positions with exactly this FEN in the account's other openings, as candidates for a
     * transposition link. An opening holding two matching positions appears twice. SyncState is
     * not filtered here.
     */
    public static ArrayList<OpeningEntry> findOpeningsWithFen(Account account, MoveNode excluded, String fen) {
        String query = "SELECT Perspective" +
                ", Opening._id" +
                ", Name" +
                ", Position._id as idAlias" +
                " FROM Opening" +
                ", Position" +
                " WHERE FEN" +
                " = ?" +
                " AND Opening._id" +
                " != " + excluded.getOpeningId() +
                " AND Opening._id" +
                " = Position.Opening" +
                " AND Opening.Account = " + account.id +
                ";";
        Cursor cursor = App.database.rawQuery(query, new String[]{String.valueOf(fen)});
        int perspectiveCol = cursor.getColumnIndex("Perspective");
        int idCol = cursor.getColumnIndex("_id");
        int positionCol = cursor.getColumnIndex("idAlias");
        int nameCol = cursor.getColumnIndex("Name");
        ArrayList<OpeningEntry> partOpeningList = new ArrayList<>();
        while (cursor.moveToNext()) {
            OpeningEntry currentOpening = new OpeningEntry(cursor.getLong(idCol),
                    cursor.getString(nameCol),
                    cursor.getLong(positionCol),
                    cursor.getString(perspectiveCol).equals("1"));
            partOpeningList.add(currentOpening);
        }
        cursor.close();
        return partOpeningList;
    }

    /**
     * Reads every stored account. The Name column holds the email, Auth holds the token, and Type
     * holds the AccountType ordinal, which is mapped back with values().
     */
    public static List<Account> loadAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();

        String[] columns = {
                "_id",
                "ServerId",
                "Type",
                "Name",
                "Auth",
        };
        Cursor cursor = App.database.query(false, "Account", columns, null, null, null, null, null, null);

        int idCol = cursor.getColumnIndex("_id");
        int serverIdCol = cursor.getColumnIndex("ServerId");
        int typeCol = cursor.getColumnIndex("Type");
        int nameCol = cursor.getColumnIndex("Name");
        int authInfoCol = cursor.getColumnIndex("Auth");

        while (cursor.moveToNext()) {
            Account acc = new Account();
            acc.id = cursor.getLong(idCol);
            acc.serverId = cursor.getString(serverIdCol);
            acc.email = cursor.getString(nameCol);
            acc.googleAuthToken = cursor.getString(authInfoCol);
            acc.type = AccountType.values()[(int) cursor.getLong(typeCol)];
            accounts.add(acc);
        }
        cursor.close();
        return accounts;
    }

    /**
     * Builds days data points going back from now in 24-hour steps, newest first. Each point
     * averages every opening's latest score as of that moment. Example: days = 3 gives points at
     * now, now − 86,400,000 ms and now − 172,800,000 ms.
     */
    private static List<OpeningRating> loadDailyScores(Account account, int days) {
        List<OpeningRating> ratings = new ArrayList<>();
        long currentMoment = System.currentTimeMillis();
        for (int i = 0; i < days; i++) {
            ratings.add(new OpeningRating(currentMoment, queryAveragePerformance(account, currentMoment, null)));
            currentMoment -= 24 * 3600 * 1000;
        }
        return ratings;
    }

    /**
     *
     * @param syncState
     * @return list of Ids of openings that are in state syncState currently
     */
    public static List<Long> findOpeningIdsBySyncState(Account account, SyncState syncState) {
        List<Long> otherOpeningsIdList = new ArrayList<>();

        // Compares against the enum ordinal, which is the form updateSyncState writes.
        Cursor otherOpenings = App.database.query("Opening", new String[]{"_id"},
                "SyncState = " + syncState.ordinal() + " and Account = " + account.id, null, null, null, null);

        while (otherOpenings.moveToNext()) {
            otherOpeningsIdList.add(otherOpenings.getLong(0));
        }
        otherOpenings.close();

        return otherOpeningsIdList;
    }

    /**
     * Compares the server's version stamps with the local ones. A server id with no local row
     * yields a ServerCreate with that id. A local version older than the server's yields a
     * ServerUpdate with the local row id and the server id. An equal or newer local version yields
     * nothing. Local openings whose server id the server did not list end up as LocalChange.
     * Openings without a ServerId never take part. If allOpenings holds an id twice, the second
     * occurrence counts as unknown locally, because the first one removed it from the map.
     */
    public static List<SyncItem> diffVersions(Account account, List<VersionStamp> allOpenings) {
        List<SyncItem> items = new ArrayList<>();

        // Maps ServerId to (local row id, local Version) for the account's openings that have a
        // ServerId.
        Map<String, Pair<Long, Long>> ownServerVersions = loadServerVersions(account);

        for (VersionStamp other : allOpenings) {
            if (!ownServerVersions.containsKey(other._id)) {
                items.add(new ServerCreate(other._id));
                continue;
            }

            // .second is the local Version and .first is the local row id that the update item
            // needs.
            if (ownServerVersions.get(other._id).second < other.version) {
                items.add(new ServerUpdate(ownServerVersions.get(other._id).first, other._id));
            }

            // Remove, so that only local changes are left in ownServerVersions
            ownServerVersions.remove(other._id);
        }

        for (Pair<Long, Long> ownStamp : ownServerVersions.values()) {
            items.add(new LocalChange(ownStamp.first));
        }

        return items;
    }

    /**
     * Collects the moves from other openings into positions of the opening with this ServerId, as
     * ((FromPos, ToPos), target LogicalId). replaceOpening uses the logical id to relink them
     * after the target rows are recreated.
     */
    private static List<Pair<Pair<Long, Long>, Long>> loadMovesIntoOpening(String serverId) {
        List<Pair<Pair<Long, Long>, Long>> movesIntoOpening = new ArrayList<>();

        Cursor cursor = App.database.rawQuery("select distinct FromPos, ToPos, toPos.LogicalId"
                + " from Move"
                + ", Position fromPos"
                + ", Position toPos"
                + ", Opening"
                + " where "
                + "toPos.Opening = Opening._id"
                + " and Opening.ServerId = ?"
                + " and FromPos = fromPos._id"
                + " and ToPos = toPos._id"
                + " and toPos.Opening != fromPos.Opening;",
                new String[] {serverId});

        while (cursor.moveToNext()) {
            movesIntoOpening.add(new Pair<>(new Pair<>(cursor.getLong(0), cursor.getLong(1)), cursor.getLong(2)));
        }
        cursor.close();

        return movesIntoOpening;
    }

    /**
     * Loads up to count opening summaries that match the raw filter, skipping SyncState 3, sorted
     * by the orderBy column. SQLite sorts NULL before any value in ascending order, so
     * never-trained rows come first for LastTrained and LastPerformance.
     */
    private static List<TrainingStats.OpeningSummary> loadOpeningRows(String filter, String orderBy, int count) {
        String query = "SyncState != 3 and " + filter;
        Cursor cursor = App.database.query(false, "Opening",
                new String[] {"Name",
                        "_id",
                        "LastTrained",
                        "LastPerformance",
                        "Perspective"},
                query,
                null,
                null,
                null,
                orderBy,
                String.valueOf(count));
        List<TrainingStats.OpeningSummary> openings = new ArrayList<>();
        int idColumn = cursor.getColumnIndex("_id");
        int nameColumn = cursor.getColumnIndex("Name");
        int lastTrainColumn = cursor.getColumnIndex("LastTrained");
        int lastPerformanceColumn = cursor.getColumnIndex("LastPerformance");
        int perspectiveColumn = cursor.getColumnIndex("Perspective");
        while (cursor.moveToNext()) {
            TrainingStats.OpeningSummary summary = new TrainingStats.OpeningSummary(
                    cursor.getLong(idColumn),
                    cursor.getString(nameColumn),
                    cursor.isNull(lastTrainColumn) ? null : cursor.getLong(lastTrainColumn),
                    cursor.isNull(lastPerformanceColumn) ? null : cursor.getDouble(lastPerformanceColumn),
                    cursor.getString(perspectiveColumn).equals("1"));
            openings.add(summary);
        }
        cursor.close();
        return openings;

    }

    /**
     * Returns the account's openings with the given Perspective, skipping SyncState 3, keyed by
     * row id. It uses the database passed in.
     */
    private static Map<Long, OpeningRecord> loadOpeningMap(Account account, SQLiteDatabase database, boolean perspective) {
        String query = "Account = " + account.id +
                " and SyncState != 3" +
                " and " + (perspective ? "Perspective = 1" : "Perspective = 0");
        Cursor cursor = database.query(false, "Opening",
                new String[] {"Name",
                        "_id",
                        "LastTrained",
                        "LastPerformance"},
                query,
                null, null, null, null, null);

        Map<Long, OpeningRecord> openings = new HashMap<>();
        int idColumn = cursor.getColumnIndex("_id");
        int nameColumn = cursor.getColumnIndex("Name");
        int lastTrainColumn = cursor.getColumnIndex("LastTrained");
        int lastPerformanceColumn = cursor.getColumnIndex("LastPerformance");
        while (cursor.moveToNext()) {
            openings.put(cursor.getLong(idColumn), new OpeningRecord(cursor.getLong(idColumn),
                    cursor.getString(nameColumn),
                    cursor.isNull(lastTrainColumn) ? null : cursor.getLong(lastTrainColumn),
                    cursor.isNull(lastPerformanceColumn) ? null : cursor.getDouble(lastPerformanceColumn)));
        }
        cursor.close();
        return openings;
    }

    /**
     * Appends a Performance row stamped with the current time and flags the opening. The nested
     * transaction joins recordTraining's transaction when called from there.
     */
    private static void insertPerformance(long openingId, double score) {
        App.database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("Opening", openingId);
        values.put("TimeStamp", System.currentTimeMillis());
        values.put("Score", score);
        App.database.insert("Performance", null, values);
        markOpeningModified(openingId);
        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Removes the move from sourcePosition to targetPosition and renumbers the source's remaining
     * moves. It first looks up the opening of sourcePosition so that opening can be flagged. If
     * that position row no longer exists, nothing is deleted.
     */
    private static void removeMoveRecords(long sourcePosition, long targetPosition) {
        String query = "select Opening"
                + " from Position"
                + " where Position._id = ?"
                + ";";
        Cursor cursor = App.database.rawQuery(query, new String[]{String.valueOf(sourcePosition)});
        while (cursor.moveToNext()) {
            markOpeningModified(cursor.getLong(0));
            App.database.delete("Move", "FromPos = ?" + " and " + "ToPos = ?",
                    new String[]{String.valueOf(sourcePosition), String.valueOf(targetPosition)});
            reorderMoves(sourcePosition);
        }
        cursor.close();
    }

    /**
     * Deletes one move and closes the priority gap. successors must be the targets of the moves
     * ranked after it, and each of those drops by one. Example: a=0, b=1, c=2; deleting b with
     * successors [c] leaves a=0, c=1. Exactly one Move row must be deleted, or
     * IllegalStateException is thrown.
     */
    public static void deleteMoveAndReorder(long openingId, long fromId, long toId, ArrayList<Long> successors) {
        App.database.beginTransaction();
        if (!successors.isEmpty()) {
            String updateOldMoveRecords = "UPDATE Move" +
                    " SET Priority = Priority" +
                    " - 1" +
                    " WHERE FromPos" +
                    " = " + fromId +
                    " AND ToPos" +
                    " IN (";
            for (long successor : successors) {
                updateOldMoveRecords += successor + ", ";
            }
            updateOldMoveRecords = updateOldMoveRecords.substring(0, updateOldMoveRecords.length() - 2) + ");";
            App.database.execSQL(updateOldMoveRecords);
        }

        String deleteClause = "FromPos = " + fromId + " AND ToPos = " + toId;
        if (App.database.delete("Move", deleteClause, null) != 1) {
            throw new IllegalStateException("Number of deleted rows should be exactly 1.");
        }
        markOpeningModified(openingId);
        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Copies a server performance with its own timestamp, without flagging the opening. This is
     * unlike insertPerformance.
     */
    private static void insertTrainingPerformance(long openingId, TrainingPerformance latest) {
        ContentValues values = new ContentValues();
        values.put("Opening", openingId);
        values.put("TimeStamp", latest.timeStamp);
        values.put("Score", latest.score);
        App.database.insert("Performance", null, values);
    }

    /**
     * Writes one move at the caller's priority without shifting existing moves, so the caller
     * keeps priorities unique. Both squares must be on the board and the notation must be
     * non-null. PromChar stores the promotion as text.
     */
    public static void insertMove(long openingId, ChessMove move, long fromId, long toId, int priority, String readable) {
        App.database.beginTransaction();
        if (move.getFrom() == null || move.getTo() == null || move.getFrom().isOffBoard() || move.getTo().isOffBoard()) {
            throw new IllegalArgumentException("Passed null or out of bounds ChessCoordinate.");
        }
        if (readable == null) {
            throw new IllegalArgumentException("Move notation can't be null.");
        }
        ContentValues values = new ContentValues();
        values.put("FromCoord", move.getFrom().toString());
        values.put("ToCoord", move.getTo().toString());
        values.put("FromPos", fromId);
        values.put("ToPos", toId);
        values.put("Priority", priority);
        values.put("PromChar", String.valueOf(move.getPromotion()));
        values.put("Notation", readable);

        App.database.insert("Move", null, values);
        markOpeningModified(openingId);
        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Sets SyncState unconditionally, unlike markOpeningModified, which changes only openings in
     * state 0.
     */
    private static void updateSyncState(long openingId, SyncState state) {
        ContentValues values = new ContentValues();
        values.put("SyncState", state.ordinal());
        App.database.update("Opening", values, "_id = " + openingId, null);
    }

    /**
     * The name is bound as a parameter. Only the id is concatenated into the SQL.
     */
    public static void renameOpening(long id, String name) {
        App.database.beginTransaction();
        String query = "UPDATE Opening"
                + " SET Name"
                + " = ?"
                + " WHERE _id = " + id + ";";
        App.database.execSQL(query, new Object[]{String.valueOf(name)});
        markOpeningModified(id);
        App.database.setTransactionSuccessful();
        App.database.endTransaction();

        notifyListeners();
    }

    /**
     * Deletes all moves leaving the opening's positions, then flags every other opening with a
     * move into this one. With deleteFromParents, those incoming moves are deleted too and their
     * sources renumbered.
     */
    private static void clearOpeningMoves(long openingId, boolean deleteFromParents) {
        deleteMovesFromOpening(openingId);

        // Find and mark all 'parents', Openings that have a move linking in this one as modified
        Cursor parents = App.database.rawQuery("select distinct fromPos.Opening"
                        + " from Move"
                        + ", Position fromPos"
                        + ", Position toPos "
                        + " where fromPos.Opening != ?"
                        + " and toPos.Opening = ?"
                        + " and FromPos = fromPos._id"
                        + " and ToPos = toPos._id",
                new String[] {String.valueOf(openingId), String.valueOf(openingId)});
        while (parents.moveToNext()) {
            markOpeningModified(parents.getLong(0));
        }
        parents.close();

        // replaceOpening and deleteAccount pass false here, so incoming moves survive to be
        // relinked or are removed with their own opening.
        if (deleteFromParents) deleteIncomingMoves(openingId);
    }

    /**
     * Full delete that also removes moves pointing into the opening from other openings.
     */
    public static void deleteOpening(long openingId, boolean onlyForServer, boolean newTransaction) {
        deleteOpeningCascade(openingId, onlyForServer, newTransaction, true);
    }

    /**
     * Deletes an opening's content in dependency order: initial position, performances, moves,
     * positions. Then it either keeps the opening row marked DELETED, so the deletion can still be
     * sent to the server, or drops the row. With newTransaction false it runs inside the caller's
     * transaction.
     */
    public static void deleteOpeningCascade(long openingId, boolean onlyForServer, boolean newTransaction, boolean deleteFromParents) {
        if (newTransaction) {
            App.database.beginTransaction();
        }

        String clause = "Opening = " + openingId;

        App.database.delete("InitialPosition", clause, null);
        deletePerformances(openingId);

        // The move queries find moves through this opening's Position rows, so they have to run
        // before deletePositionsOf removes those rows.
        clearOpeningMoves(openingId, deleteFromParents);
        deletePositionsOf(openingId);

        if (onlyForServer) {
            updateSyncState(openingId, SyncState.DELETED);
        } else {
            deleteOpeningRow(openingId);
        }
        if (newTransaction) {
            App.database.setTransactionSuccessful();
            App.database.endTransaction();
        }

        // Listeners are refreshed only for the server-pending delete. The other callers,
        // deleteAccount among them, refresh on their own.
        if (onlyForServer) {
            notifyListeners();
        }
    }

    /**
     * Stores a new training result: LastTrained becomes now and LastPerformance becomes score.
     * Exactly one opening row must change, or IllegalArgumentException is thrown.
     */
    private static void updateTrainingScore(SQLiteDatabase database, long openingId, double score) {

        database.beginTransaction();

        String clause = "_id = " + openingId;

        ContentValues values = new ContentValues();
        values.put("LastTrained", System.currentTimeMillis());
        values.put("LastPerformance", score);

        long ans = database.update("Opening", values, clause, null);
        if (ans != 1) {
            throw new IllegalArgumentException("This should update exactly one column.");
        }
        markOpeningModified(openingId);

        database.setTransactionSuccessful();
        database.endTransaction();

        notifyListeners();
    }

    /**
     * Swaps the move with the one ranked directly after it among moves from the same position.
     * Example: a=0, b=1, c=2; lowering a (current 0) gives b=0, a=1. The last move has no
     * follower, so lowering it throws IllegalStateException.
     */
    public static void lowerMovePriority(SQLiteDatabase database, long openingId, long fromPosition, long toPosition, int currentPriority) {

        database.beginTransaction();
        int priorityAfter = currentPriority + 1;
        String followingClause = "FromPos = " + fromPosition + " AND Priority = " + priorityAfter;
        ContentValues values = new ContentValues();
        values.put("Priority", currentPriority);
        // The follower must be moved first. If the current move took priorityAfter first, the
        // follower clause would match two rows and the check would fail.
        boolean updatedFollowing = 1 == database.update("Move", values, followingClause, null);
        String currentClause = "FromPos = " + fromPosition + " AND ToPos = " + toPosition;

        values.put("Priority", priorityAfter);
        boolean updatedCurrent = 1 == database.update("Move", values, currentClause, null);

        if (!updatedCurrent || !updatedFollowing) {
            throw new IllegalStateException("Something went wrong. The database records for the moves of position " + fromPosition + " might be in a bad state now.");
        }
        markOpeningModified(openingId);

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Records which position is the opening's root. The notify flag lets batch callers such as
     * saveOpeningTree skip the refresh.
     */
    public static void insertInitialPosition(SQLiteDatabase database, long openingId, long sourcePositionId, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("Opening", openingId);
        values.put("Position", sourcePositionId);
        database.insert("InitialPosition", null, values);

        if (notify) notifyListeners();
    }

    /**
     * Replaces one position's comment and flags its opening. Exactly one row must match the node
     * id.
     */
    public static void updatePositionComment(SQLiteDatabase database, MoveNode node, String newComment) {
        database.beginTransaction();
        String clause = "_id = " + node.getNodeId();

        ContentValues values = new ContentValues();
        values.put("Comment", newComment);

        int affectedRows = database.update("Position", values, clause, null);

        if (affectedRows != 1) {
            throw new IllegalArgumentException("Found " + affectedRows + "position(s) with this id. Should be: 1.");
        }

        markOpeningModified(node.getOpeningId());

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Moves from fromPosId with Priority at or above the given priority are raised by one, then
     * the new move is written at that priority, all in one transaction.
     */
    private static void shiftAndInsertMove(Move move, long fromPosId, long toPosId, int priority) {
        App.database.beginTransaction();
        // Makes room for the new move. Example: moves at 0, 1 and 2 with priority 1 become 0, 2
        // and 3, and the new move takes 1.
        String query = "update Move set Priority = Priority + 1"
                + " where Priority >= " + priority
                + " and FromPos = " + fromPosId;
        App.database.execSQL(query);

        insertMoveRecord(move, fromPosId, toPosId, priority);

        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Copies the node's in-memory score to its row and flags the opening. Exactly one row must be
     * updated.
     */
    private static void updatePositionScore(MoveNode currentNode) {
        App.database.beginTransaction();

        String clause = "_id = " + currentNode.getNodeId();

        ContentValues values = new ContentValues();
        values.put("Score", currentNode.getScore());

        long ans = App.database.update("Position", values, clause, null);
        if (ans != 1) {
            throw new IllegalArgumentException("This should update exactly one column.");
        }

        markOpeningModified(currentNode.getOpeningId());

        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Merges a position into another one. Every move pointing at currentNode is repointed to
     * targetId, then currentNode's row is deleted. Moves leaving currentNode are not touched here.
     */
    public static void redirectMoveTarget(MoveNode currentNode, long targetId) {
        App.database.beginTransaction();
        // The openings that own these moves are flagged before the update, because afterwards no
        // move points at currentNode and this query would find nothing.
        String query = "select distinct fromPos.Opening"
                + " from Move"
                + ", Position fromPos"
                + ", Position toPos"
                + " where "
                + "toPos._id = ToPos"
                + " and fromPos._id = FromPos"
                + " and ToPos = ?";
        Cursor newParents = App.database.rawQuery(query, new String[] {String.valueOf(currentNode.getNodeId())});
        while (newParents.moveToNext()) {
            markOpeningModified(newParents.getLong(0));
        }

        newParents.close();

        String clause = "ToPos = " + currentNode.getNodeId();
        ContentValues values = new ContentValues();
        values.put("ToPos", targetId);
        App.database.update("Move", values, clause, null);

        LinkedList<MoveNode> oldTargets = new LinkedList<>();
        oldTargets.add(currentNode);
        deletePositions(oldTargets);

        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Removes every opening of the account in one transaction, then the account row. Openings are
     * deleted fully, not kept as DELETED. Moves between the account's openings disappear as each
     * opening's outgoing moves are cleared.
     */
    public static void deleteAccount(Account account) {
        App.database.beginTransaction();

        Cursor cursor = App.database.query("Opening",
                new String[] {"_id"},
                "Account = " + account.id,
                null,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            deleteOpeningCascade(cursor.getLong(0), false, false, false);
        }
        cursor.close();

        App.database.delete("Account", "_id = " + account.id, null);

        App.database.setTransactionSuccessful();
        App.database.endTransaction();

        notifyListeners();
    }

    /**
     * Imports a repertoire as new local openings. Each server _id is cleared first, so the copies
     * get no ServerId. Cross-opening moves are linked only when their target opening is part of
     * the same repertoire, by LogicalId inside the newly created copy. Unresolved moves are
     * dropped, and every imported opening ends as ADDED. An empty or null list returns without
     * touching the database.
     */
    public static void importRepertoire(Account account, Repertoire repertoire) {
        if (repertoire.openings == null || repertoire.openings.isEmpty()) {
            return;
        }
        App.database.beginTransaction();

        List<PendingMove> pendingMoves = new ArrayList<>();
        Map<String, Long> openingHash = new HashMap<>();

        for (Opening opening : repertoire.openings) {
            String serverId = opening._id;
            // This changes the caller's Opening objects. The server id is kept in serverId only as
            // the key for linking.
            opening._id = null;

            Pair<List<PendingMove>, Long> result = saveOpening(account, opening);
            openingHash.put(serverId, result.second);
            pendingMoves.addAll(result.first);
        }

        // Linking waits until all openings are saved, because a move may point into an opening
        // that appears later in the list.
        for (PendingMove move : pendingMoves) {
            if (openingHash.containsKey(move.move.toOpening)) {
                tryLinkPendingMoveTo(move, openingHash.get(move.move.toOpening));
            }
        }

        for (long openingId : openingHash.values()) {
            updateSyncState(openingId, SyncState.ADDED);
        }

        App.database.setTransactionSuccessful();
        App.database.endTransaction();

        notifyListeners();
    }

    public static void addListener(Refreshable refresh) {
        listeners.add(refresh);
    }

    /**
     * Updates every local opening carrying this ServerId, whatever its account.
     */
    public static void updateSyncStateByServerId(String serverId, SyncState state) {
        Cursor relatedOpenings = App.database.query("Opening",
                new String[] {"_id"},
                "ServerId = ?", new String[] {serverId}, null, null, null, null);

        while (relatedOpenings.moveToNext()) {
            updateSyncState(relatedOpenings.getLong(0), state);
        }
        relatedOpenings.close();
    }

    /**
     * Deletes all moves leaving the given positions and flags each distinct opening that owns one
     * of them. The remaining moves of other positions keep their priorities.
     */
    public static void deleteMovesFromPositions(Collection<MoveNode> deleteMovesFrom) {
        App.database.beginTransaction();
        String deletionClause = "FromPos IN (";

        for (MoveNode node : deleteMovesFrom) {
            deletionClause += node.getNodeId() + ", ";
        }
        deletionClause = deletionClause.substring(0, deletionClause.length() - 2) + ")";

        System.out.println("Deleted Moves: " + App.database.delete("Move", deletionClause, null));

        Set<Long> affectedOpenings = new HashSet<>();

        for (MoveNode node : deleteMovesFrom) {
            affectedOpenings.add(node.getOpeningId());
        }

        for (long openingId : affectedOpenings) {
            markOpeningModified(openingId);
        }

        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Repoints a captured move (fromId, toId) at the row that now holds logicalId in the opening
     * with targetServerId. Returns false when that logical id no longer exists, and the caller
     * then removes the move.
     */
    private static boolean relinkMove(long fromId, long toId, long logicalId, String targetServerId) {
        Long toPosId = findPositionId(targetServerId, logicalId);
        if (toPosId != null) {
            ContentValues values = new ContentValues();
            values.put("ToPos", toPosId);
            App.database.update("Move", values, "FromPos = ? and ToPos = ?",
                    new String[]{String.valueOf(fromId), String.valueOf(toId)});
            return true;
        }
        return false;
    }

    /**
     * Links a pending move once its target opening exists locally, looked up by ServerId. The move
     * is inserted at its original list index, shifting the moves behind it.
     */
    public static boolean tryLinkPendingMove(PendingMove pendingMove) {
        Move move = pendingMove.move;
        Long toPosId = findPositionId(move.toOpening, move.toPos);
        if (toPosId != null) {
            shiftAndInsertMove(pendingMove.move, pendingMove.fromPosId, toPosId, pendingMove.index);
            return true;
        }
        return false;
    }

    /**
     * Like tryLinkPendingMove, but the target is looked up by LogicalId inside a known local
     * opening row, for openings that have no ServerId.
     */
    private static boolean tryLinkPendingMoveTo(PendingMove pendingMove, long openingId) {
        Long toPosId = findPositionIdInOpening(openingId, pendingMove.move.toPos);
        if (toPosId != null) {
            shiftAndInsertMove(pendingMove.move, pendingMove.fromPosId, toPosId, pendingMove.index);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds one opening as the model exchanged with the server. Positions carry their LogicalId
     * as id, and moves point at targets by LogicalId. Moves leaving the opening also name the
     * target opening, by ServerId when forServer is set and by local row id otherwise. The Boolean
     * is false when some target opening has no ServerId, and such moves are left out.
     */
    public static Pair<Boolean, Opening> loadOpening(long openingId, boolean forServer) {
        Opening opening = new Opening();

        // The inner join with InitialPosition returns nothing for an opening without a root.
        // initialPositionId then stays 0.
        Cursor openingCursor = App.database.rawQuery("select "
                + "Name"
                + ", Version"
                + ", Perspective"
                + ", Position"
                + " from "
                + "Opening"
                + ", InitialPosition"
                + " where Opening._id"
                + " = InitialPosition.Opening"
                + " and Opening._id = ?",
                new String[] {String.valueOf(openingId)});

        long initialPositionId = 0;
        while (openingCursor.moveToNext()) {
            // A null name becomes "" so the model never carries null here.
            opening.name = openingCursor.getString(0) == null ? "" : openingCursor.getString(0);
            opening.version = openingCursor.getLong(1);
            opening.perspective = openingCursor.getString(2).equals("1");
            initialPositionId = openingCursor.getLong(3);
        }
        openingCursor.close();

        Map<Long, Position> positionsByRowId = new HashMap<>();

        String[] positionColumns = new String[] {
                "_id",
                "LogicalId",
                "Comment",
                "FEN",
                "Score"
        };
        Cursor positionCursor = App.database.query("Position", positionColumns,
                "Opening = ?",
                new String[] {String.valueOf(openingId)}, null, null, null);
        while (positionCursor.moveToNext()) {
            positionsByRowId.put(positionCursor.getLong(0),
                    new Position(
                            positionCursor.getLong(1),
                            positionCursor.getString(2) == null ? "" : positionCursor.getString(2),
                            ChessBoard.toFen(positionCursor.getString(3)),
                            positionCursor.getDouble(4),
                            new ArrayList<Move>()
                    ));
        }

        positionCursor.close();

        // The opening must have a root position among its own rows, or this lookup yields null and
        // dereferencing it throws.
        opening.initialPosition = positionsByRowId.get(initialPositionId).id;

        // Ordering by Priority ascending puts each position's moves into its list in rank order.
        // That list order is what saveOpeningTree turns back into priorities 0, 1, 2.
        Cursor openingMovesCursor = App.database.rawQuery("select FromPos"
                        + ", ToPos"
                        + ", FromCoord"
                        + ", ToCoord"
                        + ", PromChar"
                        + ", Notation"
                        + " from Move"
                        + ", Position fromPos "
                        + " where "
                        + "fromPos.Opening == ?"
                        + " and FromPos = fromPos._id order by Priority",
                new String[] {String.valueOf(openingId)});

        boolean success = true;
        while (openingMovesCursor.moveToNext()) {
            ChessMove chessMove = ChessMove.fromSquares(openingMovesCursor.getString(2),
                    openingMovesCursor.getString(3),
                    openingMovesCursor.getString(4));
            // The target is in this opening exactly when its row was loaded into positionsByRowId.
            if (positionsByRowId.containsKey(openingMovesCursor.getLong(1))) {
                Move pojoMove = new Move(chessMove.toAlgebraic(),
                        openingMovesCursor.getString(5),
                        positionsByRowId.get(openingMovesCursor.getLong(1)).id);
                positionsByRowId.get(openingMovesCursor.getLong(0)).moves.add(pojoMove);
            } else {
                long toPosId = openingMovesCursor.getLong(1);
                String openingExternalId = null;
                // With forServer the target opening is named by its ServerId, which is null for
                // an opening that has none. Otherwise it is named by its local row id as text,
                // which is never null here because String.valueOf turns a missing id into "null".
                if (forServer) {
                    openingExternalId = findServerIdOfPosition(toPosId);
                } else {
                    openingExternalId = String.valueOf(findOpeningIdOfPosition(toPosId));
                }
                if (openingExternalId != null) {
                    // Cross-opening moves name the target position by that position's LogicalId,
                    // which findPositionId can resolve on the receiving side.
                    Move pojoMove = new Move(chessMove.toAlgebraic(), openingMovesCursor.getString(5), findLogicalId(openingMovesCursor.getLong(1)));
                    pojoMove.toOpening = openingExternalId;
                    positionsByRowId.get(openingMovesCursor.getLong(0)).moves.add(pojoMove);
                } else {
                    success = false;
                }
            }
        }
        openingMovesCursor.close();

        // Positions come out in HashMap iteration order, not row order. Consumers match them by
        // id.
        opening.positions = new ArrayList<>(positionsByRowId.values());
        opening.trainingPerformances = loadTrainingPerformances(openingId);

        if (!forServer) {
            // For local use the local row id becomes _id. For the server, _id is not set here.
            opening._id = String.valueOf(openingId);
        }

        return new Pair<>(success, opening);
    }

    /**
     * Finds the row with logicalId inside one local opening, or null. If several match, the last
     * row read wins.
     */
    private static Long findPositionIdInOpening(long openingId, long logicalId) {
        Cursor cursor = App.database.rawQuery("select Position._id"
                + " from Position"
                + " where "
                + "Opening = ?"
                + " and LogicalId = ?"
                + ";",
            new String[]{String.valueOf(openingId), String.valueOf(logicalId)});
        Long toPosId = null;
        while (cursor.moveToNext()) {
            toPosId = cursor.getLong(0);
        }
        cursor.close();
        return toPosId;
    }

    /**
     * Returns the local row id for a ServerId across all accounts, or null. A null result makes
     * replaceOpening's unboxing throw.
     */
    private static Long findOpeningIdByServerId(String serverId) {
        Cursor cursor = App.database.query("Opening", new String[]{"_id"},
            "ServerId = ?", new String[] {serverId}, null, null, null);
        Long openingId = null;
        while (cursor.moveToNext()) {
            openingId = cursor.getLong(0);
        }
        cursor.close();
        return openingId;
    }

    /**
     * Returns up to count openings by ascending LastTrained, so never-trained ones come first.
     */
    private static List<TrainingStats.OpeningSummary> loadLeastRecentlyTrained(Account account, int count) {
        String filterClause = "Account = " + account.id;
        return loadOpeningRows(filterClause, "LastTrained", count);
    }

    /**
     * Same query as loadOpeningMap, returned as a list in the order SQLite delivers.
     */
    private static List<OpeningRecord> loadOpeningList(Account account, SQLiteDatabase database, boolean perspective) {
        String query = "Account = " + account.id +
                " and SyncState != 3" +
                " and " + (perspective ? "Perspective = 1" : "Perspective = 0");
        Cursor cursor = database.query(false, "Opening",
                new String[] {"Name",
                        "_id",
                        "LastTrained",
                        "LastPerformance"},
                query,
                null, null, null, null, null);

        List<OpeningRecord> openings = new ArrayList<>();
        int idColumn = cursor.getColumnIndex("_id");
        int nameColumn = cursor.getColumnIndex("Name");
        int lastTrainColumn = cursor.getColumnIndex("LastTrained");
        int lastPerformanceColumn = cursor.getColumnIndex("LastPerformance");
        while (cursor.moveToNext()) {
            openings.add(new OpeningRecord(cursor.getLong(idColumn),
                    cursor.getString(nameColumn),
                    cursor.isNull(lastTrainColumn) ? null : cursor.getLong(lastTrainColumn),
                    cursor.isNull(lastPerformanceColumn) ? null : cursor.getDouble(lastPerformanceColumn)));
        }
        cursor.close();
        return openings;
    }

    /**
     * Replaces the local copy of a server opening in one transaction. Incoming moves are captured
     * first. The cascade then runs with deleteFromParents false, so those moves survive, still
     * pointing at deleted rows, until they are relinked by LogicalId into the fresh rows. Moves
     * whose LogicalId no longer exists are removed instead. A local opening with data._id must
     * exist, or unboxing the null id throws a NullPointerException. Passing resolveLinks as true
     * means only the cross-opening moves that cannot be resolved come back as pending.
     */
    public static List<PendingMove> replaceOpening(Account account, Opening data) {
        App.database.beginTransaction();

        // Must run before the cascade, which deletes the target positions whose LogicalId this
        // capture records.
        List<Pair<Pair<Long, Long>, Long>> movesIntoOpening = loadMovesIntoOpening(data._id);
        deleteOpeningCascade(findOpeningIdByServerId(data._id), false, false, false);
        // The new opening gets new row ids, which is why the captured incoming moves have to be
        // repointed below.
        List<PendingMove> pendingMoves = saveOpeningTree(account, data, false, true).first;

        for (Pair<Pair<Long, Long>, Long> move : movesIntoOpening) {
            if (!relinkMove(move.first.first, move.first.second, move.second, data._id)) {
                // The target logical id was dropped on the server, so the dangling move is deleted
                // and its source position renumbered.
                removeMoveRecords(move.first.first, move.first.second);
            }
        }

        App.database.setTransactionSuccessful();
        App.database.endTransaction();

        return pendingMoves;
    }

    /**
     * Non-perspective openings (Perspective 0) of the account, keyed by row id.
     */
    public static Map<Long, OpeningRecord> loadNonPerspectiveOpenings(Account account) {
        return loadOpeningMap(account, App.database, false);
    }

    private static Random getRandom() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    /**
     * Deletes every move whose source position belongs to the opening, including moves into other
     * openings.
     */
    private static void deleteMovesFromOpening(long openingId) {
        String query = "delete from Move where exists (select 1 from Position where Opening = ? and _id = FromPos);";
        App.database.execSQL(query, new String[] {String.valueOf(openingId)});
    }

    /**
     * Applies the newest server performance to the cached training columns without flagging the
     * opening.
     */
    private static void updateTrainingStats(long openingId, TrainingPerformance latest) {
        String clause = "_id = " + openingId;
        ContentValues values = new ContentValues();
        values.put("LastTrained", latest.timeStamp);
        values.put("LastPerformance", latest.score);
        App.database.update("Opening", values, clause, null);
    }

    /**
     * Stores the ServerId the server assigned to a local opening.
     */
    public static void updateServerId(long openingId, String serverId) {
        ContentValues values = new ContentValues();
        values.put("ServerId", serverId);
        App.database.update("Opening", values, "_id = " + openingId, null);
    }

    /**
     * Mirror of lowerMovePriority: swaps the move with the one directly before it. Example: a=0,
     * b=1; promoting b (current 1) gives a=1, b=0. The first move has no predecessor, so promoting
     * it throws.
     */
    public static void promoteMove(SQLiteDatabase database, long openingId, long fromPosition, long toPosition, int currentPriority) {
        database.beginTransaction();
        int priorityBefore = currentPriority - 1;
        String precedingClause = "FromPos = " + fromPosition + " AND Priority = " + priorityBefore;
        ContentValues values = new ContentValues();
        values.put("Priority", currentPriority);
        // The predecessor is moved first for the same reason as in lowerMovePriority: done the
        // other way round, its clause would match two rows.
        boolean updatedPreceding = 1 == database.update("Move", values, precedingClause, null);
        String currentClause = "FromPos = " + fromPosition + " AND ToPos = " + toPosition;

        values.put("Priority", priorityBefore);
        boolean updatedCurrent = 1 == database.update("Move", values, currentClause, null);

        if (!updatedCurrent || !updatedPreceding) {
            throw new IllegalStateException("Something went wrong. The database records for the moves of position " + fromPosition + " might be in a bad state now.");
        }

        markOpeningModified(openingId);

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Converts the algebraic move into from and to squares plus promotion and writes one Move row.
     * It opens no transaction and flags nothing, so callers handle both.
     */
    private static void insertMoveRecord(Move move, long fromId, long toId, int priority) {
        ChessMove convertedMove = ChessMove.fromAlgebraic(move.algebraic);
        ContentValues values = new ContentValues();
        values.put("FromCoord", convertedMove.getFrom().toString());
        values.put("ToCoord", convertedMove.getTo().toString());
        values.put("FromPos", fromId);
        values.put("ToPos", toId);
        values.put("Priority", priority);
        values.put("PromChar", String.valueOf(convertedMove.getPromotion()));
        values.put("Notation", move.readable);
        App.database.insert("Move", null, values);
    }

    public static void removeListener(Refreshable callback) {
        listeners.remove(callback);
    }

    /**
     * Deletes every move that points at the given positions and flags the openings that own those
     * moves. Source positions are not renumbered, so gaps may remain in their priorities.
     */
    public static void deleteMovesToPositions(Collection<MoveNode> deleteMovesTo) {
        App.database.beginTransaction();
        String deletionClause = "ToPos IN (";

        for (MoveNode node : deleteMovesTo) {
            deletionClause += node.getNodeId() + ", ";
        }
        deletionClause= deletionClause.substring(0, deletionClause.length() - 2) + ")";

        // The owning openings are found before the delete, because afterwards no move links to the
        // targets any more.
        String parentQuery = "select distinct Opening"
                + " from Move, Position"
                + " where FromPos = Position._id"
                + " and " + deletionClause;

        Cursor affectedOpenings = App.database.rawQuery(parentQuery, null);
        while (affectedOpenings.moveToNext()) {
            markOpeningModified(affectedOpenings.getLong(0));
        }
        affectedOpenings.close();

        System.out.println("Deleted Moves: " + App.database.delete("Move", deletionClause, null));
        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Counts opening rows matching a raw selection.
     */
    private static int countOpenings(String query) {
        return (int) DatabaseUtils.queryNumEntries(App.database, "Opening", query);
    }

    public static List<OpeningRecord> listNonPerspectiveOpenings(Account account) {
        return loadOpeningList(account, App.database, false);
    }

    /**
     * Returns up to count openings by ascending LastPerformance. Never-trained ones sort first
     * because NULL orders lowest.
     */
    private static List<TrainingStats.OpeningSummary> loadWeakestOpenings(Account account, int count) {
        String filterClause = "Account = " + account.id;
        return loadOpeningRows(filterClause, "LastPerformance", count);
    }

    /**
     * Runs every refresh synchronously on the calling thread before returning.
     */
    public static void notifyListeners() {
        for (Refreshable callback : listeners) {
            callback.refresh();
        }
    }

    /**
     * Deletes every move pointing into the opening and renumbers the moves left at each source.
     * Sources are collected before the delete, because the same lookup finds nothing afterwards.
     */
    private static void deleteIncomingMoves(long openingId) {
        ArrayList<Long> fromPositions = new ArrayList<>();
        Cursor cursor = App.database.rawQuery("select distinct FromPos from Move where exists (select 1 from Position where Opening = ? and _id = ToPos);", new String[]{String.valueOf(openingId)});

        while (cursor.moveToNext()) {
            fromPositions.add(cursor.getLong(0));
        }
        cursor.close();

        App.database.execSQL("delete from Move where exists (select 1 from Position where Opening = ? and _id = ToPos);", new String[]{String.valueOf(openingId)});

        for (long fromPosition : fromPositions) {
            reorderMoves(fromPosition);
        }
    }

    /**
     * Stores the version number for the opening. Nothing is flagged.
     */
    public static void updateOpeningVersion(long openingId, long version) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Version", version);
        App.database.update("Opening", contentValues, ("_id = " + openingId), null);
    }

    /**
     * Deletes the given position rows and flags their openings. The count of deleted rows must
     * equal the collection size, so an id that is already gone, or the same node given twice,
     * throws IllegalStateException. Moves that refer to the positions are not touched.
     */
    public static void deletePositions(Collection<MoveNode> deletePositions) {
        App.database.beginTransaction();
        String clause = "_id IN (";

        for (MoveNode node : deletePositions) {
            clause += node.getNodeId() + ", ";
        }
        clause = clause.substring(0, clause.length() - 2) + ")";
        int deleted = App.database.delete("Position", clause, null);
        if (deleted != deletePositions.size()) {
            throw new IllegalStateException("Number of deleted rows should be equal to number of Ids passed!");
        }
        Set<Long> affectedOpenings = new HashSet<>();
        for (MoveNode pos : deletePositions) {
            affectedOpenings.add(pos.getOpeningId());
        }
        for (long id : affectedOpenings) {
            markOpeningModified(id);
        }

        App.database.setTransactionSuccessful();
        App.database.endTransaction();
    }

    /**
     * Never-trained openings (LastTrained null) sort first; deleted ones are skipped. Returns null
     * when the account has no opening.
     */
    public static String findLeastRecentlyTrainedName(Account account) {
        // The limit of 1 with ascending LastTrained returns only the first row, so the loop runs
        // at most once.
        Cursor leastRecent = App.database.query("Opening", new String[]{"Name"},
                "SyncState != 3 and Account = " + account.id, null, null, null, "LastTrained ASC", "1");

        String leastRecentlyTrainedName = null;
        while (leastRecent.moveToNext()) {
            leastRecentlyTrainedName = leastRecent.getString(0);
        }

        leastRecent.close();
        return leastRecentlyTrainedName;
    }

    /**
     * Drops the opening row itself. The cascade has already removed its dependent rows.
     */
    private static void deleteOpeningRow(long openingId) {
        App.database.delete(
                "Opening",
                "_id = "
                        + openingId,
                null);
    }

    /**
     * Counts all positions in the account's openings, with no SyncState filter.
     */
    private static int countPositions(Account account) {
        String query = "select count(*) from Opening"
                + ", Position"
                + " where Opening._id"
                + " = Position.Opening"
                + " and Account = " + account.id;

        int positionCount = 0;
        Cursor cursor = App.database.rawQuery(query, null);
        try {
            // count(*) always yields one row, so the value comes from the first pass.
            while (cursor.moveToNext()) {
                positionCount = cursor.getInt(0);
                cursor.close();
                return positionCount;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Removes the opening's whole training history.
     */
    private static void deletePerformances(long openingId) {
        String clause = "Opening = " + openingId;
        App.database.delete("Performance", clause, null);
    }

    /**
     * Sum of two counts, so only openings whose Perspective is 1 or 0 are counted, and rows in
     * SyncState 3 are left out.
     */
    public static int countActiveOpenings(Account account) {
        return countOpenings("Perspective = 1"
                + " and SyncState != 3"
                + " and Account = " + account.id)
                + countOpenings("Perspective = 0"
                + " and SyncState != 3"
                + " and Account = " + account.id);
    }

    /**
     * The opening's moves must already be gone. Callers run clearOpeningMoves first.
     */
    private static void deletePositionsOf(long openingId) {
        App.database.delete("Position", "Opening = ?", new String[]{String.valueOf(openingId)});
    }

    /**
     * Collects the account's dashboard numbers. These are opening counts by perspective, the
     * position count, the average LastPerformance, 200 daily averages, the share of openings
     * trained in the last 30 days, and the five openings with the lowest LastPerformance and the
     * five least recently trained.
     */
    public static TrainingStats loadAccountStats(Account account) {
        int wCount = countOpenings("Perspective = 1 and SyncState != 3 and Account = " + account.id);

        int bCount = countOpenings("Perspective = 0 and SyncState != 3 and Account = " + account.id);

        int positionCount = countPositions(account);
        double averagePerformance = queryAverageLastPerformance(account, null);
        // Each of the 200 points is its own grouped query over the Performance table.
        List<OpeningRating> performanceHistory = loadDailyScores(account, 200);

        // 30L keeps the product in long: 30 days is 2,592,000,000 ms, which is more than an int
        // can hold.
        long minTimeStamp = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        int recentlyTrained = countRecentlyPerformed(account, minTimeStamp);
        int totalCount = wCount + bCount;
        // Example: 3 openings trained in the last 30 days out of 12 active ones gives 0.25. With
        // no openings the result is 0 rather than a division by zero.
        double freshnessScore = totalCount != 0 ? recentlyTrained / (double) (wCount + bCount) : 0;
        List<TrainingStats.OpeningSummary> weakestOpenings = loadWeakestOpenings(account, 5);
        List<TrainingStats.OpeningSummary> leastRecentlyTrained = loadLeastRecentlyTrained(account, 5);
        int trainedCount = (int) DatabaseUtils.queryNumEntries(App.database, "Opening", "LastTrained is not null and SyncState != 3 and Account = ?", new String[]{String.valueOf(account.id)});
        // Untrained is the active total minus those with a LastTrained value.
        return new TrainingStats(totalCount - trainedCount, trainedCount, positionCount, averagePerformance, performanceHistory, freshnessScore, weakestOpenings, leastRecentlyTrained);
    }

    /**
     * Returns a position's LogicalId, or null when the row does not exist.
     */
    private static Long findLogicalId(long positionId) {
        Cursor cursor = App.database.query("Position", new String[] {"LogicalId"},
                "_id = " + positionId, null, null, null, null
        );

        Long logicalId = null;
        while (cursor.moveToNext()) {
            logicalId = cursor.getLong(0);
        }
        cursor.close();
        return logicalId;
    }

    /**
     * Builds the detail view of one opening. It gathers name, perspective, cached training result,
     * the root FEN, the openings reached by its outgoing cross-opening moves, and all its
     * performance points. If the opening row is missing, those fields keep their defaults.
     */
    public static OpeningSnapshot.OpeningSnapshotData loadOpeningSnapshot(long openingId) {
        OpeningSnapshot.OpeningSnapshotData data = new OpeningSnapshot.OpeningSnapshotData();
        data.openingId = openingId;

        String clause = "_id = " + openingId;

        Cursor openingCursor = App.database.query(false, "Opening",
                new String[] {"Name",
                        "Perspective",
                        "LastTrained",
                        "LastPerformance"},
                clause,
                null, null, null, null, null);
        int nameColumn = openingCursor.getColumnIndex("Name");
        int perspectiveColumn = openingCursor.getColumnIndex("Perspective");
        int lastTrainedColumn = openingCursor.getColumnIndex("LastTrained");
        int lastPerformanceColumn = openingCursor.getColumnIndex("LastPerformance");
        while (openingCursor.moveToNext()) {
            data.name = openingCursor.getString(nameColumn);
            data.orientation =  openingCursor.getString(perspectiveColumn).equals("1");
            data.ratio = openingCursor.isNull(lastPerformanceColumn) ? null : openingCursor.getDouble(lastPerformanceColumn);
            data.lastTrained = openingCursor.isNull(lastTrainedColumn) ? null : openingCursor.getLong(lastTrainedColumn);
        }
        openingCursor.close();

        // Joins through InitialPosition to read the root position's FEN as stored, in normalized
        // form.
        String query = "SELECT FEN FROM InitialPosition, Position" +
                " WHERE _id" +
                " = InitialPosition.Position" +
                " AND InitialPosition.Opening" +
                " = " + openingId + ";";

        Cursor fenCursor = App.database.rawQuery(query, null);

        int fenColumn = fenCursor.getColumnIndex("FEN");
        while (fenCursor.moveToNext()) {
            data.fen = fenCursor.getString(fenColumn);
        }
        fenCursor.close();

        // Only outgoing links count: openings that link into this one are not listed.
        String relatedQuery = "SELECT DISTINCT Opening._id" +
                ", Name" +
                ", Perspective" +
                " FROM Position pFrom" +
                ", Move" +
                ", Position pTo" +
                ", Opening" +
                " WHERE pFrom.Opening = ?" +
                " AND FromPos = pFrom._id" +
                " AND ToPos = pTo._id" +
                " AND pTo.Opening = Opening._id" +
                " AND pFrom.Opening != pTo.Opening;";

        Cursor relatedOpeningCursor = App.database.rawQuery(relatedQuery, new String[] {String.valueOf(openingId)});

        int relatedIdColumn = relatedOpeningCursor.getColumnIndex("_id");
        int relatedNameColumn = relatedOpeningCursor.getColumnIndex("Name");
        int relatedPerspectiveColumn = relatedOpeningCursor.getColumnIndex("Perspective");

        data.transposedTo = new ArrayList<>();

        while (relatedOpeningCursor.moveToNext()) {
            data.transposedTo.add(new OpeningSnapshot.OpeningSnapshotData.RelatedOpening(relatedOpeningCursor.getLong(relatedIdColumn),
                    relatedOpeningCursor.getString(relatedNameColumn),
                    relatedOpeningCursor.getString(relatedPerspectiveColumn).equals("1")));
        }
        relatedOpeningCursor.close();

        data.points = loadPerformanceHistory(openingId);
        return data;
    }

    /**
     * Only rows with a ServerId go in. Rows in SyncState 3 are included, so server-pending
     * deletions show up in diffVersions.
     */
    private static Map<String, Pair<Long, Long>> loadServerVersions(Account account) {
        Map<String, Pair<Long, Long>> versions = new HashMap<>();
        Cursor cursor = App.database.query("Opening",
                new String[]{"ServerId", "Version", "_id"},
                "Account = " + account.id, null, null, null, null);
        while (cursor.moveToNext()) {
            // Local-only openings without a ServerId are skipped. A repeated ServerId keeps the
            // last row read.
            if (cursor.getString(0) != null) {
                versions.put(cursor.getString(0), new Pair<>(cursor.getLong(2), cursor.getLong(1)));
            }
        }
        cursor.close();
        return versions;
    }

    /**
     * Returns the opening row id owning a position, or null when the position does not exist.
     */
    private static Long findOpeningIdOfPosition(long positionId) {
        Cursor cursor = App.database.query("Position", new String[]{"Opening"},
                "_id = " + positionId, null, null, null, null);
        Long openingId = null;
        while (cursor.moveToNext()) {
            openingId = cursor.getLong(0);
        }
        cursor.close();
        return openingId;
    }

    /**
     * Perspective-1 openings of the account, keyed by row id.
     */
    public static Map<Long,OpeningRecord> loadPerspectiveOpenings(Account account) {
        return loadOpeningMap(account, App.database, true);
    }

    /**
     * Returns every Performance row of the opening in the order SQLite delivers, with no ORDER BY.
     */
    private static List<OpeningRating> loadPerformanceHistory(long openingId) {
        List<OpeningRating> scores = new LinkedList<>();

        String clause = "Opening = " + openingId;

        Cursor cursor = App.database.query(
                false,
                "Performance",
                new String[] {"Score",
                        "TimeStamp"},
                clause,
                null, null, null, null, null);

        int scoreColumn = cursor.getColumnIndex("Score");
        int timeStampColumn = cursor.getColumnIndex("TimeStamp");
        while (cursor.moveToNext()) {
            OpeningRating rating = new OpeningRating();
            rating.score = cursor.getDouble(scoreColumn);
            rating.timestamp = cursor.getLong(timeStampColumn);
            scores.add(rating);
        }

        cursor.close();
        return scores;
    }

    /**
     * Perspective-1 openings of the account as a list.
     */
    public static List<OpeningRecord> listPerspectiveOpenings(Account account) {
        return loadOpeningList(account, App.database, true);
    }

    /**
     * Returns the ServerId of the opening that owns the position. A missing position and an
     * opening without a ServerId both give null.
     */
    private static String findServerIdOfPosition(long positionId) {
        Cursor c = App.database.rawQuery("select ServerId" +
                        " from Opening"
                        + ", Position"
                        + " where "
                        + "Position.Opening = Opening._id"
                        + " and Position._id = ?"
                        + ";",
                new String[] {String.valueOf(positionId)});
        if (c.moveToNext()) {
            String openingServerId = c.getString(0);
            c.close();
            return openingServerId;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Stores a new account with email in Name, the type ordinal in Type and the token in Auth. The
     * new row id is not written back to the object.
     */
    public static void insertAccount(Account account) {
        ContentValues values = new ContentValues();
        values.put("Name", account.email);
        values.put("Type", account.type.ordinal());
        values.put("ServerId", account.serverId);
        values.put("Auth", account.googleAuthToken);
        App.database.insert("Account", null, values);
        notifyListeners();
    }

    /**
     * Returns the ServerId of one opening, or null when the row is missing or has none.
     */
    public static String loadServerId(long openingId) {
        Cursor cursor = App.database.query("Opening", new String[]{"ServerId"},
                "_id = ?", new String[]{String.valueOf(openingId)}, null, null, null
        );

        String serverId = null;
        while (cursor.moveToNext()) {
            serverId = cursor.getString(0);
        }
        cursor.close();
        return serverId;
    }

    /**
     * Overwrites only the stored token for the account's row.
     */
    public static void updateAccountAuth(Account account) {
        ContentValues values = new ContentValues();
        values.put("Auth", account.googleAuthToken);
        App.database.update("Account", values, "_id = " + account.id, null);
    }

    /**
     * Reads all Performance rows of the opening as server model objects, in the order SQLite
     * delivers.
     */
    private static List<TrainingPerformance> loadTrainingPerformances(long openingId) {
        List<TrainingPerformance> performances = new LinkedList<>();
        String clause = "Opening = " + openingId;
        Cursor cursor = App.database.query(
                false,
                "Performance",
                new String[] {
                        "Score",
                        "TimeStamp"
                },
                clause,
                null, null, null, null, null);
        int scoreIndex = cursor.getColumnIndex("Score");
        int timeStampIndex = cursor.getColumnIndex("TimeStamp");
        while (cursor.moveToNext()) {
            TrainingPerformance currentPerformance = new TrainingPerformance();
            currentPerformance.score = cursor.getDouble(scoreIndex);
            currentPerformance.timeStamp = cursor.getLong(timeStampIndex);
            performances.add(currentPerformance);

        }
        cursor.close();
        return performances;
    }

    // Draws random ids until one is not yet used within the opening
    private static int generateLogicalId(long openingId) {
        String clause = "Opening = " + openingId + " and LogicalId = ";
        int id;
        do {
            // nextInt(Integer.MAX_VALUE) draws from 0 to 2,147,483,646, and the loop repeats only
            // when that id is already taken in this opening.
            id = getRandom().nextInt(Integer.MAX_VALUE);
        } while (DatabaseUtils.queryNumEntries(App.database, "Position", clause + id + ";") > 0);
        return id;
    }

    /**
     * Renumbers the moves of one position to 0..n-1 in ascending order of old Priority, so the
     * remaining moves keep their order.
     */
    private static void reorderMoves(long fromPosRowId) {
        ArrayList<Pair<Long, Long>> moveIds = new ArrayList<>();
        Cursor cursor = App.database.query(
                "Move",
                new String[] {
                        "FromPos",
                        "ToPos",
                },
                "FromPos = " + fromPosRowId, null, null, null, "Priority");
        // Rows arrive in ascending old Priority, and that order sets the new index.
        while (cursor.moveToNext()) {
            moveIds.add(new Pair<>(cursor.getLong(0), cursor.getLong(1)));
        }
        cursor.close();
        // Example: old priorities 0, 2 and 5 become 0, 1 and 2. Each move is addressed by its
        // (FromPos, ToPos) pair.
        for (int i = 0; i < moveIds.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("Priority", i);
            App.database.update("Move", values, "FromPos = ? and ToPos = ?",
                    new String[] {String.valueOf(moveIds.get(i).first), String.valueOf(moveIds.get(i).second)});
        }
    }

    // Only openings that are currently in sync get flagged as modified
    private static void markOpeningModified(long id) {
        ContentValues values = new ContentValues();
        values.put("SyncState", SyncState.MODIFIED.ordinal());
        // An opening whose SyncState is not 0 keeps its state, and an unknown id updates nothing.
        App.database.update("Opening", values, "_id = ? and SyncState = 0",
                new String[] {String.valueOf(id)});
    }

}
