/*
 * Stand-in for SQLCipher's database (its AAR holds only Android native libraries, which cannot
 * load on the JVM): it hands on to android.database.sqlite, with no encryption.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: the platform's SQLite is used. */
    public static void loadLibs(Context context) {
    }

    /** SQLCipher's key statements (PRAGMA key / rekey) have no effect here. */
    public void rawExecSQL(String sql) {
        if (!sql.trim().toUpperCase().matches("PRAGMA\\s+(RE)?KEY.*"))
            db.execSQL(sql);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public boolean isDbLockedByCurrentThread() {
        return db.isDbLockedByCurrentThread();
    }

    /** The platform no longer tells; like it, always false. */
    public boolean isDbLockedByOtherThreads() {
        return false;
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void acquireReference() {
        db.acquireReference();
    }

    public void releaseReference() {
        db.releaseReference();
    }
}
