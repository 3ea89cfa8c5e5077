package com.kc.heartlogic;

import android.content.Context;

import com.kc.heartlogic.device.PCB83ed;
import com.kc.heartlogic.device.PCB91;
import com.kc.heartlogic.dsp.Smoother;

public class LibConfig {
    public enum CHANNEL_TYPES{
        SINGLE, DUAL, Six_CHANNEL
    }

    public enum PCB_VERSION_TYPES{
        PCB_6, PCB_8, PCB_8_ed, PCB_9, PCB_ALPHA
    }
    private static boolean POCKET_MODE = true;

    public static boolean DeviceIsPocket(){return POCKET_MODE;}
    public static String getAppName(Context context){
        // Picks the pocket or patch name according to POCKET_MODE.
        return context.getResources().getString(POCKET_MODE?  R.string.appNamePocket :R.string.appNamePatch);
    }

    private static boolean BUILD_FOR_LAB = false;
    public static boolean getBuildForLab() {return BUILD_FOR_LAB;}

    private static int SAMPLE_BIT_COUNT_IN_BLE_PACKET = 12;
    public static int getSampleBitCount(){return SAMPLE_BIT_COUNT_IN_BLE_PACKET;}


    /**
     * These constants are computed once at class load from the 12-bit count: 4096 levels,
     * ceil(12/8) = 2 bytes per stored sample, and a maximum value of 4095.
     */
    public static int FULL_BITS_ECG_SAMPLE = (int) Math.pow(2, SAMPLE_BIT_COUNT_IN_BLE_PACKET);
    public static int SAMPLE_BYTE_COUNT_IN_DB_PACKET = (int) Math.ceil((float) SAMPLE_BIT_COUNT_IN_BLE_PACKET / 8f);
    public static final int MAX_POSSIBLE_ECG_SAMPLE_VALUE = FULL_BITS_ECG_SAMPLE - 1;

    public static String DEFAULT_PCB_VERSION = "Hardware Revision";

    private static LibConfig.PCB_VERSION_TYPES
            pcb_version = LibConfig.PCB_VERSION_TYPES.PCB_8_ed;
    public static void setPCBVersion(LibConfig.PCB_VERSION_TYPES p){
        pcb_version = p;
    }
    public static LibConfig.PCB_VERSION_TYPES getPCBVersion(){
        return pcb_version;
    }
    public static boolean PCBisVer8(){
        return pcb_version == LibConfig.PCB_VERSION_TYPES.PCB_8;
    }
    public static boolean PCBisVer8ed(){
        return pcb_version == LibConfig.PCB_VERSION_TYPES.PCB_8_ed;
    }
    public static boolean PCBisVerAlpha(){
        return pcb_version == PCB_VERSION_TYPES.PCB_ALPHA;
    }
    public static boolean PCBisVer9(){
        return pcb_version == PCB_VERSION_TYPES.PCB_9;
    }

    /**
     * PCB_6 and PCB_ALPHA are not counted as in use.
     */
    public static boolean PCBVerIsInUsed(){
        return PCBisVer8() ||
                PCBisVer8ed() ||
                PCBisVer9();
    }

    private static LibConfig.CHANNEL_TYPES
            device_channel_count = LibConfig.CHANNEL_TYPES.SINGLE;

    /**
     * Blank, null and unrecognized strings map to PCB_8. PCB91 is tested first, so a string
     * matching both checks maps to PCB_9.
     */
    public static LibConfig.PCB_VERSION_TYPES convertPCBstrToType(String hwVersion){
        PCB_VERSION_TYPES type = PCB_VERSION_TYPES.PCB_8;

        if (hwVersion == null || hwVersion.trim().length() == 0)
            return type;

        if (PCB91.isValidHWVersion(hwVersion))
            return PCB_VERSION_TYPES.PCB_9;

        if (PCB83ed.isValidHWVersion(hwVersion))
            return PCB_VERSION_TYPES.PCB_8_ed;

        return type;
    }
    public static String PCBtoShortString(PCB_VERSION_TYPES pcbVersion){
        // Strips "pcb", "ecg" and underscores after lowercasing, so PCB_8_ed becomes "8ed" and
        // PCB_ALPHA becomes "alpha".
        return pcbVersion.name().toLowerCase().replaceAll("pcb","").replaceAll("ecg", "").replaceAll("_", "");
    }

    /**
     * For PCB_8 with 2-byte samples, zero sits at 1615. Otherwise it is mid-scale, 4096/2 = 2048.
     */
    public static int ADC_ZERO(){
        if (PCBisVer8() && SAMPLE_BYTE_COUNT_IN_DB_PACKET == 2)
            return 1615;
        return FULL_BITS_ECG_SAMPLE/2;
    }

    /**
     * Both constants are fixed at class load from the default PCB_8_ed, which makes them true and
     * 540. Later calls to setPCBVersion do not change them.
     */
    public static final boolean HAS_LEAD_OFF_DETECTION = PCBisVer8() || PCBisVer8ed() || PCBisVer9() || PCBisVerAlpha();
    public static final int GAIN_RAW_VALUE_FOR_12BIT = PCBisVer8() ? 190 : 540; //PCB_VERSION83ed= 540

    private static boolean PDF_COLORIZE_CRITICAL_POINTS = false;
    public static void setPdfColorizeCriticalPoints(boolean b){
        PDF_COLORIZE_CRITICAL_POINTS = b;
    }
    public static boolean getPdfColorizeCriticalPoints(){return PDF_COLORIZE_CRITICAL_POINTS;}

    private static boolean PDF_REDUCE_FILE_SIZE = true;
    public static void setPdfReduceFileSize(boolean b){
        PDF_REDUCE_FILE_SIZE = b;
    }
    public static boolean getPdfReduceFileSize(){return PDF_REDUCE_FILE_SIZE;}


    static String logFolderPath = "";


    public static boolean ActiveDescrambler = false;
    public static boolean WithActivationCode = true;

    public static final Smoother.SMOOTH_TYPE FIX_ACTIVE_SMOOTH_TYPE = Smoother.SMOOTH_TYPE.ADAPTIVE_MOVING_AVERAGE4;


}
