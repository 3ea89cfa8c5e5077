/*
 * Derives the ECG chart's y-axis range and zoom limits from the sample width in Config and the
 * board version from LibConfig.
 */
package com.dallatec.ecgproject.utility;

import com.kc.heartlogic.LibConfig;

public class GraphConfig {
	

	
	
	public final static int FULL_BITS_ECG_SAMPLE = (int) Math.pow(2, Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET);
	public final static int MAX_POSSIBLE_ECG_SAMPLE_VALUE = FULL_BITS_ECG_SAMPLE-1;

	// when byte is 1, max sample rounded up to a multiple of 50
	public final static int MAX_POSSIBLE_Y_VALUE = 
		Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET==1 ? ( MAX_POSSIBLE_ECG_SAMPLE_VALUE+49 )/50*50 : (LibConfig.PCBisVer8() ? 2280 : MAX_POSSIBLE_ECG_SAMPLE_VALUE+705);

	/**
	 * With 12-bit samples a db packet sample takes ceil(12/8) = 2 bytes, so the y maximum is 2280
	 * on Ver8 boards and 4095 + 705 = 4800 otherwise; the pan and zoom maxima share it.
	 */
	public final static int YAXIS_MAX_VALUE = MAX_POSSIBLE_Y_VALUE;
	public final static int YAXIS_PAN_MAX_VALUE = YAXIS_MAX_VALUE;
	public final static int YAXIS_ZOOM_MAX_VALUE = YAXIS_PAN_MAX_VALUE;
	
	public final static int ZOOM_LIMIT_IN_YAXIS = Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET==1 ? 20 : MAX_POSSIBLE_Y_VALUE;
	public final static int ZOOM_LIMIT_IN_XAXIS = 20;
	
	/**
	 * With 2-byte samples the minimum is 1216 on Ver8 boards, else -705.
	 */
	final static public int YAXIS_MIN_VALUE() {
		return Config.SAMPLE_BYTE_COUNT_IN_DB_PACKET==1 ? 0 : (LibConfig.PCBisVer8() ? 1216 : -705);
	}
	
	
	final static public boolean isEnabledZoomPan() {
		return (LibConfig.PCBisVer9() || LibConfig.PCBisVerAlpha() || LibConfig.PCBisVer8ed() || LibConfig.PCBisVer8());
	}
}
