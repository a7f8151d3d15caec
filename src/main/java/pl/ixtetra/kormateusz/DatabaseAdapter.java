/*
 * Wraps one SQLite table of bookmarks, each holding a name, a path and an icon string under an
 * autoincrement id. The helper creates the table on first open and drops and recreates it when
 * DB_VERSION rises, which loses saved rows. open must be called before any query or change, and
 * close after, since every method uses the db field that open sets. Rows go in and come out as
 * Bookmarks objects or as a raw Cursor.
 */
package pl.ixtetra.kormateusz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAdapter {

    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKMARK = "bookmark";
    public static final String KEY_SCIEZKA = "sciezka";
    public static final String KEY_ICONBOOK = "iconbook";

    /**
     * Type clauses are joined into DB_CREATE; changing them affects only newly created databases
     * unless DB_VERSION is also raised.
     */
    public static final String ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";
    public static final String BOOKMARK_OPTIONS = "TEXT NOT NULL";
    public static final String SCIEZKA_OPTION = "TEXT NOT NULL";
    public static final String ICONBOOK_OPTION = "TEXT NOT NULL";

    /**
     * Positions match the order of the columns arrays in getAllEntries and getEntry, so reorder
     * them together.
     */
    public static final int ID_COLUMN = 0;
    public static final int BOOKMARK_COLUMN = 1;
    public static final int SCIEZKA_COLUMN = 2;
    public static final int ICONBOOK_COLUMN = 3;

    private static final String DB_NAME = "database.db";
    private static final String DB_TABLE = "bookmarksTable";
    private static final int DB_VERSION = 1;


    /**
     * Yields: create table bookmarksTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark TEXT
     * NOT NULL, sciezka TEXT NOT NULL, iconbook TEXT NOT NULL);
     */
    private static final String DB_CREATE = "create table " + DB_TABLE + " ("
            + KEY_ID + " " + ID_OPTIONS
            + ", " + KEY_BOOKMARK + " " + BOOKMARK_OPTIONS
            + ", " + KEY_SCIEZKA + " " + SCIEZKA_OPTION
            + ", " + KEY_ICONBOOK + " " + ICONBOOK_OPTION  +  ");";

    private final Context context;
    private DatabaseHelper myDatabaseHelper;
    private SQLiteDatabase db;

    public DatabaseAdapter(Context _context) {
        this.context = _context;
        // Creating the helper does not open the database file; that happens in open().
        myDatabaseHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
    }

    public DatabaseAdapter open() {
        db = myDatabaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        db.close();
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row, for example a null value in a NOT
     * NULL column.
     */
    public long insertBookmarks(Bookmarks _bookmarks) {
        ContentValues newBookmarksValues = new ContentValues();
        newBookmarksValues.put(KEY_BOOKMARK, _bookmarks.getBookmarkName());
        newBookmarksValues.put(KEY_SCIEZKA, _bookmarks.getBookmarkSciezka());
        newBookmarksValues.put(KEY_ICONBOOK, _bookmarks.getBookmarkIcon());
        return db.insert(DB_TABLE, null, newBookmarksValues);
    }

    public boolean updateBookmarks(long _index, Bookmarks _bookmarks) {
        // The id is appended as a plain integer to the where clause; the method returns true when
        // at least one row changed.
        String where = KEY_ID + "=" + _index;
        ContentValues updateBookmarksValues = new ContentValues();
        updateBookmarksValues.put(KEY_BOOKMARK, _bookmarks.getBookmarkName());
        updateBookmarksValues.put(KEY_SCIEZKA, _bookmarks.getBookmarkSciezka());
        updateBookmarksValues.put(KEY_ICONBOOK, _bookmarks.getBookmarkIcon());
        return db.update(DB_TABLE, updateBookmarksValues, where, null) > 0;
    }

    public boolean deleteBookmarks(long _index) {
        String where = KEY_ID + "=" + _index;
        return db.delete(DB_TABLE, where, null) > 0;
    }

    public void deleteAll() {
        // A where clause of 1 is true for every row, so all rows are removed.
        db.delete(DB_TABLE, "1", null);
    }

    public Cursor getAllEntries() {
        String[] columns = new String[]{KEY_ID, KEY_BOOKMARK, KEY_SCIEZKA, KEY_ICONBOOK};
        // The caller owns the returned cursor and must close it; no order is requested.
        return db.query(DB_TABLE, columns, null, null, null, null, null);
    }

    public Bookmarks getEntry(long _index) {
        String[] columns = new String[]{KEY_ID, KEY_BOOKMARK, KEY_SCIEZKA, KEY_ICONBOOK};
        String where = KEY_ID + "=" + _index;
        Cursor cursor = db.query(true, DB_TABLE, columns, where, null, null, null, null, null);
        try {
            // Assumes the id exists: with no match, moveToFirst returns false and reading a column
            // throws. The finally closes the cursor after the values are read.
            cursor.moveToFirst();
            return new Bookmarks(_index,cursor.getString(BOOKMARK_COLUMN),cursor.getString(SCIEZKA_COLUMN),cursor.getString(ICONBOOK_COLUMN));
        } finally {
            cursor.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DB_CREATE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVer, int newVer) {
            // Any version change discards every bookmark before the table is recreated.
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(_db);
        }
    }
}
