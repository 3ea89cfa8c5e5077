/*
 * Converts raw ECG ADC counts to millivolts by scaling with 11 / LibConfig.FULL_BITS_ECG_SAMPLE.
 * It recognises its board by a case-insensitive match of the hardware version string "8.3.ED".
 */
package com.kc.heartlogic.device;

import com.kc.heartlogic.LibConfig;

public class PCB83ed {
    private static final float PCB_ADC2MV_COEF = 11f / (float)LibConfig.FULL_BITS_ECG_SAMPLE;
    private static final float PCB_MV2ADC_COEF = (float)LibConfig.FULL_BITS_ECG_SAMPLE / 11f;

    public static boolean isValidHWVersion(String hwVersion) {
        return hwVersion != null && (hwVersion.toLowerCase().equals("8.3.ED".toLowerCase()));
    }

    public static float convertADC2MV(int adcVal) {
        return adcVal * PCB_ADC2MV_COEF;
    }
}
