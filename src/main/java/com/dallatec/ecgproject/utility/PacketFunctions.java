/*
 * Builds and parses one binary ECG packet: its header, packet ID, flag byte, mode, alarm bits,
 * optional scale and battery, hex time, heart rate, signal samples, an "XTAA" extension block with
 * tags and note, an "XTDI" device-info block and a trailing CRC. An instance holds one packet's
 * values. addToDB saves a summary row, then sendServer serializes the packet with
 * makePacketFromData, stores the bytes and appends them to a raw file. The static PacketParser
 * reads such bytes back into a DBModel. It handles the older fixed-offset layout and the newer
 * layout, where each optional block is found by its marker.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.util.Log;

import com.dallatec.ecgproject.models.DBModel;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.Battery;
import com.kc.heartlogic.LibConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class PacketFunctions {

	/**
	 * The parser compares against this string, while the writer copies EXTRA_HEADER_BYTES, so the
	 * two must spell the same four ASCII characters.
	 */
	static String EXTRA_HEADER = "XTAA";
	static byte[] EXTRA_HEADER_BYTES = new byte[]{(byte) 0x58, (byte) 0x54, (byte) 0x41, (byte) 0x41};//"XTAA"; 0x58, 0x54, 0x41, 0x41

	/**
	 * Byte widths of the wire fields. PacketParser, makePacketFromData and getPacketLength all
	 * step through the packet with these values, so changing one changes the format on every side.
	 */
	static int LEN_HEADER = 4; //string
	static int LEN_PACKETID = 12;//string
	static int LEN_VERSION_INFO = 1;//byte
	static int LEN_MODE = 1; //byte
	static int LEN_ALARM = 2;//byte
	static int LEN_SCALE = 4; //float
	static int LEN_BATTERY = 2; //short
	static int LEN_TIME = 16;//string
	static int LEN_HR = 1; // byte
	static int LEN_VALUE_LEN = 2; //short
	/**
	 * Derived from the marker string, so it is 4.
	 */
	static int LEN_EXTRA_HEADER = EXTRA_HEADER.length(); //extra header len
	static int LEN_SAMPLE_BYTE_COUNT = 2; // sample byte count byte len
	static int LEN_TAG_LEN = 2; //tag byte len
	static int LEN_NOTE_LEN = 2; //note byte len
	static String HEADER_DEVICE_INFO = "XTDI";
	static byte[] HEADER_DEVICE_INFO_BYTES = new byte[]{(byte) 0x58, (byte) 0x54, (byte) 0x44, (byte) 0x49};//"XTDI"; 0x58, 0x54, 0x44, 0x49
	static int LEN_HEADER_DEVICE_INFO = HEADER_DEVICE_INFO.length(); //string
	static int LEN_MACADDRESS = 6;//ByteArray
	static int LEN_FWVERSION_BYTES_SIZE = 1;//Firmware Version Size byte len
	static int LEN_CRC= 2;
	static int LEN_PER_TAG_BYTE_LEN = 2; // tag short len

	// Sum of the fixed field lengths, only used for logging
	int x = LEN_HEADER + LEN_PACKETID + LEN_VERSION_INFO + LEN_MODE + LEN_ALARM + LEN_SCALE + LEN_BATTERY
			+ LEN_TIME + LEN_HR + LEN_VALUE_LEN + LEN_EXTRA_HEADER + LEN_SAMPLE_BYTE_COUNT + LEN_TAG_LEN
			+ LEN_NOTE_LEN + LEN_HEADER_DEVICE_INFO + LEN_MACADDRESS + LEN_FWVERSION_BYTES_SIZE + LEN_CRC;

	private String packetID;
	private int mode;
	/**
	 * Alarm flags are packed least-significant-bit first into ceil(n/8) bytes. That byte count
	 * also goes into the low nibble of the auxiliary byte, so it can be at most 15 bytes (120
	 * flags).
	 */
	private boolean[] alarm;
	private boolean NUS;
	private LibConfig.PCB_VERSION_TYPES pcbVersion;
	private float scale;
	private int battery;
	private int HR;
	/**
	 * Bytes per ECG sample when serialized. A value of 1 writes each sample as one byte; any other
	 * value takes the two-byte big-endian path.
	 */
	private int sampleBytecount;
	private long time;
	private int[] data;
	private String note;
	private ArrayList<Integer> tagIndexes;
	private String macAddress;
	/**
	 * makePacketFromData calls length() on this before any null check, so it must be non-null when
	 * a packet is built. Its character count becomes the firmware field's byte length.
	 */
	private String firmware;
	private static final String TAG = PacketFunctions.class.getSimpleName();

	/**
	 * Stores the given array and list references as they are, so later changes made by the caller
	 * to data, alarm or tagIndexes show up in the next packet built.
	 */
	public PacketFunctions(int[] data, boolean NUS, String note, int mode, boolean[] alarm, float scale, int battery, int HR, String packetID, long time, ArrayList<Integer> tagIndexes, int sampleBytecount, LibConfig.PCB_VERSION_TYPES pcbVersion, String macAddress, String firmware){
		this.data = data;
		this.mode = mode;
		this.alarm = alarm;
		this.scale = scale;
		this.battery = battery;
		this.NUS = NUS;
		this.note = note;
		this.time = time;
		this.HR = HR;
		this.packetID = packetID;
		this.tagIndexes = tagIndexes;
		this.sampleBytecount = sampleBytecount;
		this.pcbVersion = pcbVersion;
		this.macAddress = macAddress;
		this.firmware = firmware;
	}

	/**
	 * Decides whether the 4-byte scale and 2-byte battery fields go into the packet. It returns
	 * false only for PCB_9 and PCB_8_ed, and true for every other value, including null.
	 * makePacketFromData, getAuxiliaryByte and getPacketLength all call it, so they agree on
	 * whether those 6 bytes exist.
	 */
	boolean needToBatteryScale() {
		if (pcbVersion == LibConfig.PCB_VERSION_TYPES.PCB_9) return false;
		if (pcbVersion == LibConfig.PCB_VERSION_TYPES.PCB_8_ed) return false;
		return true;
	}

	/**
	 * The HRModel summary row is written first. The full binary packet then goes through
	 * sendServer, using this instance's own time, samples and tags.
	 */
	public void addToDB(Context mContext, File RawFile) {
		HRDatabase.addRowPacket(new HRModel(mode, alarm, time, note, HR, scale, battery), mContext);

		sendServer(mContext, time,data, tagIndexes, RawFile);
	}

	/**
	 * Fills a DBModel field by field as the cursor advances. Any exception is caught at the end,
	 * so a truncated or malformed packet returns a model holding only the fields read before the
	 * failure.
	 */
	public static DBModel PacketParser(int id, long time, byte[] dataByte){
		// Header (4 byte)
		// Packet ID (12 byte)
		// Auxiliary byte (1 byte):				bit 7 = version 1 packet, bit 6 = NUS, bit 5 = scale injected, bit 4 = battery injected, bits 0-3 = alarm byte len
		// Mode byte (1 byte)
		// Alarm (alarm byte len)
		// Scale data(4 byte)
		// Battery(2 byte)
		// Time (16 byte):						[0000000057ACFF5E]
		// HR (1 byte)
		// ECG Signal Len (Int16)
		// ECG Signal (ECG Signal Len)
		// Extra Header (4 byte):				['XTAA']
		// Sample Byte Count (Int16):			1| 2
		// Tag Len(Int16):						[0,2,4,...]
		// Note Len (Int16)
		// Tag List (Int16*Tag.Count):			[1,2,3,...]
		// Note (String = Note Len)
		// Device Info Header(string):			XTDI
		// MAC (6 byte)
		// Firmware Version Len (1 byte)
		// Firmware Version (String)
		// CRC 16 (2 byte)

		DBModel dbModel = new DBModel();
		dbModel.setID(id);
		try {
			// The header is only logged; its value does not affect parsing.
			String packetHeader = new String(ArrayUtils.subarray(dataByte, 0, LEN_HEADER), StandardCharsets.UTF_8);
			Log.d(TAG, "packetHeader: " + packetHeader);

			// Offset 16 is the auxiliary byte (4-byte header + 12-byte ID). Bit 7 set marks the
			// newer layout; otherwise the fixed offsets of the older layout are used.
			boolean isNewVersion = ((dataByte[16] & 0x80) != 0);
			if (!isNewVersion) {
				// In the older layout the signal length sits big-endian at offset 35 (19 + 16).
				// The samples follow from offset 37, one unsigned byte each.
				int signalLen = UtilityFunctions.bytesToShortBigEndian(dataByte,19 + LEN_TIME);
				int[] signal = new int[signalLen];
				for (int i = 0; i < signalLen; i++) {
					signal[i] = dataByte[19 + LEN_TIME + i + 2] &0xff;
				}

				// Logs the signal in ten slices of signalLen/10 samples. For 253 samples each
				// slice has 25, so the last 3 are not logged; under 10 samples, nothing is
				// printed.
				for (int t = 0; t < 10; t++) {
					String signalStr = "";
					for (int l = 0; l < (signalLen / 10); l++) {
						signalStr += signal[t * signalLen / 10 + l] + ",";
					}
					Log.d(TAG, "signal " + t + " : " + signalStr);
				}

				// The time is 16 ASCII hex characters starting at offset 18, parsed base 16.
				dbModel.setTime(Long.parseLong(new String(dataByte, 18, 16, "UTF-8"), 16));
				dbModel.setEcgSignal(signal);
				// The note is a fixed 100 bytes after the signal. If the packet is shorter, the
				// String constructor throws and the outer catch returns the model without the
				// remaining fields.
				dbModel.setNote(new String(dataByte, 19 + LEN_TIME + signalLen + 2, 100, "UTF-8").trim());
				// In the older layout the mode is taken from offset 16, the same byte tested for
				// the version bit.
				dbModel.setMode(dataByte[16]);
				dbModel.setHR(UtilityFunctions.CastByteToInt(dataByte[19 + 15]));
				dbModel.setTagIndexes(new ArrayList<Integer>());
				// Older packets always carry one byte per sample and no tags.
				dbModel.setSampleByteCount(1);
			} else {

				// Each curIndexN is the offset of the next field, computed from the previous one
				// plus that field's width.
				int curIndex1 = LEN_HEADER;
				String pID = new String(ArrayUtils.subarray(dataByte, curIndex1, curIndex1 + LEN_PACKETID), StandardCharsets.UTF_8);
				dbModel.setPacketID(pID);
				int curIndex2 = curIndex1 + LEN_PACKETID;//pars2
				Log.d(TAG, "pars2 - pID: " + pID + ", curIndex1: " +curIndex2);

				// Bit layout of the auxiliary byte: 6 = NUS, 5 = scale present, 4 = battery
				// present, 0-3 = number of alarm bytes (0 to 15).
				boolean nus = ((dataByte[curIndex2] & 0x40) != 0);
				dbModel.setNUS(nus);
				boolean hasScale = ((dataByte[curIndex2] & 0x20) != 0);
				boolean hasBattery = ((dataByte[curIndex2] & 0x10) != 0);
				int alarmLen = dataByte[curIndex2] & 0x0f;
				int curIndex3 = curIndex2 + LEN_VERSION_INFO;//pars3
				Log.d(TAG, "pars3 - hasScale: " + hasScale + ",  hasBattery: " + hasBattery + ",  alarm Len : " + alarmLen + ",  curIndex3: " +curIndex3);

				byte mode = dataByte[curIndex3];
				dbModel.setMode(mode);
				int curIndex4 = curIndex3 + LEN_MODE;//pars4
				Log.d(TAG, "pars4 - mode byte: " + (mode & 0xFF) + ", curIndex4: " +curIndex4);

				byte[] alarmArray = new byte[alarmLen];
				System.arraycopy(dataByte, curIndex4, alarmArray, 0, alarmLen);
				// byteToBoolean always returns SYMPTOMS_LIST.length flags, however many alarm
				// bytes were sent.
				dbModel.setAlarm(byteToBoolean(alarmArray));
				int curIndex5 = curIndex4 + alarmLen;//pars5

				// Scale and battery are tested separately here, though the writer always sets both
				// bits together. A missing field falls back to 1.0f or CoinCellMaxVoltage.
				if (hasScale) {
					byte[] scaleByte = new byte[LEN_SCALE];
					System.arraycopy(dataByte, curIndex5, scaleByte, 0, LEN_SCALE);
					dbModel.setScale(UtilityFunctions.bytesToFloat(scaleByte, 0));
					curIndex5 += LEN_SCALE;
				} else {
					dbModel.setScale(1.0f);
				}
				if (hasBattery) {
					byte[] batByte = new byte[LEN_BATTERY];
					System.arraycopy(dataByte, curIndex5, batByte, 0, LEN_BATTERY);
					dbModel.setBattery(UtilityFunctions.bytesToShort(batByte, 0));
					curIndex5 += LEN_BATTERY;
				} else {
					dbModel.setBattery(Battery.CoinCellMaxVoltage);
				}


				String tString = new String(dataByte, curIndex5, LEN_TIME, "UTF-8");
				// Long.parseLong rejects 16 hex digits whose first digit is 8 to f, because that
				// exceeds the long range. Such a time ends parsing through the outer catch.
				long time1 = Long.parseLong(tString, 16);
				dbModel.setTime(time1);
				int curIndex8 = curIndex5 + LEN_TIME;//pars8
				Log.d(TAG, "pars8 - time string : " + com.kc.heartlogic.Utils.UtcInstantToDateString(Long.parseLong(tString, 16), "yyyy-MM-dd HH:mm:ss") + ", curIndex8: " +curIndex8);

				dbModel.setHR(UtilityFunctions.CastByteToInt(dataByte[curIndex8]));
				int curIndex9 = curIndex8 + LEN_HR;//pars9
				Log.d(TAG, "pars9 - HR: " + dbModel.getHR() + ", curIndex9: " +curIndex9);



				// This is a byte count, not a sample count: the writer stores samples × bytes per
				// sample. Example: 250 two-byte samples give 500.
				short sLen = UtilityFunctions.bytesToShortBigEndian(dataByte,curIndex9);
				int curIndex10 = curIndex9 + LEN_VALUE_LEN;//pars10
				Log.d(TAG, "pars10 - signalLen: " + sLen + ", curIndex10: " +curIndex10);

				int signalBytesStartIndex = curIndex10;
				// The signal bytes are skipped for now. They are decoded later, once the sample
				// byte count from the extension block is known.
				int curIndex11 = curIndex10 + sLen;//pars11
				Log.d(TAG, "pars11 - signalBytesStartIndex: " + curIndex10 + ", curIndex11: " +curIndex11);

				boolean headerIsPresent = false;
				try {
					// Reads at most 4 bytes, clamped to what remains. A short tail therefore gives
					// a non-matching string instead of reading past the end. A cursor already past
					// the end makes the length negative; that throws and is caught here, leaving
					// the flag false.
					String extraVal = new String(dataByte, curIndex11, Math.min(LEN_EXTRA_HEADER, dataByte.length - curIndex11),"UTF-8").trim();
					Log.d(TAG, "pars12_0 - extraVal: " + extraVal);
					headerIsPresent = extraVal.equals(EXTRA_HEADER);
				} catch (Exception e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);}

				int curIndex13, curIndex14, curIndex15, curIndex16, curIndex17;
				if (headerIsPresent) {
					curIndex11 += LEN_EXTRA_HEADER;//pars12
					Log.d(TAG, "pars12 - curIndex12: " +curIndex11);

					// The sample byte count follows the "XTAA" marker as a big-endian 16-bit
					// value.
					short samplebyteCount = UtilityFunctions.bytesToShortBigEndian(dataByte,curIndex11);
					dbModel.setSampleByteCount(samplebyteCount);
					curIndex13 = curIndex11 + LEN_SAMPLE_BYTE_COUNT;//pars13
					Log.d(TAG, "pars13 - sampleByteLength:" + samplebyteCount + ", curIndex13: " +curIndex13);

					dbModel.setEcgSignal(getEcgSignalFromBLEData(dataByte,signalBytesStartIndex, sLen, samplebyteCount));
					Log.d(TAG, "pars13_1 - setEcgSignal - signalBytesStartIndex: " + signalBytesStartIndex + ",  signalLen: " + sLen  + ",  sampleByteLength: " + samplebyteCount);

					// The tag byte length and the note length come before the tag list and the
					// note, so both are read before either body.
					short tagbyteLen = UtilityFunctions.bytesToShortBigEndian(dataByte,curIndex13);
					curIndex14 = curIndex13 + LEN_TAG_LEN;//pars14
					Log.d(TAG, "pars14 - tagBytesLen: " + tagbyteLen + ", curIndex14: " + curIndex14);

					short noteLen = UtilityFunctions.bytesToShortBigEndian(dataByte,curIndex14);
					curIndex15 = curIndex14 + LEN_NOTE_LEN;//pars15
					Log.d(TAG, "pars15 - noteLen: " + noteLen + ", curIndex15: " + curIndex15);

					ArrayList<Integer> tagIndexes = new ArrayList<>();
					String tags = "";
					// Each tag takes 2 bytes, so the count is the byte length halved. Example: 6
					// gives 3 tags; an odd byte count drops its last byte.
					for (int b = 0; b < tagbyteLen / LEN_PER_TAG_BYTE_LEN; b++) {
						short tag = UtilityFunctions.bytesToShortBigEndian(dataByte, curIndex15);
						tagIndexes.add((int)tag);
						curIndex15 += LEN_PER_TAG_BYTE_LEN;
						tags += tag + ",";
					}
					dbModel.setTagIndexes(tagIndexes);
					curIndex16 = curIndex15;//pars16
					Log.d(TAG, "pars16 - Tags:" + tags + ", curIndex16: " + curIndex16);

					// The note length is clamped to the remaining bytes, and the cursor moves by
					// the clamped amount. Example: noteLen 20 with 12 bytes left reads 12 and
					// advances 12.
					String noteStr = new String(dataByte, curIndex16, Math.min(noteLen,dataByte.length - curIndex16),"UTF-8").trim();
					dbModel.setNote(noteStr);
					curIndex17 = curIndex16 + Math.min(noteLen,dataByte.length - curIndex16);//pars17
					Log.d(TAG, "pars17 - noteStr:" + noteStr + ", curIndex17: " + curIndex17);

				} else {
					// Without the extension marker, the tail is read like the older layout: one
					// byte per sample, no tags, and up to 100 note bytes.
					dbModel.setSampleByteCount(1);

					dbModel.setEcgSignal(getEcgSignalFromBLEData(dataByte, signalBytesStartIndex, sLen, 1));

					dbModel.setTagIndexes(new ArrayList<Integer>());

					int noteLen = 100;
					noteLen = Math.min(noteLen,dataByte.length - curIndex11);
					String noteStr = new String(dataByte, curIndex11, noteLen, "UTF-8").trim();
					dbModel.setNote(noteStr);

					curIndex17 = curIndex11 + noteLen;
				}

				// curIndex13 is reused as the cursor for the device-info block, which starts right
				// after the note.
				curIndex13 = curIndex17;//pars18
				boolean headerIsPresent2 = false;
				try {
					// The same clamped probe as for "XTAA", here looking for the "XTDI" marker.
					String extraVal = new String(dataByte, curIndex13, Math.min(LEN_HEADER_DEVICE_INFO, dataByte.length - curIndex13),"UTF-8").trim();
					Log.d(TAG, "pars18_0 - extraVal: " + extraVal);
					headerIsPresent2 = extraVal.equals(HEADER_DEVICE_INFO);
				} catch (Exception e) {e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);}

				if (headerIsPresent2) {
					curIndex13 += LEN_HEADER_DEVICE_INFO;//pars18
					Log.d(TAG, "pars18 - curIndex18: " +curIndex13);

					//macAddress read
					byte[] macBytes = new byte[LEN_MACADDRESS];
					System.arraycopy(dataByte, curIndex13, macBytes, 0, LEN_MACADDRESS);
					String macStr = ArrayListHelper.ArrayToString(macBytes, true);
					dbModel.setMacAddress(macStr);
					curIndex15 = curIndex13 + LEN_MACADDRESS;//pars19
					Log.d(TAG, "pars19 - MacAddress: " + macStr + ", curIndex19: " + curIndex15);

					// A one-byte length prefix gives how many firmware bytes follow.
					byte fwLen = UtilityFunctions.CastByte(dataByte[curIndex15]);
					curIndex16 = curIndex15 + LEN_FWVERSION_BYTES_SIZE;//pars20
					Log.d(TAG, "pars20 - fwLen: " + fwLen + ", curIndex20: " + curIndex16);

					byte[] fwByte = new byte[fwLen];
					System.arraycopy(dataByte, curIndex16, fwByte, 0, fwLen);
					String fwStr = new String(fwByte, StandardCharsets.UTF_8);
					dbModel.setFirmware(fwStr);
					// Parsing ends after the firmware string; the two CRC bytes appended by
					// makePacketFromData are not consumed.
					curIndex17 = curIndex16 + fwLen;
					Log.d(TAG, "pars21 - firmware: " + fwStr + ", curIndex20: " + curIndex17);
				}
			}
		}
		catch (Exception ex){
			// Callers get the model back in any case, so the return value alone does not show
			// whether parsing finished.
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

		return dbModel;
	}

	/**
	 * Builds the packet with pacakagaeType false, then stores it in MainDatabase. If the file
	 * exists, the same bytes are also appended to it. A database failure is caught, so the file
	 * write still runs; a missing file is not created.
	 */
	public void sendServer(Context mContext, long time, int[] data, ArrayList<Integer> tagIndexes, File RawFile){

		byte[] dataByte = makePacketFromData(mContext, time, data, tagIndexes, false);
		try {
			Log.d(TAG, "UTF-8 send2Server packetLen: " + dataByte.length + ";");
			MainDatabase.addRowPacket(new RowPacketModel(time, dataByte, false), mContext);
		}
		catch (Exception ex){
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

		if (RawFile != null && RawFile.exists()) {
			try {
				// Append mode, so successive packets are concatenated in one raw file.
				FileOutputStream fOut = new FileOutputStream(RawFile, true);
				try{
					fOut.write(dataByte);
					Log.d(TAG,"data wrote at :" + RawFile.getAbsolutePath());
				}
				catch (Exception ex){
					ex.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
				finally {
					// Closed in finally, so the stream is released even when the write throws.
					fOut.close();
				}
			} catch (Exception ex){
				ex.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}
	}

	/**
	 * Sizes the buffer first with getPacketLength, then writes every field in the order below
	 * while advancing curIndex. Each write must match the length formula, or arraycopy runs past
	 * the end. pacakagaeType only sets bit 6 of the auxiliary byte.
	 */
	public byte[] makePacketFromData(Context mContext, long curPacketTime, int[] data, ArrayList<Integer> tagIndexes, boolean pacakagaeType) {
		// Header (4 byte):						['DATA']
		// Packet ID (12 byte)
		// Auxiliary byte (1 byte):				bit 7 = version 1 packet, bit 6 = NUS, bit 5 = scale injected, bit 4 = battery injected, bits 0-3 = alarm byte len
		// Mode byte (1 byte)
		// Alarm (alarm byte len)
		// Scale data(4 byte)
		// Battery(2 byte)
		// Time (16 byte):						[0000000057ACFF5E]
		// HR (1 byte)
		// ECG Signal Len (Int16)
		// ECG Signal (ECG Signal Len)
		// Extra Header (4 byte):				['XTAA']
		// Sample Byte Count (Int16):			1| 2
		// Tag Len(Int16):						[0,2,4,...]
		// Note Len (Int16)
		// Tag List (Int16*Tag.Count):			[1,2,3,...]
		// Note (String = Note Len)
		// Device Info Header(string):			XTDI
		// MAC (6 byte)
		// Firmware Version Len (1 byte)
		// Firmware Version (String)
		// CRC 16 (2 byte)
		Log.d(TAG, "makePacketFromData - alarm.length: " + alarm.length);
		// Example: 10 alarm flags give ceil(10/8) = 2 bytes.
		int alarmLen = getAlarmByteLen();
		Log.d(TAG, "makePacketFromData - alarmByteLen: " + alarmLen);

		byte[] noteBytes = new byte[0];
		try{
			if(note == null) noteBytes = new byte[0];
			else noteBytes = note.getBytes("UTF-8");
		}
		catch (Exception ex){
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
		Log.d(TAG, "makePacketFromData - noteBytes.length: " + noteBytes.length);

		// Example: 250 samples at 2 bytes each give 500 signal bytes.
		int len = data.length;
		int len1 = len * sampleBytecount;
		int len2 = tagIndexes.size() * LEN_PER_TAG_BYTE_LEN;
		int len3 = noteBytes.length;
		// The firmware field is sized by character count; the UTF-8 bytes are later fitted to
		// exactly this many.
		int len4 = this.firmware.length();//cur packet firmware

		int dataBytLen = getPacketLength(len1, alarmLen, len2, len3, len4);
		byte[] dataByte = new byte[dataBytLen];
		Log.d(TAG, "makePacketFromData - dataByte.len: " + dataByte.length + ", charArray.length: " + data.length + ",  this.packetID: " + this.packetID);

		byte[] headerBytes = new byte[]{68, 65, 84, 65}; //"DATA"

		/////////Main Body

		try {
			int curIndex = 0;
			byte[] headerStrByte = ArrayUtils.subarray(headerBytes, 0, LEN_HEADER);
			System.arraycopy(headerStrByte, 0, dataByte, curIndex, LEN_HEADER);//pars1
			curIndex += LEN_HEADER;

			// %12s right-justifies with spaces to 12 characters, so a short ID like "A1" becomes
			// ten spaces then "A1". A null ID formats as "null" padded the same way. Only the
			// first 12 bytes are copied.
			byte[] pIDByte = String.format("%" +LEN_PACKETID+"s",this.packetID).getBytes("UTF-8");
			System.arraycopy(pIDByte, 0, dataByte, curIndex, LEN_PACKETID);//pIDByte pars2
			curIndex += LEN_PACKETID;

			//packet version
			dataByte[curIndex] = getAuxiliaryByte(NUS, pacakagaeType);
			curIndex += LEN_VERSION_INFO;//pars3

			dataByte[curIndex] = UtilityFunctions.CastByte(this.mode);
			curIndex += LEN_MODE;//pars4

			// booleanToByte yields exactly alarmLen bytes, because both use ceil(length/8).
			System.arraycopy(booleanToByte(this.alarm), 0, dataByte, curIndex, alarmLen);
			curIndex += alarmLen;//pars5
			Log.d(TAG, "makePacketFromData - alarmByteLen:" + alarmLen + ", curIndex1: " +curIndex);

			// Written only when needToBatteryScale is true, matching bits 5 and 4 of the auxiliary
			// byte and the 6 bytes counted by getPacketLength.
			if (needToBatteryScale()){
				System.arraycopy(UtilityFunctions.floatToBytes(this.scale), 0, dataByte, curIndex, LEN_SCALE);
				curIndex += LEN_SCALE;//pars6
				Log.d(TAG, "makePacketFromData - curIndex2: " +curIndex);

				System.arraycopy(UtilityFunctions.shortToBytes((short)this.battery), 0, dataByte, curIndex, LEN_BATTERY);
				curIndex += LEN_BATTERY;//pars7
				Log.d(TAG, "makePacketFromData - curIndex3: " +curIndex);
			}
			// %016x zero-pads to 16 lowercase hex digits, which the parser reads back with radix
			// 16. Example: 0x57ACFF5E becomes "0000000057acff5e".
			byte[] tBytes = String.format("%016x", curPacketTime).getBytes("UTF-8");
			System.arraycopy(tBytes, 0, dataByte, curIndex, LEN_TIME);//time pars8
			curIndex += LEN_TIME;
			Log.d(TAG, "makePacketFromData - curIndex4: " +curIndex);

			dataByte[curIndex] = UtilityFunctions.CastByte(this.HR);
			curIndex += LEN_HR;//pars9
			Log.d(TAG, "makePacketFromData - curIndex5: " +curIndex);

			Log.i(TAG, "t:" + String.format("%016x", curPacketTime) + " - tUTF8Len: " + tBytes.length + " - time : " + curPacketTime + " HR: " + this.HR );

			// The signal byte length is written big-endian by hand. Example: 500 gives 0x01 then
			// 0xF4.
			int checkLen = data.length * sampleBytecount;
			dataByte[curIndex] = UtilityFunctions.CastByte(checkLen >> 8 & 255);
			curIndex += 1;//pars10
			Log.d(TAG, "makePacketFromData - curIndex6: " +curIndex);

			dataByte[curIndex] = (byte)(checkLen & 255);
			curIndex += 1;//pars11
			Log.d(TAG, "makePacketFromData - curIndex7: " +curIndex);

			// One-byte samples keep only the low 8 bits of each int. Two-byte samples are cut to a
			// short and stored high byte first.
			if(sampleBytecount == 1) {
				for (int i = 0; i < data.length; i++) {
					dataByte[curIndex++] = (byte) data[i];
				}
			}
			else {
				for (int i = 0; i < data.length; i++) {

					short toByte = (short) data[i];
					byte[] byteArry = UtilityFunctions.shortBigEndianToBytes(toByte);

					dataByte[curIndex++] = byteArry[0];
					dataByte[curIndex++] = byteArry[1];
				}
			}

			Log.d(TAG, "makePacketFromData - curIndex8: " +curIndex + ", ecgBytesLen:" + checkLen);

			// This marker is what lets PacketParser choose the tag/note branch instead of the
			// 100-byte note fallback.
			System.arraycopy(EXTRA_HEADER_BYTES, 0, dataByte, curIndex, LEN_EXTRA_HEADER);
			curIndex += LEN_EXTRA_HEADER;//pars12
			Log.d(TAG, "makePacketFromData - curIndex9: " +curIndex);

			dataByte[curIndex] = UtilityFunctions.CastByte((short)sampleBytecount >> 8 & 255);
			curIndex += 1;//pars13
			Log.d(TAG, "makePacketFromData - curIndex10: " +curIndex);

			dataByte[curIndex] = (byte)((short)sampleBytecount & 255);
			curIndex += 1;//pars14
			Log.d(TAG, "makePacketFromData - curIndex10: " +curIndex);

			// The tag byte length (tags × 2) and then the note byte length are written big-endian.
			// Example: 3 tags give 0x00, 0x06.
			dataByte[curIndex] = UtilityFunctions.CastByte(tagIndexes.size() * LEN_PER_TAG_BYTE_LEN >> 8 & 255);
			curIndex += 1;//pars15
			Log.d(TAG, "makePacketFromData - curIndex11: " +curIndex);

			dataByte[curIndex] = (byte)(tagIndexes.size() * LEN_PER_TAG_BYTE_LEN & 255);
			curIndex += 1;//pars16
			Log.d(TAG, "makePacketFromData - curIndex11: " +curIndex);

			dataByte[curIndex] = UtilityFunctions.CastByte(noteBytes.length >> 8 & 255);
			curIndex += 1;//pars17
			Log.d(TAG, "makePacketFromData - curIndex15: " +curIndex);

			dataByte[curIndex] = (byte)(noteBytes.length & 255);
			curIndex += 1;//pars18
			Log.d(TAG, "makePacketFromData - curIndex15: " +curIndex);

			// Each tag index is written as two bytes, high byte first. blh and tag2 are only
			// decoded for the log line.
			for (int t = 0; t < tagIndexes.size(); t++){
				byte bh = UtilityFunctions.CastByte((tagIndexes.get(t) >> 8 & 255));
				byte bl =  (byte)(tagIndexes.get(t) & 255);

				dataByte[curIndex] = bh;
				curIndex += 1;
				Log.d("makePacketFromData", "makePacketFromData - curIndex13, " + curIndex +", t:" + t);

				dataByte[curIndex] = bl;
				curIndex += 1;
				short blh = UtilityFunctions.bytesToShortBigEndian(new byte[]{bh, bl}, 0);
				short tag2 = UtilityFunctions.bytesToShort(new byte[]{bh, bl}, 0);
				Log.d("makePacketFromData", "makePacketFromData - checkTagValues, "+ curIndex + ", tagIndexes[" + t + "]:" + tagIndexes.get(t) + " - bl: " + bh + " - bh: " + bl + " - blh: " + blh + " - tag2: " + tag2);
			}

			System.arraycopy(noteBytes, 0, dataByte, curIndex, noteBytes.length);
			curIndex += noteBytes.length;
			Log.d(TAG, "makePacketFromData - curIndex11: " +curIndex + " - for Note: " + (this.note != null?this.note:"*NULL*"));

			System.arraycopy(HEADER_DEVICE_INFO_BYTES, 0, dataByte, curIndex, LEN_HEADER_DEVICE_INFO);
			curIndex += LEN_HEADER_DEVICE_INFO;
			Log.d(TAG, "makePacketFromData - curIndex12: " +curIndex);

			// The colon-separated hex is fitted to 6 bytes. Fewer parts are right-aligned after
			// leading zeros, so "AA:BB:CC" becomes 00 00 00 AA BB CC; more parts keep the last 6.
			// A null or empty address, or a parse error caught below, leaves six zero bytes.
			byte[] macAddressBytes = new byte[LEN_MACADDRESS];
			try{
				if (macAddress != null && macAddress.length() > 0) {
					String[] hexValues = this.macAddress.trim().split(":");
					byte[] temp = new byte[hexValues.length];
					for (int t = 0; t < hexValues.length; t++) {
						int hex = Integer.parseInt(hexValues[t], 16);
						temp[t] = UtilityFunctions.CastByte(hex);
					}

					if (temp.length < LEN_MACADDRESS){
						System.arraycopy(temp, 0, macAddressBytes, macAddressBytes.length - temp.length, temp.length);
					}
					else if (temp.length > LEN_MACADDRESS){
						System.arraycopy(temp, temp.length - macAddressBytes.length, macAddressBytes, 0, macAddressBytes.length);
					}
					else{
						macAddressBytes = temp;
					}
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
			Log.d(TAG, "makePacketFromData - macAddressBytes.length: " + macAddressBytes.length);

			System.arraycopy(macAddressBytes, 0, dataByte, curIndex, macAddressBytes.length);
			curIndex += macAddressBytes.length;//pars20
			Log.d(TAG, "makePacketFromData - curIndex14: " +curIndex);


			firmment:
			{
				// The length goes out as one byte, so only firmware strings up to a byte's range
				// can be described by this prefix.
				int fwLen = this.firmware.length();
				byte fwLenByte = UtilityFunctions.CastByte(fwLen); //Firmware Version Size byte len

				dataByte[curIndex] = fwLenByte;
				curIndex += LEN_FWVERSION_BYTES_SIZE;//pars21
				Log.d(TAG, "makePacketFromData - curIndex15: " +curIndex + " fwLen:" + fwLen + ", firmware:" + this.firmware);

				byte[] fwBytes = new byte[fwLen];
				try {
					if(this.firmware != null && this.firmware.length() > 0) {
						byte[] temp = this.firmware.getBytes("UTF-8");
						// If the UTF-8 encoding is longer than the character count (non-ASCII
						// characters), only its last fwLen bytes are kept, so the field stays the
						// size getPacketLength reserved.
						if (temp.length < fwLen){
							System.arraycopy(temp, 0, fwBytes, fwBytes.length - temp.length, temp.length);
						}
						else if (temp.length > fwLen){
							System.arraycopy(temp, temp.length - fwBytes.length, fwBytes, 0, fwBytes.length);
						}
						else{
							fwBytes = temp;
						}
					}
				}
				catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
				Log.d(TAG, "makePacketFromData - firmwareBytes.length: " + fwBytes.length);

				System.arraycopy(fwBytes, 0, dataByte, curIndex, fwBytes.length);
				curIndex += fwLen;//pars22
				Log.d(TAG, "makePacketFromData - curIndex16: " +curIndex);

			}

			// The CRC covers every byte written so far; at this point curIndex equals the buffer
			// length minus 2.
			byte[] sub = ArrayUtils.subarray(dataByte, 0, curIndex);
			int crc = crcDnp(sub);
			// crcDnp returns the CRC with its bytes swapped. This byte is therefore the raw CRC's
			// low byte, and the next is its high byte. Example: raw 0x1234 → returned 0x123412 →
			// stored 0x34, 0x12.
			dataByte[curIndex] = UtilityFunctions.CastByte((crc >> 8) & 255);//1
			curIndex += 1;//pars23
			Log.d(TAG, "makePacketFromData - curIndex10: " +curIndex);

			dataByte[curIndex] = UtilityFunctions.CastByte(crc & 255);//2
			Log.d(TAG, "makePacketFromData - curIndex11: " +curIndex + ", dataByte.length: " + dataByte.length);

			String cStr = "dataByteLen :" + dataByte.length + " crc(int:" + crc + " - byte:[" + dataByte[curIndex-1] + "," + dataByte[curIndex] + "]) ";
			Log.d(TAG, cStr);

		} catch (Exception e) {
			// On failure the buffer is still returned at full size, with every byte after the
			// failing field left zero.
			Log.e(TAG, e.toString());
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return dataByte;
	}

	/**
	 * Bitwise reflected CRC-16. It starts from 0, XORs each unsigned byte into the low bits, then
	 * eight times shifts right and XORs 0xA6BC whenever the dropped bit was 1. The result is
	 * complemented.
	 */
	private int crcDnp(byte[] dword1) {
		int crc = 0;

		for (byte x : dword1){
			crc = crc ^ UtilityFunctions.CastByteToInt(x);
			for (int y = 0; y < 8; y++){
				int res = crc & 1;
				int shift = (res == 1) ? 0xa6bc : 0x0000;
				crc = (crc >> 1) ^ shift;
			}
		}

		crc = ~crc & 0xFFFF; //final conversion, kept to 16 bits for the byte swap
		// Swaps the two bytes into the low 16 bits but leaves the raw high byte at bits 16-23.
		// Example: 0x1234 → 0x123412. Callers take single bytes with & 255.
		return (crc >> 8) | (crc << 8);
	}

	/**
	 * Example: {true, false, true} packs into one byte 0b101 = 5. An empty array gives zero bytes.
	 */
	private static byte[] booleanToByte(boolean[] arr) {
		// Least significant bit first
		int len8 = (int)Math.ceil((double)arr.length / 8.0);
		byte[] out = new byte[len8];
		int i,j;

		for (i = 0; i < len8; i++) {
			for (j = 0; j < 8; j++) {
				int index = i * 8 + j;
				if (index >= arr.length) break;
				if (arr[index])
					out[i] |= (1 << j);
			}
		}

		return out;
	}
	/**
	 * The output length comes from SYMPTOMS_LIST, not from the input. Extra input bits are
	 * ignored, and flags past the input bytes stay false.
	 */
	private static boolean[] byteToBoolean(byte[] arr) {
		// Least significant bit first
		boolean[] out = new boolean[UtilityFunctions.SYMPTOMS_LIST.length];
		int i,j;

		for (i = 0; i < arr.length; i++) {
			for (j = 0; j < 8; j++) {
				int index = i * 8 + j;
				            if (index >= out.length) break;
				if ((arr[i] & (1 << j)) != 0)
					out[index] = true;
				else
					out[index] = false;
			}
		}

		return out;
	}

	/**
	 * Example: 9 flags need 2 bytes.
	 */
	private int getAlarmByteLen(){
		int res = (int)Math.ceil((double)this.alarm.length / 8.0);
		Log.d(TAG, "alarm length : " + res);
		return res;
	}

	/**
	 * Bit 7 is always set, marking the newer layout. Example: NUS and pacakagaeType false, scale
	 * needed, 10 alarm flags → 0x80 | 0x20 | 0x10 | 0x02 = 0xB2.
	 */
	private byte getAuxiliaryByte(boolean NUS, boolean pacakagaeType){
		byte curPacketMode = 0;

		// 1 : packet version info bit:				1 = version 1 packet
		curPacketMode = (byte)(curPacketMode | (1<<7));

		// 2 : NUS info
		if (NUS || pacakagaeType) curPacketMode = (byte)(curPacketMode | (1<<6));

		// 3 : Scale info byte(Float):				1 = scale data injected
		if(needToBatteryScale()) curPacketMode = (byte)(curPacketMode | (1<<5));

		// 4 : Battery info byte(Int16):			1 = battery injected
		if(needToBatteryScale()) curPacketMode = (byte)(curPacketMode | (1<<4));

		int alarmByteLen = (int)Math.ceil((double)this.alarm.length / 8.0);
		// & binds tighter than |, so the alarm byte count is masked to 4 bits before it is ORed
		// in.
		curPacketMode = (byte)(curPacketMode | (byte)alarmByteLen & (byte)0x0F);

		Log.d(TAG, "AuxiliaryByte: " + curPacketMode);
		byte res = UtilityFunctions.CastByte(curPacketMode);
		Log.d(TAG, "CastByte(AuxiliaryByte): " + res);
		return res;
	}

	/**
	 * Must list every field makePacketFromData writes. Example: 2 alarm bytes, scale needed, 500
	 * signal bytes, no tags, no note, 5 firmware characters →
	 * 4+12+1+1+2+6+16+1+2+500+4+2+2+2+0+0+4+6+1+5+2 = 573.
	 */
	int getPacketLength(int checkLen, int alarmLen, int tagLen, int noteLen, int fwLen){
		int res =
				LEN_HEADER + 													//String
				LEN_PACKETID +													//String
				LEN_VERSION_INFO +												//Byte
				LEN_MODE + 														//Byte
				alarmLen +														//Byte - Alarm
				(needToBatteryScale() ? (LEN_SCALE + LEN_BATTERY) : 0) +		//Float + Int16
				LEN_TIME +														//String
				LEN_HR +														//Byte
				LEN_VALUE_LEN + 												//Int16
				checkLen +														//Byte - ECG signal
				LEN_EXTRA_HEADER + 												//String
				LEN_SAMPLE_BYTE_COUNT + 										//Int16 - Sample Byte Count(int16)
				LEN_TAG_LEN + 													//Int16
				LEN_NOTE_LEN + 													//Int16
				tagLen +														//Int16 list
				noteLen + 														//String
				LEN_HEADER_DEVICE_INFO + 										//String
				LEN_MACADDRESS + 												//ByteArray
				LEN_FWVERSION_BYTES_SIZE + 										//Firmware Version Size byte len
				fwLen +															//String
				LEN_CRC;

		Log.d(TAG, "getPacketLength - x:" + x + ", res:" + res);
		return res;
	}

	/**
	 * One-byte samples are read unsigned (0 to 255); any other width is read as a signed
	 * big-endian short. A width of 0 divides by zero and throws.
	 */
	public static int[] getEcgSignalFromBLEData(byte[] dataByte, int signalBytesStartIndex, int signalLen, int sampleByteLength) {

		int arryLen = signalLen / sampleByteLength;
		int[] signals = new int[arryLen]; // signal

		int end = signalBytesStartIndex + signalLen;
		if (sampleByteLength == 1) {
		}
		else{
			// For two-byte samples the end moves back one, so a pair is read only when both bytes
			// lie inside the signal. Example: 501 bytes give 250 samples, and the odd last byte is
			// ignored.
			end +=-1;
		}

		int index = 0;
		for (int s = signalBytesStartIndex; s < end; s += sampleByteLength){
			// The index guard stops the loop once the array is full, whatever the step.
			if (index < signals.length){
				signals[index++] = (sampleByteLength == 1)? (dataByte[s] & 0xff):(int)UtilityFunctions.bytesToShortBigEndian(dataByte,s);
			}
			else{
				break;
			}
		}

		return signals;
	}
}
