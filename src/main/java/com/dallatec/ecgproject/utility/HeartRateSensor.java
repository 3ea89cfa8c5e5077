/*
 * Holds the size arithmetic for ECG packets received over BLE, plus routines that find runs of the
 * value 40, which makeFakeECGData fills a generated packet with. The sizes come from
 * Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET and Config.WITH_INTERLEAVE, and the run checks use
 * BLE_PACKET_SIZE_ON_SOFTWARE to cap the run length they require.
 */
package com.dallatec.ecgproject.utility;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class HeartRateSensor {
    public static int BLE_PACKET_SIZE_ON_SOFTWARE() {
        return Config.WITH_INTERLEAVE ? 14 : BLE_PACKET_DECOMPRESSED_ECG_LEN;
    };

    /**
     * At 12 bits per sample this is 144 / 12 = 12 samples, and BLE_PACKET_DECOMPRESSED_ECG_LEN is
     * then 14.
     */
    public static final int BLE_PACKET_ECG_SAMPLE_COUNT = (int) Math.ceil(144 / Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET); //compressed_ecg's sample count


    public static final int BLE_PACKET_DECOMPRESSED_ECG_LEN = BLE_PACKET_ECG_SAMPLE_COUNT + 2;


    /**
     * A received length of 1 gives 12; any other length gives the value of
     * ECG_SAMPLE_RESOLUTION.BIT_12.
     */
    public static int TagCyclePacketCount(int ReceivedData_Length) {
        return ReceivedData_Length == 1 ? 12 : ECG_SAMPLE_RESOLUTION.BIT_12.Val();
    }
    public static int dataCounter = 0;



    private static int oldValue = 0;
    private static int oldInterval = 1;
    private static ArrayList<Integer> extractedDataList = new ArrayList<>();

    /**
     * Returns an array of iRecDataLen samples, each equal to 40, the value the check methods below
     * look for.
     */
    public static int[] makeFakeECGData(int[] xorIntArray, int iRecDataLen) {
        int[] _fakePacket = new int[iRecDataLen];

        String _makeFakePacketLog = "_makeFakePacket: ";

        for (int k = 0; k < iRecDataLen; k++) {
            _makeFakePacketLog += "40,";
            _fakePacket[k] = 40;
        }
        ArrayList<Integer> decodedFake = getArrayList(ArrayUtils.addAll(new int[]{128, 1}, _fakePacket), 2, iRecDataLen, xorIntArray);
        String decodedFakeStr = "decodedFake:";
        for (int k = 0; k < decodedFake.size(); k++) {
            decodedFakeStr += decodedFake.get(k) +",";
        }

        return _fakePacket;
    }

    /**
     * Copies up to iRecDataLen values starting at startIndexInArray and stops at the array's end:
     * a 10-value array with start 2 and length 12 gives the 8 values at indices 2 to 9. A start
     * past the end gives an empty list.
     */
    public static ArrayList<Integer> getArrayList(int[] iDecompressData, int startIndexInArray, int iRecDataLen, int[] xorIntArray) {
        ArrayList<Integer> listOfList = new ArrayList<>();

        int first_IndexOfECG = startIndexInArray;

        int len = Math.min(startIndexInArray + iRecDataLen, iDecompressData.length);
        for (int i = first_IndexOfECG; i < len; i++) {
            listOfList.add(iDecompressData[i]);
        }
        return listOfList;
    }

    /**
     * Tells whether the sample at index is 40 and lies in an unbroken run of 40s at least
     * min(threshold, packet size - 2) long. Each pass grows the run one step left and one step
     * right, and each side stops at its first non-40 or at the array's edge. For [5, 40, 40, 40,
     * 7] at index 2 with threshold 3, the count goes 1, 2, 3 and the result is true.
     */
    public static boolean checkSampleIsInFakePacket(int[] samples, int index, int threshold) {
        int sample = samples[index];
        if (sample != 40)
            return false;
        if (threshold <= 1)
            return true;
        int before = index - 1;
        int after = index + 1;
        int maxCount = BLE_PACKET_SIZE_ON_SOFTWARE() - 2;
        boolean searchBefore = true;
        boolean searchAfter = true;
        int fakeCounter = 1;
        // count the fake samples that run on both sides of the index
        while ((searchBefore && before >= 0 || searchAfter && after < samples.length) && fakeCounter < Math.min(threshold, maxCount)) {
            if (searchBefore && before >= 0) {
                if (samples[before] == 40) {
                    fakeCounter++;
                    before--;
                } else {
                    searchBefore = false;
                }
            }
            if (searchAfter && after < samples.length) {
                if (samples[after] == 40) {
                    fakeCounter++;
                    after++;
                } else {
                    searchAfter = false;
                }
            }
        }
        return fakeCounter >= Math.min(threshold, maxCount);
    }

    /**
     * Same run check as the int version, for float samples compared exactly with 40.0f.
     */
    public static boolean checkSampleIsInFakePacket(float[] samples, int index, int threshold) {
        float sample = samples[index];
        if (sample != 40.0f)
            return false;
        if (threshold <= 1)
            return true;
        int before = index - 1;
        int after = index + 1;
        int maxCount = BLE_PACKET_SIZE_ON_SOFTWARE() - 2;
        boolean searchBefore = true;
        boolean searchAfter = true;
        int fakeCounter = 1;
        // count the fake samples that run on both sides of the index
        while ((searchBefore && before >= 0 || searchAfter && after < samples.length) && fakeCounter < Math.min(threshold, maxCount)) {
            if (searchBefore && before >= 0) {
                if (samples[before] == 40.0f) {
                    fakeCounter++;
                    before--;
                } else {
                    searchBefore = false;
                }
            }
            if (searchAfter && after < samples.length) {
                if (samples[after] == 40.0f) {
                    fakeCounter++;
                    after++;
                } else {
                    searchAfter = false;
                }
            }
        }
        return fakeCounter >= Math.min(threshold, maxCount);
    }

    /**
     * Returns the length of the run of 40s through index on the chosen sides, capped at threshold,
     * or 0 if the sample is not 40; there is no packet-size cap here. If both sides are off, the
     * result is 1. For [40, 40, 40, 40] at index 1, threshold 10 and both sides on, the result is
     * 4.
     */
    public static int fakeSampleContinuesCount(int[] samples, int index, int threshold, boolean searchBefore, boolean searchAfter) {
        int sample = samples[index];
        if (sample != 40)
            return 0;
        int fakeCounter = 1;
        if (threshold <= 1)
            return 1;
        int before = index - 1;
        int after = index + 1;
        // count the fake samples that run on the requested sides of the index
        while ((searchBefore && before >= 0 || searchAfter && after < samples.length) && fakeCounter < threshold) {
            if (searchBefore && before >= 0) {
                if (samples[before] == 40) {
                    fakeCounter++;
                    before--;
                } else {
                    searchBefore = false;
                }
            }
            // Checking the count again here stops the right side from taking the total one past
            // threshold after the left side has reached it.
            if (searchAfter && after < samples.length && fakeCounter < threshold) {
                if (samples[after] == 40) {
                    fakeCounter++;
                    after++;
                } else {
                    searchAfter = false;
                }
            }
        }
        return fakeCounter;
    }

    /**
     * Counts the samples in a packet after its first two bytes: 20 bytes at 12 bits each gives (18
     * * 8) / 12 = 12, and the integer division drops any remainder.
     */
    public static int getReadableDataByteLengthFromBLEPacket(int dataLengthFromBLEPacket) {
        return ((dataLengthFromBLEPacket - 2) * 8) / Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET;
    }

}
