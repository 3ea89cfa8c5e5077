/*
 * Two connectivity checks. isNetworkConnected scans the system's network list for a connected WIFI
 * entry and, failing that, a connected MOBILE entry. isReachableByPing runs the system ping
 * command with one packet and treats exit code 0 as reachable. It returns false on any exception.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NetUtil {

    private static String TAG = "NetUtil";

    public static boolean isNetworkConnected(Context context) {
        boolean isCheck = false;
        NetworkInfo netInfo[] = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        for (NetworkInfo n : netInfo)
            if (n.getTypeName().equalsIgnoreCase("WIFI"))
                if (n.isConnected()) {
                    isCheck = true;
                    break;
                }

        // The mobile scan runs only when no Wi-Fi entry is connected; a connected entry of either
        // type gives true.
        if (!isCheck) {
            for (NetworkInfo n : netInfo)
                if (n.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (n.isConnected()) {
                        isCheck = true;
                        break;
                    }
        }

        return isCheck;
    }

    public static boolean isReachableByPing(String host, int timeoutMillis) {
        try {
            String command;
            Process mIpAddrProcess;
            long startTime = System.currentTimeMillis();

            command = "ping -c 1 " + host;
            mIpAddrProcess = Runtime.getRuntime().exec(command);
            // A timeout of 0 or less blocks until ping exits.
            if (timeoutMillis <= 0)//wait endless
                mIpAddrProcess.waitFor();
            else {
                // Object.wait requires holding the Process object's monitor, hence the
                // synchronized block. It returns after timeoutMillis unless notified earlier.
                synchronized (mIpAddrProcess) {
                    mIpAddrProcess.wait(timeoutMillis);
                }
            }

            long waitTime = System.currentTimeMillis() - startTime;

            String waitFor = String.format("waitFor time %2.2f ", waitTime/1000f);
            // exitValue throws IllegalThreadStateException if ping is still running; the catch
            // below turns that into false.
            String waitVal = ",  exitValue: " + mIpAddrProcess.exitValue();

            // Only the bytes of ping's error output available at this moment are read and logged.
            int j = mIpAddrProcess.getErrorStream().available();
            if (j>0)
            {
                byte[] buf = new byte[j];
                mIpAddrProcess.getErrorStream().read(buf);
                String tmpstr = "Command error:\t\"" + new String(buf) + "\"";
                Log.e(TAG, tmpstr);
            }

            if (mIpAddrProcess.exitValue()==0)
                return true;
            else {
                return false;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            return false;
        }
    }
}
