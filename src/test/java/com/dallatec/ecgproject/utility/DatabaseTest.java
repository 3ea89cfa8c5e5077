/*
 * Tests the HR, device-information and main databases under Robolectric. Before each test the
 * classes' static instance fields are cleared, so each helper opens its file afresh. One test
 * writes version 1 files by hand and checks that the next use upgrades them and keeps their rows.
 * The other checks that deleteAll leaves a database already handed to another caller open.
 */
package com.dallatec.ecgproject.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.kc.heartlogic.LibConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The app's tables: upgrades of an earlier install, and one caller's close beside another's use. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Without this, an instance from an earlier test would be reused and would not open the
        // hand-written files below afresh.
        for (Class<?> db : new Class<?>[]{MainDatabase.class, HRDatabase.class, PacketDeviceInfoDatabase.class})
            ReflectionHelpers.setStaticField(db, "instance", null);
    }

    /**
     * Writes the table, one row and the user_version directly, so the app's helper later finds an
     * existing file at that version rather than creating one.
     */
    static void createAtVersion(File file, int version, String create, String insert) {
        // The databases folder may not exist yet in a fresh application.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(create);
        db.execSQL(insert);
        db.setVersion(version);
        db.close();
    }

    @Test(timeout = 30000)
    public void installsOfVersionOneAreUpgradedAndKeepTheirRows() {
        // heart rates as version 1 stored them: no scale or battery column
        createAtVersion(context.getDatabasePath("HRDB"), 1,
                "CREATE TABLE hr_table(id INTEGER PRIMARY KEY AUTOINCREMENT, alarm TEXT, mode INTEGER, note TEXT, hr INTEGER, time INTEGER)",
                "INSERT INTO hr_table(alarm, mode, note, hr, time) VALUES ('0', 0, 'before', 70, 1000)");
        // This first use of HRDatabase opens the version 1 file, so the upgrade runs before the
        // insert. Afterwards the old row and the new one are both counted, and the new battery
        // value 2900 reads back.
        HRDatabase.addRowPacket(new HRModel(0, new boolean[]{false}, 2000, "after", 75, 1f, 2900), context);
        assertEquals(2, HRDatabase.getAllCount(context));
        assertEquals(2900, HRDatabase.getByTime(2000, context).getBattery());

        // device information as version 1 stored it: no PCB column
        createAtVersion(context.getDatabasePath("PacketDeviceInfoDB"), 1,
                "CREATE TABLE PacketDeviceInfo_table(id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, deviceMacAddress TEXT, deviceFWversion TEXT, appVersion TEXT)",
                "INSERT INTO PacketDeviceInfo_table(time, deviceMacAddress, deviceFWversion, appVersion) VALUES (1000, 'C0:FF:EE:00:00:01', '1.0', '1')");
        PacketDeviceInfoDatabase.addRow(new PacketDeviceInfoModel(2000, "C0:FF:EE:00:00:01", "1.1", LibConfig.PCB_VERSION_TYPES.PCB_8_ed, "1"), context);
        // The version 1 row had no PCB column, so it is expected to read back as PCB_8, while the
        // new row keeps PCB_8_ed.
        assertEquals(LibConfig.PCB_VERSION_TYPES.PCB_8, PacketDeviceInfoDatabase.getByTime(context, 1000).getDevicePCBVersion());
        assertEquals(LibConfig.PCB_VERSION_TYPES.PCB_8_ed, PacketDeviceInfoDatabase.getByTime(context, 2000).getDevicePCBVersion());
    }

    @Test
    public void oneCallersCloseLeavesTheDatabaseOpenForAnother() {
        // Holds the readable database as one caller would, while deleteAll runs as another caller.
        SQLiteDatabase inUse = HRDatabase.getInstance(context).getReadableDatabase();
        HRDatabase.deleteAll(context);
        assertTrue(inUse.isOpen());
        // Same check for MainDatabase, whose database comes from getReadableDatabase with a
        // passphrase.
        net.sqlcipher.database.SQLiteDatabase packetsInUse = MainDatabase.getInstance(context).getReadableDatabase("YOUR_DATABASE_KEY");
        MainDatabase.deleteAll(context);
        assertTrue(packetsInUse.isOpen());
    }
}
