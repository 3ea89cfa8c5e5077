/*
 * Application subclass holding static state shared across the whole process. This state includes
 * the default SharedPreferences handle, the application Context, the BLE connection state, device
 * readings and the locale manager. Android calls attachBaseContext before onCreate, so
 * localeManager is set before any configuration change arrives. onCreate sets SP and context
 * first, then configures libraries, makes sure a Firebase app exists and tags Crashlytics with the
 * user. The static getters and setters do no checking or synchronization.
 */
package com.dallatec.ecgproject;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.dallatec.ecgproject.utility.LocaleManager;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.dallatec.ecgproject.utility.Utils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import net.sqlcipher.database.SQLiteDatabase;

public class G extends Application {

    private static final String TAG = G.class.getSimpleName();
    /**
     * Null until onCreate runs; Storage methods that read it depend on that having happened.
     */
    public static SharedPreferences SP;
    public static int threadCount = 0;
    public static int patientID = 24389;
    private static String USERNAME = "USERNAME";

    private static int mode = -1;
    private static String note = "";
    public static Context context;
    /**
     * Holds BluetoothProfile values 0 to 3, or 4, which mBLEStateToString reports as
     * STATE_UNKNOWN.
     */
    public static int mBLEState = 0;

    public static boolean autoReconnectStatus = false;
    private static int batteryValue = 0;
    private static String firmwareValue = "";
    private static byte[] firmwareConfigValue = null;
    private static LibConfig.PCB_VERSION_TYPES hardwareValue = null;
    public static String deviceInternalMacAddrValue = "";
    public static int fileNumber = 0;
    /**
     * One flag per entry in SYMPTOMS_LIST, all false at start.
     */
    private static boolean[] alarm = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];

    private static int HR = 70;

    public static boolean hrInitialize = true;
    public static boolean authentication = true;

    public static LocaleManager localeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because loadLibs below takes G.context and
        // setFirebaseCrashlyticsInfo reads the phone number through G.SP.
        SP = PreferenceManager.getDefaultSharedPreferences(this);
        context = getApplicationContext();

        // STATE_UNKNOWN
        mBLEState = 4;

        LibConfig.setPdfReduceFileSize(true);
        LibConfig.setPdfColorizeCriticalPoints(false);
        // SQLCipher needs its native libraries loaded before any encrypted database is opened.
        SQLiteDatabase.loadLibs(G.context);
        try {
            // Initializes only when no Firebase app is registered, so a second default app is not
            // created.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
            }
        } catch (IllegalStateException ise) {
            // If the check throws IllegalStateException, initialization is tried once more; a
            // failure here leaves onCreate, after the finally block runs.
            FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
        } finally {
            // Runs whether or not initialization succeeded.
            setFirebaseCrashlyticsInfo(context);
        }
    }

    public static void setFirebaseCrashlyticsInfo(Context context) {
        try {
            // Before activation no user id is set; any exception is printed and reported to
            // Crashlytics rather than thrown.
            if (!Utils.appIsActivated(context)) return;
            String phoneNo = Storage.getProfilePhoneNo(context);

            if (phoneNo.length() > 0) {
                FirebaseCrashlytics.getInstance().setUserId(phoneNo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void setHR(int HR) {
        G.HR = HR;
    }

    public static int getBatteryValue() {
        return batteryValue;
    }

    public static void setBatteryValue(int batteryValue) {
        G.batteryValue = batteryValue;
    }

    public static String getFirmwareValue() {
        return firmwareValue;
    }

    public static void setFirmwareValue(String firmwareValue) {
        G.firmwareValue = firmwareValue;
    }

    public static byte[] getFirmwareConfig() {
        return firmwareConfigValue;
    }

    public static void setFirmwareConfig(byte[] firmwareConfigValue) {
        G.firmwareConfigValue = firmwareConfigValue;
    }

    public static LibConfig.PCB_VERSION_TYPES getHardwareValue() {
        return hardwareValue;
    }

    public static void setHardwareValue(LibConfig.PCB_VERSION_TYPES hardwareValue) {
        G.hardwareValue = hardwareValue;
    }

    public static void setDeviceInternalMacAddressValue(String deviceInternalMacAddrValue) {
        G.deviceInternalMacAddrValue = deviceInternalMacAddrValue;
    }

    /**
     * Clears both the default store and the private "GHapp" file with commit, so both are written
     * before returning; G.context must already be set.
     */
    public static void clearSharedPref() {
        SharedPreferences.Editor editor = SP.edit();
        editor.clear();
        editor.commit();
        SharedPreferences preferences = G.context.getSharedPreferences("GHapp", MODE_PRIVATE);
        preferences.edit().clear().commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Created before super.attachBaseContext so the base context already carries the chosen
        // locale; onConfigurationChanged relies on this field being non-null.
        localeManager = new LocaleManager(base);
        super.attachBaseContext(localeManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeManager.setLocale(this);
    }

    public static String mBLEStateToString() {
        if (mBLEState == BluetoothProfile.STATE_DISCONNECTED)
            return "STATE_DISCONNECTED";
        else if (mBLEState == BluetoothProfile.STATE_CONNECTING)
            return "STATE_CONNECTING";
        else if (mBLEState == BluetoothProfile.STATE_CONNECTED)
            return "STATE_CONNECTED";
        else if (mBLEState == BluetoothProfile.STATE_DISCONNECTING)
            return "STATE_DISCONNECTING";
        else if (mBLEState == 4)
            return "STATE_UNKNOWN";
        // Any other value, for example -1, yields an empty string.
        return "";
    }
}
