/*
 * Creates and migrates the app's SQLite database "RepertoireBase" at schema version 3. onCreate
 * builds the Opening, Position, InitialPosition, Move, Performance and Account tables, then
 * inserts a default offline account. onUpgrade applies version steps in order: a version 1
 * database runs the version 1 step and then the version 2 step in the same call. Openings whose
 * Account column is left at its default of 0 point at that default account row.
 */
package com.galdazo.openingmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdazo.openingmanager.account.AccountType;

public class RepertoireDatabase extends SQLiteOpenHelper {
    public RepertoireDatabase(Context context){
        // Version 3 is what makes SQLiteOpenHelper call onUpgrade for databases stored at version
        // 1 or 2.
        super(context, "RepertoireBase", null, 3);
    }

    /**
     * The row gets _id 0 to match the default of Opening.Account, and Type is stored as the enum
     * ordinal, so reordering AccountType changes what stored rows mean.
     */
    private void insertDefaultAccount(final SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("Name", "Offline Repertoire");
        values.put("Type", AccountType.OFFLINE.ordinal());
        db.insert("Account", null, values);
    }

    private void fixLogicalIds(final SQLiteDatabase db) {
        // Gives every existing position its own _id as LogicalId, replacing the shared default 0
        // that the new column starts with.
        db.execSQL("update Position set LogicalId = _id;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Opening (_id INTEGER PRIMARY KEY, ServerId TEXT, Version INTEGER NOT NULL DEFAULT 0, SyncState INTEGER NOT NULL DEFAULT 1, Account INTEGER NOT NULL DEFAULT 0 REFERENCES ACCOUNT, Name TEXT NOT NULL, Perspective BOOLEAN NOT NULL, LastTrained INTEGER, LastPerformance REAL);");
        db.execSQL("CREATE TABLE Position (_id INTEGER PRIMARY KEY, LogicalId INTEGER NOT NULL DEFAULT 0, Comment TEXT, Opening INTEGER REFERENCES OPENING ON DELETE CASCADE, FEN TEXT NOT NULL, Score REAL NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE InitialPosition (Opening INTEGER PRIMARY KEY REFERENCES OPENING, Position INTEGER NOT NULL REFERENCES POSITION);");
        db.execSQL("CREATE TABLE Move (FromCoord TEXT NOT NULL, ToCoord TEXT NOT NULL, FromPos INTEGER REFERENCES POSITION ON DELETE CASCADE, ToPos INTEGER REFERENCES POSITION ON DELETE CASCADE, Notation TEXT NOT NULL, PromChar TEXT NOT NULL, Priority INTEGER NOT NULL, PRIMARY KEY (FromPos, ToPos));");
        db.execSQL("CREATE TABLE Performance (_id INTEGER PRIMARY KEY, Opening INTEGER REFERENCES OPENING ON DELETE CASCADE, TimeStamp INTEGER, Score REAL);");
        db.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY, ServerId TEXT, Type INTEGER NOT NULL DEFAULT 0, Name TEXT NOT NULL, Auth TEXT);");
        insertDefaultAccount(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE Position ADD COLUMN Score REAL NOT NULL DEFAULT 0;");
            db.execSQL("CREATE TABLE Performance (_id INTEGER PRIMARY KEY, Opening INTEGER REFERENCES OPENING ON DELETE CASCADE, TimeStamp INTEGER, Score REAL);");
            // LIKE '%=_' matches notation whose second-to-last character is '=', as in "e8=Q", so
            // non-promotion moves such as "Nf3" get PromChar 'x'.
            db.execSQL("UPDATE Move SET PromChar = 'x' WHERE Notation NOT LIKE '%=_';");
            // Moving on to version 2 lets the next block also run for a version 1 database.
            oldVersion++;
        }
        if(oldVersion == 2){
            db.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY, ServerId TEXT, Type INTEGER NOT NULL DEFAULT 0, Name TEXT NOT NULL, Auth TEXT);");
            insertDefaultAccount(db);
            db.execSQL("ALTER TABLE Opening ADD COLUMN Account INTEGER NOT NULL DEFAULT 0 REFERENCES Account;");
            db.execSQL("ALTER TABLE Position ADD COLUMN LogicalId INTEGER NOT NULL DEFAULT 0;");
            // Must come after the LogicalId column is added, since the update writes into it.
            fixLogicalIds(db);
            db.execSQL("ALTER TABLE Opening ADD COLUMN ServerId TEXT;");
            db.execSQL("ALTER TABLE Opening ADD COLUMN Version INTEGER NOT NULL DEFAULT 1;");
            db.execSQL("ALTER TABLE Opening ADD COLUMN SyncState INTEGER NOT NULL DEFAULT 1;");
        }
    }
}
