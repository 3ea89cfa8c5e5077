/*
 * Static helpers for converting raw ADC ECG packets to millivolts, optionally median-filtered
 * first through Preprocess, and for finding out-of-range values in converted packets. Further
 * helpers convert millimetres to pixels, round values, build and shift millisecond timestamps, and
 * check a heart-rate range. A packet passes from the array overload of convertADC2MV, which
 * derives volts per count from the battery reading, to the scalar overload, which picks the
 * board-specific formula. The value 40 passes through both conversions unchanged. The timestamp
 * helpers all shift by the daylight-saving amount in effect at the moment of the call.
 */
package com.kc.heartlogic;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import com.kc.heartlogic.ObsoloteADCCompat.Preprocess;
import com.kc.heartlogic.device.PCB83ed;
import com.kc.heartlogic.device.PCB91;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class Utils {

    /**
     * Returns one Float per input sample. A new Preprocess is made on each call, so filtering
     * restarts from an empty window for every packet, and filtered samples lag the raw ones by 75
     * positions.
     */
    public static Float[] convertADC2MV(int[] ecgData, float pcbGain, int batteryVoltage, boolean needPreprocess, LibConfig.PCB_VERSION_TYPES version) {
        Preprocess preProcObj;
        int[] ecgDataPreproc = new int[ecgData.length];

        if (needPreprocess) {
            preProcObj = new Preprocess();
            ecgDataPreproc = preProcObj.median(ecgData, ecgData.length);
        }

        // A battery reading below the coin-cell minimum is replaced by the maximum, so a zero
        // reading still gives a non-zero scale.
        if (batteryVoltage < Battery.CoinCellMinVoltage) {
            batteryVoltage = Battery.CoinCellMaxVoltage;
        }
        // Volts per ADC count: the battery voltage spread over the full sample range.
        float uVolts = ((float)batteryVoltage / LibConfig.FULL_BITS_ECG_SAMPLE);

        List<Float> ecgDataMv = new ArrayList<>();
        for (int ii = 0; ii < ecgData.length; ii++) {
            int sample = ecgData[ii];
            // the marker value 40 is passed through unconverted
            if (sample == 40) {
                ecgDataMv.add((float)sample);
            } else {
                if (needPreprocess) sample = ecgDataPreproc[ii];
                ecgDataMv.add(convertADC2MV(sample, uVolts, pcbGain, 1f, version)*1);
            }
        }
        Float[] arr = new Float[0];
        return ecgDataMv.toArray(arr);
    }

    /**
     * A null version is treated as PCB_8. For boards other than PCB_9 and PCB_8_ed, the count is
     * offset by ADC_ZERO, scaled by uVolts and divided by pcbGain; for example, 100 counts above
     * zero with uVolts 0.5 and gain 2 gives 25. Every board's result is then multiplied by
     * secondaryMultiplierGain.
     */
    public static float convertADC2MV(int ecgData, float uVolts, float pcbGain, float secondaryMultiplierGain, LibConfig.PCB_VERSION_TYPES version) {
        float ret;
        if (ecgData == 40) return (float)ecgData;
        if (version == null) version = LibConfig.PCB_VERSION_TYPES.PCB_8;
        if (version == LibConfig.PCB_VERSION_TYPES.PCB_9) {
            ret = PCB91.convertADC2MV(ecgData);
        } else if (version == LibConfig.PCB_VERSION_TYPES.PCB_8_ed) {
            ret = PCB83ed.convertADC2MV(ecgData);
        } else {
            ret = ((ecgData - LibConfig.ADC_ZERO()) * uVolts / pcbGain);
        }
        return ret * secondaryMultiplierGain;
    }

    // find the last sample outside 2..9 that is not the marker value 40
    public static int findLastSampleIndexOutOfRange(Float[] dataPacketMv, LibConfig.PCB_VERSION_TYPES version) {
        // Only PCB_9 and PCB_8_ed are scanned, from the end. Other versions, and packets with no
        // such value, return -1. A null version throws NullPointerException at this switch.
        switch (version) {
            case PCB_9:
            case PCB_8_ed:
                for (int ii = dataPacketMv.length-1; ii >= 0; ii--) {
                    // Each Float is unboxed for the comparison, so a null element throws.
                    if (dataPacketMv[ii] != 40.0F
                            && (dataPacketMv[ii] < 2 || dataPacketMv[ii] > 9)) {
                        return ii;
                    }
                }
                break;
        }
        return -1;
    }

    /**
     * Uses the context's display metrics to turn millimetres into pixels.
     */
    public static float mm2px(Context mContext, float mm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, mContext.getResources().getDisplayMetrics());
    }

    static String DT_DEFAULT_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Scales, rounds to a whole number and scales back: 3.14159 at precision 2 becomes 314.159,
     * rounds to 314, and returns 3.14.
     */
    public static float roundToPrecision(double in, int precision) {
        double scale = (int)Math.pow(10, precision);
        return (float)(Math.round(in * scale) / scale);
    }

    /**
     * While this is false, setUtcInstant never queries NTP.
     */
    static boolean USE_NETPOOL = false;

    /**
     * Returns epoch milliseconds. When the NTP query is enabled and succeeds, this is the server's
     * transmit time. Otherwise it is the system clock, which on API 26+ is moved forward by the
     * zone's current daylight-saving amount.
     */
    public static long setUtcInstant() {
        long epoch = System.currentTimeMillis();
        boolean successNtp = false;

        if (USE_NETPOOL) {
            NTPUDPClient timeClient = new NTPUDPClient();
            try {
                timeClient.open();

                // Set timeout values in MILLISECONDS
                timeClient.setDefaultTimeout(1000);
                timeClient.setSoTimeout(1000);

                InetAddress inetAddress = InetAddress.getByName("pool.ntp.org");

                TimeInfo timeInfo = timeClient.getTime(inetAddress);
                // On a null reply the event is logged and the system time kept.
                if (timeInfo == null) {
                    LibExHandler.addExData("Utils_PacketTime", null, "NTP operation timed out occured and handled.");
                } else {
                    long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
                    epoch = returnTime;
                    successNtp = true;
                }
            } catch (SocketTimeoutException e) {
                // Timed out, return current time in milliseconds
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The socket is closed whether or not the query succeeded.
                timeClient.close();
            }
        }

        //Instant is available in API 26 and higher
        try {
            // If daylight saving is in effect now, its offset (for example 3600 s) is added. Below
            // API 26, the currentTimeMillis value is returned as is.
            if (successNtp == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant clock = Clock.systemDefaultZone().instant();
                long zoneDaylightSavingSeconds;
                if (Clock.systemDefaultZone().getZone().getRules().isDaylightSavings(clock)) {
                    zoneDaylightSavingSeconds = Clock.systemDefaultZone().getZone().getRules().getDaylightSavings(clock).getSeconds();
                } else {
                    zoneDaylightSavingSeconds = 0;
                }
                Instant insUTC = clock.plusSeconds(zoneDaylightSavingSeconds);

                epoch = insUTC.toEpochMilli();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return epoch;
    }

    /**
     * Formats with English month and day names.
     */
    public static String UtcInstantToDateString(long utcInstant, String customDatetimeFormat) {
        return UtcInstantToDateString(utcInstant, customDatetimeFormat, Locale.ENGLISH);
    }

    /**
     * Shifts back by the current daylight-saving amount through UtcToLoc, then formats in the
     * device's default time zone. A null or empty format falls back to DT_DEFAULT_FORMAT.
     */
    public static String UtcInstantToDateString(long utcInstant, String customDatetimeFormat, Locale datetimeFormatLocale) {
        long localTimeMillis = UtcToLoc(utcInstant);

        String localDateTimeFormat;
        if (customDatetimeFormat == null || customDatetimeFormat.length() == 0) localDateTimeFormat = DT_DEFAULT_FORMAT;
        else localDateTimeFormat = customDatetimeFormat;

        SimpleDateFormat locSdf = new SimpleDateFormat(localDateTimeFormat, datetimeFormatLocale);
        String dStr = locSdf.format(localTimeMillis);
        return dStr;
    }

    /**
     * Subtracts the daylight-saving offset in effect now, not at utcInstant; with one hour of DST,
     * 7,200,000 ms becomes 3,600,000. Below API 26 or on an exception, the input is returned
     * unchanged.
     */
    public static long UtcToLoc(long utcInstant) {
        long locInstantInMillis = utcInstant;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant clock = Clock.systemDefaultZone().instant();
                long zoneDaylightSavingSeconds;
                if (ZoneId.systemDefault().getRules().isDaylightSavings(clock)) {
                    zoneDaylightSavingSeconds = ZoneId.systemDefault().getRules().getDaylightSavings(clock).getSeconds();
                } else {
                    zoneDaylightSavingSeconds = 0;
                }
                locInstantInMillis = (utcInstant - (zoneDaylightSavingSeconds * 1000));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return locInstantInMillis;
    }

    /**
     * Adds the current daylight-saving offset, so LocToUtc(UtcToLoc(t)) gives back t as long as
     * the DST state does not change between the calls.
     */
    public static long LocToUtc(long locInstant) {
        long utcInstantInMillis = locInstant;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant clock = Clock.systemDefaultZone().instant();
                long zoneDaylightSavingSeconds;
                if (ZoneId.systemDefault().getRules().isDaylightSavings(clock)) {
                    zoneDaylightSavingSeconds = ZoneId.systemDefault().getRules().getDaylightSavings(clock).getSeconds();
                } else {
                    zoneDaylightSavingSeconds = 0;
                }
                utcInstantInMillis = (locInstant + (zoneDaylightSavingSeconds * 1000));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return utcInstantInMillis;
    }

    // finding abnormal heart rate
    public static boolean hrIsInNormalRange (int hr) {
        // Both bounds are exclusive: 46 to 144 count as normal, while 45 and 145 do not.
        return hr > 45 && hr < 145;
    }
}
