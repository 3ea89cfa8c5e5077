/*
 * Holds single-byte command codes and raw values for four gain levels. The raw values depend on
 * the sample bit count configured for BLE packets.
 */
package com.dallatec.ecgproject.services;

import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.ECG_SAMPLE_RESOLUTION;
import com.kc.heartlogic.LibConfig;

public class Constants {

    // Messages
    public static final Byte GAIN_MIN = (byte)0x01;
    /**
     * The gain levels are single-bit values from 0x01 to 0x08, each one twice the level before it.
     */
    public static final Byte GAIN_1 = (byte)0x02;
    public static final Byte GAIN_2 = (byte)0x04;
    public static final Byte GAIN_MAX = (byte)0x08;


    /**
     * The AGC codes reuse the byte values of GAIN_MIN (0x01) and GAIN_1 (0x02).
     */
    public static final Byte AGC_OFF = GAIN_MIN;
    public static final Byte AGC_ON = GAIN_1;

    /**
     * The on/off command codes run upward from 0x10, one value per command.
     */
    public static final Byte NUS_OFF = (byte)0x10;
    public static final Byte NUS_ON = (byte)0x11;
    public static final Byte SLEEP_MODE_ON = (byte)0x12;
    public static final Byte WR_STORAGE_ON = (byte)0x13;
    public static final Byte WR_STORAGE_OFF = (byte)0x14;
    public static final Byte RD_STORAGE_ON = (byte)0x15;
    public static final Byte RD_STORAGE_OFF = (byte)0x16;
    public static final Byte CLEAR_MEM_ON = (byte)0x17;
    public static final Byte CLEAR_MEM_OFF = (byte)0x18;
    public static final Byte BASELINE_ON = (byte)0x19;
    public static final Byte BASELINE_OFF = (byte)0x20;


    /**
     * If the configured BLE sample width equals the 12-bit resolution value, all four raw values
     * are the library's 12-bit constant. Otherwise they rise with each gain step: 560, 860, 1000,
     * 1200.
     */
    public static final int GAIN_RAW_VALUE_0 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
                                               LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 560;

    public static final int GAIN_RAW_VALUE_1 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
                                               LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 860;

    public static final int GAIN_RAW_VALUE_2 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
                                               LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 1000;

    public static final int GAIN_RAW_VALUE_3 = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET == ECG_SAMPLE_RESOLUTION.BIT_12.Val() ?
                                               LibConfig.GAIN_RAW_VALUE_FOR_12BIT : 1200;

}
