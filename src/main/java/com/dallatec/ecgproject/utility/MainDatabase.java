/*
 * Keeps raw packets in one SQLCipher-encrypted table, rowpacket, with the columns id, DT, data and
 * sent in that order. It reads them back either as RowPacketModel rows or as DBModel objects built
 * by PacketFunctions.PacketParser. Every static helper takes the lazily created singleton and
 * opens a database with the key, which acquires an extra reference. It then waits in dbIsAvailable
 * while another thread holds the lock, returns early if the database is not open, runs one
 * statement and closes in a finally block. Failures are printed and sent to Crashlytics instead of
 * thrown, so callers get a default or partial result.
 */
package com.dallatec.ecgproject.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.fragments.Logger;
import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MainDatabase extends SQLiteOpenHelper {

    private static final String rekeyCommand = String.format(
            "PRAGMA rekey = \"%s\";",
            "YOUR_DATABASE_KEY"
    );
    /**
     * Shared helper handed out by getInstance; every static method below goes through this one
     * object.
     */
    private static MainDatabase instance;
    private static String TAG = "MainDatabase";

    /**
     * Opens the file named MAIN at schema version 1. Raising that number makes the helper call
     * onUpgrade, which discards every stored row.
     */
    public MainDatabase(Context context) {

        super(context, "MAIN", null, 1);

    }

    /**
     * Each caller gets a reference of its own, so that its close() does not close the shared
     * database under another thread.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        SQLiteDatabase db = super.getWritableDatabase(password);
        db.acquireReference();
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        SQLiteDatabase db = super.getReadableDatabase(password);
        db.acquireReference();
        return db;
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers. Only the first
     * call's context is used; later context arguments are ignored.
     */
    public static synchronized MainDatabase getInstance(Context context) {

        if (instance == null)
            instance = new MainDatabase(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.rawExecSQL(rekeyCommand);

        // Readers fetch columns by position (0 id, 1 DT, 2 data, 3 sent), so this order must stay
        // as it is. AUTOINCREMENT keeps ids growing, so ordering by id follows insertion order.
        String db_query = "CREATE TABLE IF NOT EXISTS rowpacket("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "DT INTEGER,"
                + "data BLOB,"
                + "sent NUMERIC)";
        db.execSQL(db_query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Waits out any lock held by another thread before the table is dropped.
        dbIsAvailable(db);
        // Dropping the table loses every stored packet; onCreate then rebuilds it empty and reruns
        // the rekey.
        db.execSQL("DROP TABLE IF EXISTS rowpacket");
        onCreate(db);
    }

    /**
     * Removes every row but keeps the table. A plain DELETE does not reset the AUTOINCREMENT
     * counter, so new ids continue past the old ones.
     */
    public static void deleteAll(Context context) {

        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getWritableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return;
        try {
            instance.delete("rowpacket", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            // Runs whether the delete succeeded or threw, so the reference acquired for this call
            // is given back either way.
            instance.close();

        }
    }

    /**
     * The model's ID is not written; the table assigns a fresh id to the new row.
     */
    public static void addRowPacket(RowPacketModel model, Context context) {

        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getWritableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("DT", model.getTime());
            values.put("data", model.getData());
            values.put("sent", model.getIsSent());

            // Inserting Row
            instance.insert("rowpacket", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            instance.close();
        }
    }

    /**
     * Rewrites DT, data and sent of the row whose id equals model.getID(). If no row has that id,
     * nothing changes and no error is raised.
     */
    public static void updateRowPacket(RowPacketModel model, Context context) {

        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getWritableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("DT", model.getTime());
            values.put("data", model.getData());
            values.put("sent", model.getIsSent());

            instance.update("rowpacket", values, "id=?",
                    new String[]{String.valueOf(model.getID())});
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            instance.close();
        }
    }

    /**
     * Returns the row count, or 0 when the database is not open or the query fails.
     */
    public static int getAllCount(Context context) {

        Cursor cursor = null;
        int rowCount = 0;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return 0;

        try {
            String query = "SELECT COUNT(*) FROM rowpacket";
            cursor = instance.rawQuery(query, null);
            // COUNT(*) yields exactly one row, so the loop body runs once.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    rowCount = cursor.getInt(0);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return rowCount;
    }

    /**
     * Reads rows whose sent flag is 0, oldest id first unless isDescending. A limit of 0 or less
     * adds no LIMIT clause. For example, isDescending true and limit 10 give "... WHERE sent=0
     * ORDER BY id DESC LIMIT 10", which returns the ten newest unsent rows.
     */
    public static List<RowPacketModel> getUnSentData(Context context, boolean isDescending, int limit) {

        Cursor cursor = null;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");
        dbIsAvailable(instance);
        if (!instance.isOpen())
            return new ArrayList<>();
        // Rows gathered before an exception are still returned, so a failure can yield a partial
        // list.
        List<RowPacketModel> rows = new ArrayList<>();

        try {
            String query = "SELECT * FROM rowpacket WHERE sent=0 ORDER BY id";
            if (isDescending)
                query += " DESC";

            if (limit > 0)
                query += " LIMIT " + limit;

            cursor = instance.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RowPacketModel model = new RowPacketModel();
                    model.setID(cursor.getLong(0));
                    model.setTime(cursor.getLong(1));
                    model.setData(cursor.getBlob(2));
                    // Any positive stored sent value counts as sent.
                    model.setIsSent(cursor.getInt(3) > 0);
                    rows.add(model);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return rows;
    }

    /**
     * Returns one row whose DT equals the argument, or null when none matches or the database is
     * not open.
     */
    public static RowPacketModel getByDT(Context context, long DT) {

        Cursor cursor = null;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return null;
        RowPacketModel model = null;
        try {
            // LIMIT 1 means the loop below runs at most once, so at most one model is built.
            String query = "SELECT * FROM rowpacket WHERE DT =" + DT + " LIMIT 1";

            cursor = instance.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    model = new RowPacketModel();
                    model.setID(cursor.getLong(0));
                    model.setTime(cursor.getLong(1));
                    model.setData(cursor.getBlob(2));
                    model.setIsSent(cursor.getInt(3) > 0);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return model;
    }

    /**
     * Lists DT values strictly greater than startTime, ascending unless isDescending. skip is
     * applied only together with a positive limit: limit 20 and skip 40 return the 41st through
     * 60th matching DT. A limit of 0 or less returns every match and ignores skip.
     */
    public static List<Long> getAllRecordedDates(Context context, long startTime, int limit, int skip, boolean isDescending) {

        Cursor cursor = null;
        List<Long> list = new ArrayList<>();
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return list;

        try {
            String query = "SELECT DT FROM rowpacket WHERE DT > " + startTime + " ORDER BY DT";

            if (isDescending)
                query += " DESC";

            if (limit > 0) {
                query += " LIMIT " + limit + " OFFSET " + skip;
            }
            cursor = instance.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getLong(0));
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return list;
    }

    /**
     * Changes only the sent column of the row with this id; the other columns keep their values.
     */
    public static void updateRowPacketSentState(long id, boolean isSent, Context context) {

        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getWritableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        if (!instance.isOpen())
            return;
        try {
            ContentValues values = new ContentValues();
            // getUnSentData matches this column against 0 and treats any positive value as sent.
            values.put("sent", isSent);

            instance.update("rowpacket", values, "id=?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            instance.close();
        }
    }

    /**
     * Deletes every row whose DT equals the argument, not only one, since the schema does not make
     * DT unique.
     */
    public static void deleteByTime(Context context, long DT) {

        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getWritableDatabase("YOUR_DATABASE_KEY");
        dbIsAvailable(instance);

        if (!instance.isOpen())
            return;
        try {
            instance.delete("rowpacket", "DT=?", new String[]{String.valueOf(DT)});
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            instance.close();
        }
    }


    /**
     * Returns the parsed packet whose DT equals startTime. When the database is not open or no row
     * matches, a freshly constructed DBModel is returned rather than null, so a miss cannot be
     * detected by a null check.
     */
    public static DBModel getModelBaseTime(long startTime, Context context) {

        Cursor cursor = null;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        String query = "SELECT * FROM rowpacket WHERE DT=" + startTime + " ORDER BY DT LIMIT 1";

        DBModel model = new DBModel();
        if (!instance.isOpen())
            return model;

        try {
            cursor = instance.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // PacketParser receives the row's id, DT and raw blob, in that order.
                    model = PacketFunctions.PacketParser(cursor.getInt(0), cursor.getLong(1), cursor.getBlob(2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return model;
    }

    /**
     * Parses every row whose DT lies in the inclusive range startTime..endTime, in ascending DT
     * order. With 1000 and 2000, rows at DT 1000 and at DT 2000 are both included. If startTime
     * exceeds endTime, BETWEEN matches nothing and the list is empty.
     */
    public static ArrayList<DBModel> getModelBaseTime(long startTime, long endTime, Context context) {

        Cursor cursor = null;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        String query = "SELECT * FROM rowpacket WHERE DT BETWEEN " + startTime
                + " AND " + endTime + " ORDER BY DT";

        ArrayList<DBModel> models = new ArrayList<>();
        if (!instance.isOpen())
            return models;

        try {
            cursor = instance.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        models.add(PacketFunctions.PacketParser(cursor.getInt(0), cursor.getLong(1), cursor.getBlob(2)));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return models;
    }

    /**
     * Picks the row with the smallest DT strictly after startTime and returns it in a list of at
     * most one element. An empty list means there is no later packet.
     */
    public static ArrayList<DBModel> getModelGreaterThanTime(long startTime, Context context) {

        Cursor cursor = null;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        String query = "SELECT * FROM rowpacket WHERE DT > " + startTime
                + " ORDER BY DT LIMIT 1";

        ArrayList<DBModel> models = new ArrayList<>();
        if (!instance.isOpen())
            return models;

        try {
            cursor = instance.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        models.add(PacketFunctions.PacketParser(cursor.getInt(0), cursor.getLong(1), cursor.getBlob(2)));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return models;
    }

    /**
     * DESC with LIMIT 1 picks the row with the largest DT strictly before startTime, so the list
     * holds at most one model.
     */
    public static ArrayList<DBModel> getModelLowerThanTime(long startTime, Context context) {

        Cursor cursor = null;
        MainDatabase db = MainDatabase.getInstance(context);
        SQLiteDatabase instance = db.getReadableDatabase("YOUR_DATABASE_KEY");

        dbIsAvailable(instance);

        String query = "SELECT * FROM rowpacket WHERE DT < " + startTime
                + " ORDER BY DT DESC LIMIT 1";

        ArrayList<DBModel> models = new ArrayList<>();
        if (!instance.isOpen())
            return models;

        try {
            cursor = instance.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        models.add(PacketFunctions.PacketParser(cursor.getInt(0), cursor.getLong(1), cursor.getBlob(2)));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            instance.close();
        }
        return models;
    }

    /**
     * Polls every 100 ms while another thread holds the lock. After 60 s it logs a
     * DBLocked event, ends the open transaction and releases a reference. It repeats that on every
     * pass until the lock clears. Exceptions from those calls are logged and the wait goes on.
     */
    private static void dbIsAvailable(SQLiteDatabase db) {
        // The 60 s limit counts from this moment, not from each pass.
        long time = System.currentTimeMillis();
        while (db.isDbLockedByOtherThreads()) {
            Logger.Log(null, TAG, "wait for unlock sqlCipher");

            try {
                if (System.currentTimeMillis() - time > 60000) {

                    Bundle bundle = new Bundle();
                    bundle.putString("DBname", MainDatabase.class.getSimpleName());
                    FirebaseAnalytics.getInstance(G.context).logEvent("DBLocked", bundle);
                    db.endTransaction();
                    Logger.Log(null, TAG, "db.endTransaction() called");
                    db.releaseReference();
                    Logger.Log(null, TAG, "db.releaseReference called");
                }
                // The sleep is inside the try, so an interruption is logged like any other
                // exception and polling continues.
                Thread.sleep(100);
            } catch (Exception e) {
                Logger.Log(null, TAG, e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        }
    }
}
