/*
 * Stores heart-rate records in one SQLite table, hr_table, behind a lazily created
 * SQLiteOpenHelper that every static method shares. Each static method gets the shared helper
 * through getInstance and takes a readable or writable handle, whose reference count the
 * overridden getters raise. It then waits in dbIsAvailable while another thread holds the lock,
 * runs one query or change, and releases its reference with close() in a finally block. Reads
 * build HRModel objects by column index 0 to 7, so the column order set in onCreate and extended
 * by onUpgrade must stay as it is. Errors are printed and sent to Crashlytics rather than thrown,
 * so callers see an empty list, null, 0 or no change.
 */
package com.dallatec.ecgproject.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.fragments.Logger;
import com.dallatec.ecgproject.models.HRModel;
import com.kc.heartlogic.ArrayListHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class HRDatabase extends SQLiteOpenHelper {
    /**
     * The one helper handed out by getInstance; dbIsAvailable sets it back to null after a lock
     * wait of over a minute, so the next getInstance call builds a new one.
     */
    private static HRDatabase instance;
    /**
     * Log tag for the lock-wait messages written by dbIsAvailable.
     */
    private static String TAG = HRDatabase.class.getSimpleName();
    public HRDatabase(Context context) {
        // Version 5 makes SQLiteOpenHelper call onCreate on a fresh install and onUpgrade when the
        // stored version is lower.
        super(context, "HRDB", null, 5);
    }

    /**
     * Each caller gets a reference of its own, so that its close() does not close the shared
     * database under another thread.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Same reference pairing as getWritableDatabase: each handle returned here must be closed once
     * by the caller that took it.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Synchronized so that two threads cannot each build a helper. Only the first call's context
     * is used, and later contexts are ignored while the instance exists. If construction throws,
     * the error is logged and the current value is returned, which may be null.
     */
    public static synchronized HRDatabase getInstance(Context context) {
        try {
            if (instance == null)
                instance = new HRDatabase(context);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_HR_TABLE;
        // The column order sets the cursor indices the read methods use: id 0, alarm 1, mode 2,
        // note 3, hr 4, time 5, scale 6, battery 7. The search in getRows divides time by 1000
        // before treating it as Unix seconds, so time holds milliseconds since the epoch.
        CREATE_HR_TABLE = "CREATE TABLE IF NOT EXISTS " + "hr_table" + "("
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "alarm" + " TEXT,"
                + "mode" + " INTEGER,"
                + "note" + " TEXT,"
                + "hr" + " INTEGER,"
                + "time" + " INTEGER,"
                + "scale" + " REAL,"
                + "battery" + " INTEGER"
                + ")";
        db.execSQL(CREATE_HR_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Waits until no other thread holds the database lock before altering the schema; this
        // thread holds it for the upgrade's own transaction.
        dbIsAvailable(db);
        try {
            // A version before 3 gets the columns it lacks: from 1 both scale and battery, from 2
            // battery only. Versions 3 and 4 have both. Above 5 the table is dropped and
            // recreated, losing all rows.
            if (oldversion < 3) {
                if (oldversion == 1) {
                    // ADD COLUMN appends at the end of the table, so adding scale before battery
                    // keeps them at indices 6 and 7, as onCreate lays them out.
                    db.execSQL("ALTER TABLE " + "hr_table" + " ADD COLUMN " + "scale" + " INTEGER;");
                }
                db.execSQL("ALTER TABLE " + "hr_table" + " ADD COLUMN " + "battery" + " INTEGER");
            } else {
                if (newversion > 5) {
                    // Drop older table if existed
                    db.execSQL("DROP TABLE IF EXISTS " + "hr_table");
                    // Create tables again
                    onCreate(db);
                }
            }
        } catch (SQLException e) {
            // A failed ALTER is only logged; onUpgrade still returns normally, so SQLiteOpenHelper
            // records the new version.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Removes every row but keeps the table; SQLite's AUTOINCREMENT counter is not reset by
     * DELETE, so new ids continue from the old highest.
     */
    public static void deleteAll(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return;
        try {
            db.delete("hr_table", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes every row whose time equals the argument exactly, so duplicates of one timestamp go
     * together; if no row matches, the table is left unchanged.
     */
    public static void deleteByTime(Context context, long time) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return;
        try {
            db.delete("hr_table", "time" + "=?", new String[]{String.valueOf(time)});
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Returns rows with startTime <= time <= endTime, since BETWEEN includes both ends, in
     * ascending time order. If startTime is greater than endTime, the list is empty.
     */
    public static ArrayList<HRModel> getModelBaseTime(long startTime, long endTime, Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();
        String selectQuery = "SELECT * FROM " + "hr_table" + " WHERE "
                + "time" + " BETWEEN " + startTime + " AND " + endTime
                + " ORDER BY " + "time";

        ArrayList<HRModel> modelList = new ArrayList<>();
        Cursor cursor = null;
        dbIsAvailable(db);
        if (!db.isOpen())
            return modelList;
        try {
            cursor = db.rawQuery(selectQuery, null);
            // moveToFirst returns false on an empty result, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    HRModel modelClass = new HRModel();
                    modelClass.setID(cursor.getInt(0));
                    // alarm is stored as text and turned back into a list by ArrayListHelper, the
                    // reverse of the conversion done in addRowPacket and updateRowPacket.
                    modelClass.setAlarm(ArrayListHelper.String01ToArray(cursor.getString(1)));
                    modelClass.setMode(cursor.getInt(2));
                    modelClass.setNote(cursor.getString(3));
                    modelClass.setHR(cursor.getInt(4));
                    modelClass.setTime(cursor.getLong(5));
                    modelClass.setScale(cursor.getFloat(6));
                    modelClass.setBattery(cursor.getInt(7));
                    modelList.add(modelClass);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            // Releases the reference this call took in getReadableDatabase; the shared connection
            // stays open while other references remain.
            db.close();
        }
        return modelList;
    }

    /**
     * Inserts one row from the model. id is left out so SQLite assigns the next AUTOINCREMENT
     * value; the model's own ID is neither read nor set.
     */
    public static void addRowPacket(HRModel model, Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getWritableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("alarm", ArrayListHelper.ArrayToString01(model.getAlarm()));
            values.put("mode", model.getMode());
            values.put("note", model.getNote());
            values.put("hr", model.getHR());
            values.put("time", model.getTime());
            values.put("scale", model.getScale());
            values.put("battery", model.getBattery());

            db.insert("hr_table", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Rewrites only alarm, mode and note of the row whose id matches the model's ID; hr, time,
     * scale and battery keep their stored values. An ID with no matching row changes nothing.
     */
    public static void updateRowPacket(HRModel model, Context context) {
        SQLiteDatabase db = HRDatabase.getInstance(context).getWritableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("alarm", ArrayListHelper.ArrayToString01(model.getAlarm()));
            values.put("mode", model.getMode());
            values.put("note", model.getNote());

            db.update("hr_table", values, "id" + "=?",
                    new String[]{model.getID() + ""});
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the row with the greatest time, or null when the table is empty, the handle is
     * closed or the read fails.
     */
    public static HRModel getLastRow(Context context) {
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return null;
        HRModel modelClass = null;

        String selectQuery = "SELECT * FROM " + "hr_table" +
                " ORDER BY " + "time" + " DESC LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                modelClass = new HRModel();
                modelClass.setID(cursor.getInt(0));
                modelClass.setAlarm(ArrayListHelper.String01ToArray(cursor.getString(1)));
                modelClass.setMode(cursor.getInt(2));
                modelClass.setNote(cursor.getString(3));
                modelClass.setHR(cursor.getInt(4));
                modelClass.setTime(cursor.getLong(5));
                modelClass.setScale(cursor.getFloat(6));
                modelClass.setBattery(cursor.getInt(7));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close(); // Closing database connection
        }
        return modelClass;
    }

    public static int getAllCount(Context context) {
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return 0;
        int count = 0;

        String selectQuery = "SELECT COUNT(*) FROM " + "hr_table";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                // SELECT COUNT(*) always yields exactly one row, so this loop runs once and count
                // becomes the row total; a closed handle or a failed query leaves it at 0.
                do {
                    count = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Returns a page of rows, optionally filtered. An empty or blank searchStr means no WHERE
     * clause; a null one throws inside the try, so the result is an empty list. A limit of 0
     * returns every row and ignores offset; otherwise offset rows are skipped first, e.g. limit 20
     * with offset 40 gives rows 41 to 60 of the sort.
     */
    public static List<HRModel> getRows(Context context, String searchStr, int limit, int offset, boolean ASC) {
        List<HRModel> recordList = new ArrayList<>();
        SQLiteDatabase db = HRDatabase.getInstance(context).getReadableDatabase();
        String selectQuery;
        dbIsAvailable(db);
        if (!db.isOpen())
            return recordList;
        Cursor cursor = null;
        try {
            boolean noSearch = searchStr.trim().isEmpty();
            // search text is bound as arguments, not written into the query
            String[] selectionArgs = null;
            if (!noSearch) {
                // The untrimmed text is wrapped in % on both sides so LIKE matches it anywhere:
                // "72" matches a note containing 72 or an hr of 72 or 172. SQLite's LIKE ignores
                // case for ASCII, and a % or _ in the user's text acts as a wildcard.
                String pattern = "%" + searchStr + "%";
                selectionArgs = new String[]{pattern, pattern, pattern};
            }
            // time is converted from milliseconds to local date-time text before matching, so
            // typing part of a clock time such as 09:15 finds records whose formatted time
            // contains that text.
            selectQuery = "SELECT * FROM " + "hr_table" + (noSearch ? "" :
                    " WHERE " + "note" + " LIKE ? OR " +
                            "CAST(" + "hr" + " AS TEXT) LIKE ? OR " +
                            "strftime('%Y-%m-%d %H:%M:%S', " + "time" + " / 1000, 'unixepoch', 'localtime') LIKE ?") + " ORDER BY " + "time";
            selectQuery += (ASC ? " DESC" : "") + (limit == 0 ? "" : " LIMIT " + limit + " OFFSET " + offset);
            cursor = db.rawQuery(selectQuery, selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    HRModel modelClass = new HRModel();
                    modelClass.setID(cursor.getInt(0));
                    modelClass.setAlarm(ArrayListHelper.String01ToArray(cursor.getString(1)));
                    modelClass.setMode(cursor.getInt(2));
                    modelClass.setNote(cursor.getString(3));
                    modelClass.setHR(cursor.getInt(4));
                    modelClass.setTime(cursor.getLong(5));
                    modelClass.setScale(cursor.getFloat(6));
                    modelClass.setBattery(cursor.getInt(7));

                    recordList.add(modelClass);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return recordList;
    }

    /**
     * Returns a row whose time equals the argument exactly, or null if none does. When several
     * rows share that time, the ORDER BY cannot tell them apart, so which of them is returned is
     * not fixed.
     */
    public static HRModel getByTime(long time, Context context) {
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        dbIsAvailable(db);
        if (!db.isOpen())
            return null;
        HRModel result = null;


        String selectQuery = "SELECT * FROM " + "hr_table" + " WHERE " + "time" + " = " + time +
                " ORDER BY " + "time" + " LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = new HRModel();
                result.setID(cursor.getInt(0));
                result.setAlarm(ArrayListHelper.String01ToArray(cursor.getString(1)));
                result.setMode(cursor.getInt(2));
                result.setNote(cursor.getString(3));
                result.setHR(cursor.getInt(4));
                result.setTime(cursor.getLong(5));
                result.setScale(cursor.getFloat(6));
                result.setBattery(cursor.getInt(7));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close(); // Closing database connection
        }
        return result;
    }
    /************************************* Helper Method**********************************************/

    private static void dbIsAvailable(SQLiteDatabase db) {
        // Polls every 100 ms while another thread holds the database lock, logging each pass with
        // the time the wait began. After 60 s each pass logs a DBLocked analytics event, ends a
        // transaction, releases one reference and clears instance. endTransaction throws when this
        // thread has no open transaction; that exception, like an interrupted sleep, is only
        // logged, and the rest of that pass, including the sleep, is skipped.
        long waitStartTime = System.currentTimeMillis();

        while (db.isDbLockedByOtherThreads()) {
            Logger.Log(null, TAG, "wait for unlock sqlite" + Utils.getDTStr(waitStartTime, true));
            try {
                if (System.currentTimeMillis() - waitStartTime > (60 * 1000)) {
                    Bundle params = new Bundle();
                    params.putString("DBname", HRDatabase.class.getSimpleName());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(G.context);
                    mFirebaseAnalytics.logEvent("DBLocked", params);
                    db.endTransaction();
                    Logger.Log(null, TAG, "db.endTransaction() called");
                    db.releaseReference();
                    Logger.Log(null, TAG, "db.releaseReference called");
                    instance = null;
                    Logger.Log(null, TAG, "Now instance set to NULL called");
                }
                Thread.sleep(100);
            } catch (Exception e) {
                Logger.Log(null, TAG, e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
