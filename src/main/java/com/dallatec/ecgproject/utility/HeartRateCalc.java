/*
 * Estimates a heart rate from one block of ECG samples. The samples are either de-interleaved with
 * a four-value key or used as they are, then the end of the block is passed to Preprocess.HR. An
 * error in that last step yields 0.
 */
package com.dallatec.ecgproject.utility;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class HeartRateCalc {

    public static int decodeReceivedData(int[] iDecompressData, int xCount, boolean withInterleave, String xor4Key) {
        // Only the first four characters are used, as their char codes; a shorter key throws
        // before any decoding starts.
        char[] charArray = xor4Key.toCharArray();
        int[] xor4DigitArray = new int[] {charArray[0], charArray[1], charArray[2], charArray[3]};
        return decodeReceivedData(iDecompressData, xCount, withInterleave, xor4DigitArray);
    }

    private static int decodeReceivedData(int[] iDecompressData, int xCount, boolean withInterleave, int[] xor4Key) {
        int[] xyDataDecodedXORed = new int[xCount];


        if (withInterleave) {
            List<Integer> list = Baseline.NUS_Decode_for_HR(iDecompressData, xCount, xor4Key);
            for (int i = 0; i < list.size(); i++) {
                xyDataDecodedXORed[i] = list.get(i);
            }
        } else {
            for (int i = 0; i < xCount; i++) {
                xyDataDecodedXORed[i] = iDecompressData[i];
            }
        }


        char iHR = 0;
        try {

            // Uses the whole block normally and 80% of it on a pocket device, taken from the end:
            // xCount 100 gives 80 samples, at indices 20 to 99.
            int xySafePartLen = Math.round((LibConfig.DeviceIsPocket() ? 0.8f : 1) * xCount);

            int[] xySafePart = ArrayUtils.subarray(xyDataDecodedXORed, xCount - xySafePartLen, xCount);
            iHR = new Preprocess().HR(xySafePart, xySafePartLen);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return (int)iHR;
    }
}
