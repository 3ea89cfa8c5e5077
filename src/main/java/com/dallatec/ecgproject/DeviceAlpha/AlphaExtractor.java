package com.dallatec.ecgproject.DeviceAlpha;

import android.util.Log;

import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AlphaExtractor {

    private static final String TAG = "AlphaExtractor";
    private static final String TAGIO = AlphaExtractor.class.getSimpleName() + "IO";

    /**
     * Decodes samples packed at nibble granularity after the 2-byte header. Each sample is aligned
     * to the top of a 24-bit window, and its top 3 bits select the case. Case A is 8 bits: flag 0,
     * sign, 6-bit delta. Case B is 12 bits: flags 10, sign, 9-bit delta. Case C is 20 bits: flags
     * 11, 18-bit absolute value. Returns null for null input.
     */
    private static int[] parser_18bit_2p5byte(byte[] value) {
        if (value == null) return null;
        int valueLen = value.length;

        List<Integer> parsedSignals = new ArrayList<>();  // List to store parsed signal values
        int currentSampleIndexInAdaptivePacket = 2;  // Index for sampling within an adaptive packet
        boolean toggle = false;  // True when the current sample starts at the low nibble of a byte
        // Deltas are relative to the previous sample in this packet only. A delta before any case
        // C sample is relative to 0.
        int prev = 0;  // Previous sample value, base for delta-coded samples

        // Process bytes from the adaptive packet
        while (true) {
            int tmp;  // Raw bits of the current sample, aligned to 24 bits
            int header;  // Top 3 bits of the aligned value, select the coding case
            if (!toggle) {
                // Sample starts at a byte boundary
                if (valueLen <= currentSampleIndexInAdaptivePacket + 2) {
                    // Only 2 bytes remain, interpret them as a 16-bit value
                    if (valueLen > currentSampleIndexInAdaptivePacket + 1) {
                        // Without a third byte only 16 bits are present, too few for case C, so
                        // that header ends the packet.
                        tmp = UtilityFunctions.bytesToInt(value, currentSampleIndexInAdaptivePacket, 2, ByteOrder.BIG_ENDIAN) << 8;
                        header = tmp >> 21;
                        if (header >> 1 == 3) break;  // Exit loop if a specific condition is met
                    } else if (valueLen > currentSampleIndexInAdaptivePacket) {
                        // Only 1 byte remains
                        tmp = UtilityFunctions.bytesToInt(value, currentSampleIndexInAdaptivePacket, 1, ByteOrder.BIG_ENDIAN) << 16;
                        header = tmp >> 21;
                        // A single byte can only hold a case A sample.
                        if (header >> 2 != 0) break;  // Exit loop if a specific condition is met
                    } else break;  // Exit loop if no bytes remain
                } else {
                    // At least 3 bytes are available
                    tmp = UtilityFunctions.bytesToInt(value, currentSampleIndexInAdaptivePacket, 3, ByteOrder.BIG_ENDIAN);
                    header = tmp >> 21;
                }
            } else {
                // Sample starts at the low nibble, so the high nibble is masked off
                if (valueLen <= currentSampleIndexInAdaptivePacket + 2) {
                    // Fewer than 3 bytes remain, process the last 2 bytes
                    if (valueLen > currentSampleIndexInAdaptivePacket + 1) {
                        byte[] amask = {(byte) 0x0F, (byte) 0xFF};
                        // At the low nibble, 2 bytes give 12 bits, enough for case A or B but not
                        // C.
                        tmp = (UtilityFunctions.bytesToInt(amask, 0, 2, ByteOrder.BIG_ENDIAN) & UtilityFunctions.bytesToInt(value, currentSampleIndexInAdaptivePacket, 2, ByteOrder.BIG_ENDIAN)) << 12;
                        header = tmp >> 21;
                        if (header >> 1 == 3) break;  // Exit loop if a specific condition is met
                    } else break;  // Exit loop if fewer than 2 bytes remain
                } else {
                    // Process 3 bytes
                    byte[] amask = {(byte) 0x0F, (byte) 0xFF, (byte) 0xFF};
                    // Masking the high nibble and shifting left 4 moves the 20 bits to the top of
                    // the window.
                    tmp = (UtilityFunctions.bytesToInt(amask, 0, 3, ByteOrder.BIG_ENDIAN) & UtilityFunctions.bytesToInt(value, currentSampleIndexInAdaptivePacket, 3, ByteOrder.BIG_ENDIAN)) << 4;
                    header = tmp >> 21;
                }
            }

            if (header >> 2 == 0) {
                // Case A packet, Delta compression.
                int curSampleVal = tmp % (1 << 22);  // Keep only 22 bits

                // Check the negative flag
                if (((header >> 1) % 2) != 0) {
                    // Example: byte 0x45 gives header 0b010, negative, magnitude 0x05, so prev -
                    // 5.
                    parsedSignals.add(prev - (curSampleVal >> 16));
                    String.format("%s neg, sample=%03x","case A:", parsedSignals.get(parsedSignals.size() - 1));
                } else {
                    parsedSignals.add(prev + (curSampleVal >> 16));
                    String.format("%s pos, sample=%03x","case A:", parsedSignals.get(parsedSignals.size() - 1));
                }
                currentSampleIndexInAdaptivePacket++;  // Move to next sample
            } else {
                int sampleCase = header >> 1;
                if (sampleCase == 2) {
                    // Case B packet, Delta compression.
                    int curSampleVal = tmp % (1 << 21);  // Keep only 21 bits

                    // Check the negative flag
                    if ((header % 2) != 0) {
                        // Example: 0x81 0x20 gives header 0b100, positive, magnitude 0x012 = 18,
                        // so prev + 18.
                        parsedSignals.add(prev - (curSampleVal >> 12));
                        String.format("%s neg, sample=%03x","case B:", parsedSignals.get(parsedSignals.size() - 1));
                    } else {
                        parsedSignals.add(prev + (curSampleVal >> 12));
                        String.format("%s pos, sample=%03x","case B:", parsedSignals.get(parsedSignals.size() - 1));
                    }

                    // Adjust pointer based on toggle state
                    if (!toggle) {
                        // 12 bits end in the middle of the next byte, so the following sample
                        // starts at its low nibble.
                        currentSampleIndexInAdaptivePacket++;
                        toggle = true;
                    } else {
                        currentSampleIndexInAdaptivePacket += 2;
                        toggle = false;
                    }
                } else if (sampleCase != 3) {
                    // Undefined case (technically impossible to reach), log error and send crash report
                    Log.e(TAG, "case is not defined!!!!!");
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("case is not defined!!!!!"));
                } else {
                    // Case C packet: absolute sample value
                    parsedSignals.add((tmp % (1 << 22)) >> 4);
                    String.format("%s sample=%03x","case C:", parsedSignals.get(parsedSignals.size() - 1));

                    // Adjust pointer based on toggle state
                    if (!toggle) {
                        currentSampleIndexInAdaptivePacket += 2;
                        toggle = true;
                    } else {
                        currentSampleIndexInAdaptivePacket += 3;
                        toggle = false;
                    }
                }
            }

            // Update previous signal value with the last parsed signal
            prev = parsedSignals.get(parsedSignals.size() - 1);
        }

        // Return the parsed signals as a primitive array
        return ArrayUtils.toPrimitiveArray(parsedSignals);
    }

    public static int[] ParseByes(byte[] value) {
        return parser_18bit_2p5byte(value);
    }
}
