/*
 * Static accessors that keep settings, device identifiers, profile data and sync bookkeeping in
 * two SharedPreferences stores. One store is the default one held in G.SP; the other is the
 * private "GHapp" file opened from the passed Context. Each getter returns a fixed default when
 * its key is absent, and each setter writes one key. A setter uses either commit, which writes
 * synchronously, or apply, which updates memory at once and writes to disk later. Methods that use
 * G.SP ignore their Context argument, and many of their setters print any exception and report it
 * to Crashlytics rather than throwing.
 */
package com.dallatec.ecgproject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.dallatec.ecgproject.utility.Validity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.dsp.Smoother;

public class Storage {

    public static final String TAG = Storage.class.getSimpleName();

    public static String getUserId(Context context) {
        // Default store; an absent key yields Config.DEFAULT_PACKET_ID.
        return G.SP.getString("USER_ID", Config.DEFAULT_PACKET_ID);
    }

    public static void setUserId(Context context, String res) {
        try {
            // Wrapped so that a failure, such as G.SP still being null, is reported to Crashlytics
            // instead of reaching the caller.
            G.SP.edit().putString("USER_ID", res).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static float getScaleOnView(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // When unset, this falls back to the library's 12-bit raw gain constant.
        return prefs.getFloat("ScaleOnView", LibConfig.GAIN_RAW_VALUE_FOR_12BIT);
    }

    public static void setScaleOnView(Context context, float scaleOnView) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putFloat("ScaleOnView", scaleOnView).commit();
    }

    public static int getGain(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // Defaults to 1 when the key is absent.
        int gain = prefs.getInt("GAIN",  1);
        return gain;
    }


    public static int getReportingSpeed(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // Defaults to 25 when the key was never written.
        int speed = prefs.getInt("REPORT_SPEED", 25);
        return speed;
    }

    public static void setReportingSpeed(Context context, int speed) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putInt("REPORT_SPEED", speed).commit();
    }

    public static int getReportingGain(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // Defaults to 10 when unset.
        int gain = prefs.getInt("REPORT_GAIN", 10);
        return gain;
    }

    public static void setReportingGain(Context context, int gain) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putInt("REPORT_GAIN", gain).commit();
    }

    public static boolean getFilterMovingAvgEnabled(Context context) {
        // Moving-average filtering is on by default.
        final boolean enabled = G.SP.getBoolean("FilterMovingAvg", true);
        return enabled;
    }

    public static void setFilterMovingAvgEnabled(Context context, boolean enable) {
        try {
            G.SP.edit().putBoolean("FilterMovingAvg", enable).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static Smoother.SMOOTH_TYPE getFilterMovingAvgType(Context context) {
        return LibConfig.FIX_ACTIVE_SMOOTH_TYPE;
    }

    public static void setFilterMovingAvgType(Context context, String type) {
        try {
            G.SP.edit().putString("FilterMovingAvgType", type).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static boolean getInvertSignalEnabled(Context context) {
        boolean enabled = G.SP.getBoolean("INVERT_SIGNAL", false);
        return enabled;
    }

    public static void setInvertSignalEnabled(Context context, boolean enable) {
        try {
            G.SP.edit().putBoolean("INVERT_SIGNAL", enable).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static boolean getMedianFilterEnabled(Context context) {
        // The median filter is on by default, unlike signal inversion above.
        boolean enabled = G.SP.getBoolean("MEDIAN_FILTER", true);
        return enabled;
    }

    public static void setMedianFilterEnabled(Context context, boolean enable) {
        try {
            G.SP.edit().putBoolean("MEDIAN_FILTER", enable).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static int getMode(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // -1 marks that no mode has been stored yet.
        final int mode = prefs.getInt("MODE", -1);
        return mode;
    }

    public static void setMode(Context context, int mode) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // apply returns before the disk write, but a getMode call in the same process sees the new
        // value at once.
        prefs.edit().putInt("MODE", mode).apply();
    }

    public static String getNote(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        return prefs.getString("NOTE", "");
    }

    public static void setNote(Context context, String note) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putString("NOTE", note).apply();
    }

    public static boolean[] getAlarm(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // The length is stored separately so the array can be rebuilt at the size last saved. With
        // nothing saved, it falls back to SYMPTOMS_LIST.length and every flag reads false.
        int len = prefs.getInt("ALARM_LEN", UtilityFunctions.SYMPTOMS_LIST.length);
        boolean[] alarm = new boolean[len];
        for (int i = 0; i < len; i++) {
            // Each flag sits under its own key, "ALARM" followed by its index; a missing key reads
            // as false.
            alarm[i] = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).getBoolean("ALARM" + i, false);
        }
        return alarm;
    }

    public static void setAlarm(Context context, boolean[] alarm) {
        // Example: {true, false, true} writes ALARM_LEN 3 plus ALARM0 true, ALARM1 false and
        // ALARM2 true. Saving a shorter array later leaves the higher-index keys in the file.
        // getAlarm reads only up to ALARM_LEN, so those keys are ignored.
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putInt("ALARM_LEN", alarm.length).apply();
        for (int i = 0; i < alarm.length; i++) {
            // Every flag goes through a fresh editor with its own apply call.
            context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putBoolean("ALARM" + i, alarm[i]).apply();
        }
    }

    public static void setIsNus(Context context, boolean isNus) {
        context.getSharedPreferences("GHapp", Context.MODE_PRIVATE).edit().putBoolean("IS_NUS", isNus).apply();
    }

    public static int[] getAuthArray(Context context) {
        // Takes the first four characters of the stored string and keeps the low 8 bits of each.
        // For characters with codes 0x31, 0x32, 0x141 and 0x7A, the result is {0x31, 0x32, 0x41,
        // 0x7A}.
        String authentication = getAuthentication(context);
        char[] autchar = authentication.toCharArray();
        try {
            int[] authcode = {autchar[0] & 0xFF, autchar[1] & 0xFF, autchar[2] & 0xFF, autchar[3] & 0xFF};
            return authcode;
        } catch (ArrayIndexOutOfBoundsException e) {
            // A string shorter than four characters makes the indexing throw. The error is logged
            // and reported, and four zeros are returned instead.
            Log.e(TAG, e.toString());
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
            int[] authcode = new int[4];
            return authcode;
        }
    }

    public static String getAuthentication(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // When nothing is stored, the default is a new String built from Validity.InEffectivePass.
        String authentication = prefs.getString("AUTHENTICATION", new String(Validity.InEffectivePass));
        return authentication;
    }

    public static void setAuthentication(Context context, String res) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putString("AUTHENTICATION", res).apply();
    }

    public static String getMacAddress(Context context) {
        return G.SP.getString("MAC_ADDRESS", "");
    }

    public static void setMacAddress(Context context, String res) {
        // Unlike the other default-store setters, this commit is not inside a try block, so a
        // failure reaches the caller.
        G.SP.edit().putString("MAC_ADDRESS", res).commit();
    }

    public static int getConnectionTimesCount(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // Starts at 0 when unset; this class only reads and stores the count and never changes it
        // itself.
        return prefs.getInt("CONNECTION_TIMES_COUNT", 0);
    }

    public static void setConnectionTimesCount(Context context, int count) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putInt("CONNECTION_TIMES_COUNT", count).apply();
    }

    public static boolean getNotificationEnable(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        boolean isCallLog = prefs.getBoolean("NOTIFICATION", true);
        return isCallLog;
    }

    public static void setNotificationEnable(Context context, Boolean res) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // The Boolean argument is unboxed for putBoolean, so passing null throws a
        // NullPointerException.
        prefs.edit().putBoolean("NOTIFICATION", res).apply();
    }

    public static long getLastSyncTime(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        // 0 means no sync time has been stored.
        final long time = prefs.getLong("LastSyncTime", 0);
        return time;
    }

    public static void setLastSyncTime(Context context, long time) {
        final SharedPreferences prefs = context.getSharedPreferences("GHapp", Context.MODE_PRIVATE);
        prefs.edit().putLong("LastSyncTime", time).apply();
    }

    public static long getAppActivationTime(Context context) {
        // The key is named "APP_IS_ACTIVATED" but holds a long, read as 0 when it was never set.
        final long isActivated = G.SP.getLong("APP_IS_ACTIVATED", 0);
        return isActivated;
    }

    public static void setAppActivationTime(Context context, long res) {
        try {
            G.SP.edit().putLong("APP_IS_ACTIVATED", res).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static String getProfilePhoneNo(Context context) {
        // G.setFirebaseCrashlyticsInfo reads this value and sets the Crashlytics user id only when
        // it is non-empty.
        return G.SP.getString("PROFILE_PHONE_NO", "");
    }

    public static void setProfilePhoneNo(Context context, String res) {
        try {
            G.SP.edit().putString("PROFILE_PHONE_NO", res).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static String getProfileName(Context context) {
        return G.SP.getString("PROFILE_Name", "");
    }

    public static void setProfileName(Context context, String res) {
        try {
            G.SP.edit().putString("PROFILE_Name", res).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static String getProfileBirthDate(Context context) {
        return G.SP.getString("PROFILE_BirthDate", "");
    }

    public static void setProfileBirthDate(Context context, String res) {
        try {
            G.SP.edit().putString("PROFILE_BirthDate", res).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static String getProfileGender(Context context) {
        // Gender defaults to the string "0", not to an empty string.
        return G.SP.getString("PROFILE_GENDER", "0");
    }

    public static void setProfileGender(Context context, String res) {
        try {
            G.SP.edit().putString("PROFILE_GENDER", res).commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Log the exception
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
