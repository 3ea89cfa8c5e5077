/*
 * Keeps a SQLite table of device-info records (time, MAC, firmware, PCB type, app version) behind
 * one shared helper. Each static operation gets the singleton, waits in dbIsAvailable until no
 * other thread holds the lock, skips the work if the database is closed, runs its statement, then
 * calls close(). That close() drops the extra reference taken by the overridden getters. The PCB
 * type is stored as its enum ordinal and turned back into the enum when read. Schema version 2
 * adds the PCB column for installs created at version 1.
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
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

public class PacketDeviceInfoDatabase extends SQLiteOpenHelper {

    /**
     * dbIsAvailable clears this after a 60 s lock, so the next getInstance builds a new helper.
     */
    private  static PacketDeviceInfoDatabase instance;

    private  static String TAG = PacketDeviceInfoDatabase.class.getSimpleName();


    /**
     * Raising this runs onUpgrade on existing installs with the stored version as oldVersion.
     */
    private static final  int DATABASE_VERSION = 2;
    private static final  String DATABASE_NAME = "PacketDeviceInfoDB";

    // DB tables
    private static final  String TABLE_PacketDeviceInfo = "PacketDeviceInfo_table";

    private static final String KEY_ID = "id";
    private static final String KEY_TIME = "time";
    private static final String KEY_DEVICE_MAC_ADDRESS = "deviceMacAddress";
    private static final String KEY_DEVICE_FIRMWARE_VERSION = "deviceFWversion";
    private static final String KEY_DEVICE_PCB_VERSION = "devicePCBversion";
    private static final String KEY_APP_VERSION = "appVersion";


    /**
     * In a new table the PCB column sits at index 4, before appVersion.
     */
    private static final String CREATE_TABLE_PACKETDEVICEINFO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_PacketDeviceInfo + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_TIME + " INTEGER," +
            KEY_DEVICE_MAC_ADDRESS + " TEXT," +
            KEY_DEVICE_FIRMWARE_VERSION + " TEXT," +
            KEY_DEVICE_PCB_VERSION + " INTEGER," +
            KEY_APP_VERSION + " TEXT)";

    public PacketDeviceInfoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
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

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Same extra reference as the writable getter; readers drop it with close() after their
        // query.
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * synchronized so two threads arriving first cannot build two helpers; the first caller's
     * context is the one kept.
     */
    public synchronized static PacketDeviceInfoDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PacketDeviceInfoDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PACKETDEVICEINFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        dbIsAvailable(db);

        try {
            // Going from 1 to 2 adds the column with existing rows set to PCB_8's ordinal.
            // Reaching 2 from any other old version changes nothing. Any other new version drops
            // the table and recreates it, losing all rows.
            switch (newVersion) {
                case 2:
                    switch (oldVersion) {
                        case 1:
                            // Set existing table devices to 8PCB Version!
                            db.execSQL("ALTER TABLE " + TABLE_PacketDeviceInfo + " ADD COLUMN " + KEY_DEVICE_PCB_VERSION + " INTEGER DEFAULT " + LibConfig.PCB_VERSION_TYPES.PCB_8.ordinal() + ";");
                            break;
                    }
                    break;
                default:
                    // Drop older table if existed
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PacketDeviceInfo);

                    // Create tables again
                    onCreate(db);
                    break;
            }
        } catch (SQLException e) {
            // The exception is only logged and reported, so the helper still finishes opening the
            // database.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void addRow(PacketDeviceInfoModel model, Context context) {
        SQLiteDatabase db = PacketDeviceInfoDatabase.getInstance(context).getWritableDatabase();

        dbIsAvailable(db);

        // A closed database returns here before close(), so the reference taken above is not
        // dropped.
        if (!db.isOpen()) return;

        ContentValues values = new ContentValues();

        values.put(KEY_TIME, model.getTime());
        values.put(KEY_DEVICE_MAC_ADDRESS, model.getDeviceMacAddress());
        values.put(KEY_DEVICE_FIRMWARE_VERSION, model.getDeviceFirmwareVersion());
        // Stored as an ordinal; the readers index PCB_VERSION_TYPES.values() with it.
        values.put(KEY_DEVICE_PCB_VERSION, model.getDevicePCBVersion().ordinal());
        values.put(KEY_APP_VERSION, model.getAppVersion());

        // insert row
        db.insert(TABLE_PacketDeviceInfo, null, values);

        // Drops only this call's reference; the helper's connection stays open for other callers.
        db.close();
    }

    public static void deleteAll(Context context) {
        SQLiteDatabase db = PacketDeviceInfoDatabase.getInstance(context).getWritableDatabase();

        dbIsAvailable(db);

        if (!db.isOpen()) return;

        // A null where clause removes every row.
        db.delete(TABLE_PacketDeviceInfo, null, null);

        db.close();
    }

    public static void deleteRow(Context context, long time) {
        SQLiteDatabase db = PacketDeviceInfoDatabase.getInstance(context).getWritableDatabase();

        dbIsAvailable(db);

        if (!db.isOpen()) return;

        // Time is not unique, so every row with this exact time is deleted.
        db.delete(TABLE_PacketDeviceInfo, KEY_TIME + "=?", new String[]{String.valueOf(time)});

        db.close();
    }

    public static PacketDeviceInfoModel getLastRow(Context context) {
        SQLiteDatabase db = PacketDeviceInfoDatabase.getInstance(context).getReadableDatabase();

        dbIsAvailable(db);

        if (!db.isOpen()) return null;

        // Newest record by time; an empty table leaves the result null.
        String selectQuery = "SELECT * FROM " + TABLE_PacketDeviceInfo + " ORDER BY " + KEY_TIME + " DESC LIMIT 1";

        PacketDeviceInfoModel packetDeviceInfoModel = null;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            // Positions 1 to 3 (time, MAC, firmware) are the same in both a created and an
            // upgraded table.
            packetDeviceInfoModel = new PacketDeviceInfoModel(
                    c.getLong(1),
                    c.getString(2),
                    c.getString(3),
                    // by name: an install upgraded from version 1 has the PCB column last
                    LibConfig.PCB_VERSION_TYPES.values()[c.getInt(c.getColumnIndex(KEY_DEVICE_PCB_VERSION))],
                    c.getString(c.getColumnIndex(KEY_APP_VERSION))
            );
        }
        if (c != null) c.close();

        db.close();

        return packetDeviceInfoModel;
    }

    public static PacketDeviceInfoModel getByTime(Context context, long time) {
        SQLiteDatabase db = PacketDeviceInfoDatabase.getInstance(context).getReadableDatabase();

        dbIsAvailable(db);

        if (!db.isOpen()) return null;

        // The time is written into the SQL as a plain number; with several matches, only the first
        // row returned is used.
        String selectQuery = "SELECT * FROM " + TABLE_PacketDeviceInfo + " WHERE " + KEY_TIME + " = " + time + " LIMIT 1";

        PacketDeviceInfoModel packetDeviceInfoModel = null;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            packetDeviceInfoModel = new PacketDeviceInfoModel(
                    c.getLong(1),
                    c.getString(2),
                    c.getString(3),
                    // by name: an install upgraded from version 1 has the PCB column last
                    LibConfig.PCB_VERSION_TYPES.values()[c.getInt(c.getColumnIndex(KEY_DEVICE_PCB_VERSION))],
                    c.getString(c.getColumnIndex(KEY_APP_VERSION))
            );
        }
        if (c != null) c.close();

        db.close();

        return packetDeviceInfoModel;
    }

    /**
     * Blocks, polling every 100 ms, until no other thread holds the database lock. After 60 s it
     * logs a DBLocked analytics event, ends the transaction, releases a reference and clears the
     * singleton. These steps repeat on every later pass while the lock persists. Exceptions are
     * reported and the loop keeps going.
     */
    private  static void dbIsAvailable(SQLiteDatabase db) {
        // Start time for the 60 s limit and for the log line.
        long startTime = System.currentTimeMillis();
        while (db.isDbLockedByOtherThreads()) {
            Logger.Log(null, TAG, "wait for unlock sqlite" + Utils.getDTStr(startTime, true));
            try {
                // The steps in this block run again on every later 100 ms pass while the lock
                // persists.
                if (System.currentTimeMillis() - startTime > 60000L) {
                    Bundle bundle = new Bundle();
                    bundle.putString("DBname", PacketDeviceInfoDatabase.class.getSimpleName());
                    FirebaseAnalytics.getInstance(G.context).logEvent("DBLocked", bundle);

                    db.endTransaction();
                    Logger.Log(null, TAG, "db.endTransaction() called");

                    db.releaseReference();
                    Logger.Log(null, TAG, "db.releaseReference called");

                    // Only the singleton is cleared; the caller goes on with the db it already
                    // holds.
                    instance = null;
                    Logger.Log(null, TAG, "Now instance set to NULL called");
                }
                // The sleep sits inside the try, so an interrupt is reported and the loop keeps
                // polling.
                Thread.sleep(100);
            } catch (Exception e) {
                Logger.Log(null, TAG, e.getMessage());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
