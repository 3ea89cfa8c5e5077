package com.dallatec.ecgproject.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

import com.dallatec.ecgproject.G;
import com.kc.heartlogic.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.util.concurrent.TimeUnit;

/**
 * Static display state: DisplayMetrics stays null and PPI stays 0 until GetDisplayMetrics has run
 * once.
 */
@SuppressWarnings("deprecation")
public final class Utils {

    public static DisplayMetrics DisplayMetrics;
    public static float PPI;

    public static void GetDisplayMetrics(Context context){
        DisplayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(DisplayMetrics);

        // PPI is the mean of horizontal and vertical density. For example, xdpi 400 and ydpi 420
        // give 410.
        PPI = (DisplayMetrics.xdpi + DisplayMetrics.ydpi) / 2;
    }

    /**
     * Limits the field to 12 characters from a fixed set. The set has all digits and letters
     * except lowercase i, lowercase l and uppercase I.
     */
    public static void setPacketIDEditTextFilter(EditText editText) {

        int maxLength = 12;
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        FilterArray[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String chars = "abcdefghjkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ1234567890";
                for (int i = start; i < end; i++) {
                    // One disallowed character rejects the whole inserted chunk, so a paste
                    // containing it adds nothing.
                    if (!chars.contains(source.charAt(i)+"")) {
                        return "";
                    }
                }
                // Returning source accepts the input unchanged. The length filter at index 0 still
                // applies to it.
                return source;
            }
        };
        editText.setFilters(FilterArray);
    }

    /**
     * The result is truncated toward zero, so log(100, 10) gives 2 and log(99, 10) gives 1.
     */
    public static int log(int x, int base){
        return (int) (Math.log(x) / Math.log(base));
    }

    public static String getDTStr(long timeMillis, boolean withMillis){

        String pattern = "yyyy-MM-dd HH:mm:ss";
        // With millis, output looks like "2020-01-31 13:05:09.250".
        pattern += withMillis ? ".SSS" : "";

        return com.kc.heartlogic.Utils.UtcInstantToDateString(timeMillis, pattern);
    }

    /**
     * Formats the elapsed time as HH:mm:ss. Hours do not wrap at 24: 3723000 gives "01:02:03" and
     * 90000000 gives "25:00:00". On any exception it returns "" after reporting.
     */
    public static String getDuration(long millis){
        String outStr = "";
        try {
            outStr = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
        }
        catch (Exception e){ e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);


        }

        return outStr;
    }


    public static String makeTextCompatibleWithAppType(Context context, int test_resource_id){

        String text = context.getString(test_resource_id);

        // replaceAll treats the pattern and replacement as regex, so every "appname" is replaced.
        // A '$' or '\' in the app name would be read as a group reference or escape.
        text = text.replaceAll("appname", context.getString(R.string.appName));

        return text;
    }

    /**
     * With activation codes off, the app always counts as activated. Otherwise it counts only
     * within 90 days of a stored activation time above 0.
     */
    public static boolean appIsActivated(Context context) {
        if (!LibConfig.WithActivationCode)
            return true;

        long time = Storage.getAppActivationTime(context);
        if (time > 0){

            long currentTime = System.currentTimeMillis();

            long delta = currentTime - time;

            if (delta < DateUtils.DAY_IN_MILLIS * 90){
                return true;
            }
        }
        return false;
    }


    public static void openUrlInBrowser(Context context, String address) {
        String url =  address;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "https://" + url;

        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        webIntent.setData(uri);
        // Nothing checks for a handling app here. Android throws ActivityNotFoundException when
        // none exists.
        context.startActivity(webIntent);
    }

    /**
     * Wipes the local databases, stored device identity and shared preferences so the next user
     * starts empty.
     */
    public static void ClearAndPrepareAppForNewUser(Context appContext, Activity activity){
        MainDatabase.deleteAll(appContext);
        HRDatabase.deleteAll(appContext);
        PacketDeviceInfoDatabase.deleteAll(appContext);

        Storage.setMacAddress(appContext, "");
        Storage.setConnectionTimesCount(activity.getApplicationContext(), 0);

        G.setFirmwareValue("");
        G.setHardwareValue(null);
        G.setFirmwareConfig(null);
        G.setDeviceInternalMacAddressValue("");
        // Any activity passed here that is a BLEListener must also be a MainActivity, or the cast
        // throws.
        if (activity instanceof BLEListener){
            ((MainActivity) activity).stopBLE();
        }

        G.clearSharedPref();

    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {

        boolean isIgnoring = true;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Below API 23 there is no battery optimization to ignore, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { /* 23 */
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());

        }
        return isIgnoring;
    }

    public static String getFullBuildVersion(){
        return "2.6.44R (148)";

    }

    public static void openWebPage(Activity activity, String url) {
        Uri webpage = Uri.parse(url);


        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The page opens only if some app can handle the URI; otherwise nothing happens.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

}
