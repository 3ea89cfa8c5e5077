package com.dallatec.ecgproject.utility;

import android.content.Context;

import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.dsp.Smoother;

import java.io.File;

public class Config {
	

	

	public static Smoother.SMOOTH_TYPE WHICH_SMOOTHING_ACTIVE = Smoother.SMOOTH_TYPE.WDENOISE_CAUCHY;  // Watch out, must be changed here !!
	public static boolean ENABLE_NET_PING = false;  // true enables net ping
	public static boolean BASELINE_ON_FOR_HISTORY = false;  // ecg peaks are turned off in History chart
	public final static boolean ST_ELEVATION_REMOVER = LibConfig.DeviceIsPocket();  // enabled for pocket only
	
	// retransmit is on for pocket only, interleave for patch only
	public final static boolean WITH_INTERLEAVE = !LibConfig.DeviceIsPocket();
	public final static boolean WITH_RETRANSMIT = LibConfig.DeviceIsPocket();
	
	
	/**
	 * 12 bits per sample.
	 */
	public final static int SAMPLE_BIT_COUNT_IN_BLE_PACKET = ECG_SAMPLE_RESOLUTION.BIT_12.Val();  // ecg value is 12 bit unsigned int in ble packet
	/**
	 * E.g. with 20 samples per packet, ceil(204/20) = 11 packets.
	 */
	public final static int BLE_PACKET_COUNT_FOR_MEDIANFILTER = (int) Math.ceil( 204f/HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT );  // ceil(medLength / packLength)
	/**
	 * 102 samples is half the 204-sample median window.
	 */
	public final static int BLE_PACKET_COUNT_FOR_PADDING = (int) Math.ceil(  102f/(float)HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT );
	/**
	 * Math.max(20, 408) is always 408, so this is ceil(408 / samples per packet).
	 */
	public final static int BLE_PACKET_MIN_COUNT_FOR_Filter = (int) Math.ceil(  (float)(Math.max(20, 408))/(float)HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT );
	
	/**
	 * ceil(12/8) = 2 bytes per sample.
	 */
	public final static int SAMPLE_BYTE_COUNT_IN_DB_PACKET = (int) Math.ceil((float)SAMPLE_BIT_COUNT_IN_BLE_PACKET/8f);  // bytes per sample in db packet
	
	public final static boolean KILL_SERVICE_ON_APP_CLOSED = LibConfig.DeviceIsPocket();  // only pocket closes the service at exit
	
	public final static boolean BUILD_FOR_ALPHA_DEVICE = LibConfig.PCBisVerAlpha();  // app is built for the alpha platform, used to check the device names
	
	
	static public String DEFAULT_PACKET_ID = "";

	// upload server that services/SyncManager writes the stored packets to
	public static String SYNC_SERVER_IP = "203.0.113.10";
	public static int SYNC_SERVER_PORT = 6615;
	// account web service that utility/ServerRequest posts its forms to
	public static String ACCOUNT_SERVER_URL = "https://ecg-server.example/webservices/App.asmx/";

	
	/**
	 * Checks a device name received from the device against the one expected for this build
	 * @param deviceName
	 * @return
	 */
	public static boolean IsDeviceNameKnown(String deviceName) {
		// An alpha build matches only its own name, whether pocket or patch. Otherwise a pocket
		// build expects the pocket name and any other build the patch name.
		if (BUILD_FOR_ALPHA_DEVICE)
			return "SimpleBLEPeripheral".equals(deviceName);
		else if (LibConfig.DeviceIsPocket())
			return "ECG_POCKET".equals(deviceName);
		else if (!LibConfig.DeviceIsPocket())
			return "ECG_PATCH".equals(deviceName);
		else
			return false;
	}
	
	
	final static public String getAppFolderPath(Context ctx) {
        // Log and export folders are built under the app-specific external files directory.
        return ctx.getExternalFilesDir("").getAbsolutePath();
	}
	final static public String getLogFolderPath(Context ctx) {
		String appFolderPath = getAppFolderPath(ctx);
		// Ends with a separator so callers can append a file name directly.
		String logFolderPath = appFolderPath + File.separator + "log" + File.separator ;
		return logFolderPath;
	}
	final static public String getExportFolderPath(Context ctx) {
		String appFolderPath = getAppFolderPath(ctx);
		String exportFolderPath = appFolderPath + File.separator + "export" + File.separator ;
		return exportFolderPath;
	}
}
