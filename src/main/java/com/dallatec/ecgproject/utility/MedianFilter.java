/*
 * Removes baseline drift by shifting each sample so that the median of the 150 samples ending at
 * it lands on 127. Results are clamped to the range 0..255.
 */
package com.dallatec.ecgproject.utility;

import java.util.Arrays;

public class MedianFilter {
    public static int[] execute(int[] rawData, int[] baseLineLocal) {
        // Inputs of 150 or fewer samples are returned as the same array, unfiltered.
        if (rawData.length <= 150) return rawData;

        int[] dataOut = new int[rawData.length];

        // The first 149 samples have no full window and are copied unchanged. baseLineLocal must
        // be at least as long as rawData, and its first 149 entries are not written.
        System.arraycopy(rawData, 0, dataOut, 0, 149);

        for (int i = 149; i < rawData.length; i++) {
            int[] dataTempLocal = new int[150];
            System.arraycopy(rawData, i - 149, dataTempLocal, 0, 150);

            Arrays.sort(dataTempLocal);
            // The window has an even size, so its median is the mean of the two middle values.
            baseLineLocal[i] = (dataTempLocal[74] + dataTempLocal[75]) / 2;

            if (baseLineLocal[i] == 127) {
                dataOut[i] = rawData[i];
            } else {
                int U, V;

                // Example: a median of 130 gives V 3, so a raw 140 becomes 137 and a raw value of
                // 3 or less becomes 0.
                V = baseLineLocal[i] - 127;
                if (baseLineLocal[i] > 127) {
                    U = rawData[i];
                    if (U > V)
                        dataOut[i] = U - V;
                    else
                        dataOut[i] = 0;
                } else {
                    U = rawData[i];
                    if (U + (V * -1) < 255)
                        dataOut[i] = U + (V * -1);
                    else
                        dataOut[i] = 255;
                }
            }
        }
        return dataOut;
    }
}
