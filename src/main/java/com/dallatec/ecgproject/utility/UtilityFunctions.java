/*
 * Holds tables of string resource IDs for activity modes, symptoms and resend delays, plus helpers
 * that turn indexes or flag arrays from those tables into display text. Other helpers map the
 * stored gain setting and packet gain codes to gain constants, raw values and scale coefficients.
 * The rest convert numbers to and from byte arrays in little- or big-endian order. All methods are
 * static and keep no state besides the constant tables.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.services.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UtilityFunctions {
	/* Mode List */
	public static final int[] ACTIVITY_LIST = {
			R.string.mode_Workout_Aerobics,
			R.string.mode_Running,
			R.string.mode_Biking,
			R.string.mode_OtherSports,
			R.string.mode_Insomnia, // 失眠
			R.string.mode_Asleep,
	};
	/* Symptoms List */
	public static final int[] SYMPTOMS_LIST = {
			R.string.alarm_Dizziness,
			R.string.alarm_Stress,
			R.string.alarm_Palpitation,
			R.string.alarm_Normal, // 普通
			R.string.alarm_HeavyBreathing,	// 呼吸粗重
			R.string.alarm_GeneralChestPain,
			R.string.alarm_HeartBurn,
			R.string.alarm_Fainting,
			R.string.alarm_EpilepticSeizure, // 癫痫发作
			R.string.alarm_Headache,
	};

	/* Resend duration list */
	public static final int[] RESEND_DATA_DURATION_LIST = {
			R.string.resend_1min,
			R.string.resend_5min,
			R.string.resend_15min,
			R.string.resend_30min,
			R.string.resend_1hour,
			R.string.resend_2hours,
	};

	/* Resend duration set with millisecond */
	public static final int[] RESEND_DATA_DURATION_MS_LIST = {
			1000*60*1,
			1000*60*5,
			1000*60*15,
			1000*60*30,
			1000*60*60,
			1000*60*120
	};


	/**
	 * Resolves each resource ID in order, so the result lines up index for index with the input
	 * table.
	 */
	public static String[] getStringResIDValues(Context context, int[] originalArray){
		int len = originalArray == null? 0 : originalArray.length;
		String[] valueStrings = new String[len];
		for(int i=0; i < originalArray.length; i++){
			valueStrings[i] = context.getString(originalArray[i]);
		}
		return valueStrings;
	}
	/**
	 * Negative codes give an empty string; codes 0 to 5 index ACTIVITY_LIST, and larger ones throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getActivityStr(Context context, int actCode){
		if(actCode < 0) return "";
		return context.getString(ACTIVITY_LIST[actCode]);
	}
	/**
	 * Maps the stored gain setting 1, 2 or 3 to GAIN_1, GAIN_2 or GAIN_MAX; any other value,
	 * including 0, gives GAIN_MIN.
	 */
	public static Byte getGainCode(Context context){
		byte gainCode;
		switch(Storage.getGain(context)){
			case 1 :
				gainCode = Constants.GAIN_1;
				break;
			case 2 :
				gainCode = Constants.GAIN_2;
				break;
			case 3 :
				gainCode = Constants.GAIN_MAX;
				break;
			default:
				gainCode = Constants.GAIN_MIN;
				break;
		}
		return gainCode;
	}
    /**
     * Packet gain codes 8, 4 and 2 map to raw values 3, 2 and 1; every other code, such as 0 or
     * 16, falls back to GAIN_RAW_VALUE_0.
     */
    public static int getGainRawValue(int pktGainCode){
        int gainValue;
		switch (pktGainCode){
			case 8:
				gainValue = Constants.GAIN_RAW_VALUE_3;
				break;
			case 4:
				gainValue = Constants.GAIN_RAW_VALUE_2;
				break;
			case 2:
				gainValue = Constants.GAIN_RAW_VALUE_1;
				break;
			default:
				gainValue = Constants.GAIN_RAW_VALUE_0;
				break;
		}
		return gainValue;
    }
	/**
	 * The scale coefficient is the reciprocal of the raw gain value for the packet code.
	 */
	public static float getGainScaleCoeff(int pktGainCode){
		return (1f / getGainRawValue(pktGainCode));
	}
	public static byte getGainAppLevel(float pktScaleCoeff){
		byte gainCode;
		try {
			// Inverts the coefficient and rounds it: 0.0111 gives about 90.09, rounded to 90,
			// which selects GAIN_1. The fixed values 65, 90, 120 and 160 are tested before the
			// GAIN_RAW_VALUE constants, and anything unmatched falls back to GAIN_MIN.
			float coeff = Math.round(1 / pktScaleCoeff);
			if(coeff == 65){
				gainCode = Constants.GAIN_MIN;
			}else if(coeff == 90){
				gainCode = Constants.GAIN_1;
			}else if(coeff == 120){
				gainCode = Constants.GAIN_2;
			}else if(coeff == 160){
				gainCode = Constants.GAIN_MAX;
			} else if(coeff == Constants.GAIN_RAW_VALUE_0){
				gainCode = Constants.GAIN_MIN;
			}else if(coeff == Constants.GAIN_RAW_VALUE_1){
				gainCode = Constants.GAIN_1;
			}else if(coeff == Constants.GAIN_RAW_VALUE_2){
				gainCode = Constants.GAIN_2;
			}else if(coeff == Constants.GAIN_RAW_VALUE_3){
				gainCode = Constants.GAIN_MAX;
			}else{
				gainCode = Constants.GAIN_MIN;
			}
		}catch(Exception e){
			// Any exception falls back to GAIN_MIN and is recorded in Crashlytics instead of
			// reaching the caller.
			gainCode = Constants.GAIN_MIN;
			e.printStackTrace();
            /* 紀錄錯誤 */
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// The result is Utils.log(gainCode, 2) narrowed to a byte, not the GAIN constant itself.
		return (byte)Utils.log(gainCode,2);
	}
	/**
	 * Indexes of true flags select entries of SYMPTOMS_LIST, so the array may have at most its 10
	 * entries. Each match is followed by ", ", so {true,false,true} gives the alarm_Dizziness and
	 * alarm_Palpitation texts with a trailing separator.
	 */
	public static String getSymptomStr(Context context, boolean[] symptomStatus){
		if(symptomStatus == null || symptomStatus.length == 0) return "";
		StringBuilder strbSymtomList = new StringBuilder();
		for(int i=0; i<symptomStatus.length; i++){
			if(symptomStatus[i]){
				strbSymtomList.append(context.getString(SYMPTOMS_LIST[i])).append(", ");
			}
		}
		return strbSymtomList.toString();
	}

	/**
	 * Produces four IEEE 754 bytes, least significant first: 1.0f gives 00 00 80 3F.
	 */
	public static byte[] floatToBytes(float value){
		final byte[] bytes = new byte[4];
		return ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
	}
	/**
	 * Reads b[offset] through b[offset+3] as a little-endian float, the inverse of floatToBytes.
	 */
	public static float bytesToFloat(final byte[] b, final int offset){ // The unit float is 4 bytes
		return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

    /**
     * Any out-of-range argument returns 0, which cannot be told apart from a real zero. Bytes 12
     * 34 give 0x3412 = 13330 little-endian, or 0x1234 = 4660 for any other order. Four bytes with
     * the top bit set wrap to a negative int, so FF FF FF FF gives -1.
     */
    public static int bytesToInt(byte[] src, int offset, int btLength, ByteOrder endianType){
        if (src == null || src.length == 0
            || offset < 0 || offset >= src.length
            || btLength <= 0 || btLength > 4
            || offset+btLength > src.length
        )
            return 0;

        int value = 0;
        btLength = Math.min(btLength, 4);
        for (int i = 0; i < btLength; i++){
            int shift = endianType == ByteOrder.LITTLE_ENDIAN ? i*8 : (btLength-1 - i)*8;
            int N = (src[offset+i] & 0xFF) << shift;
            value += N;
        }
        return value;
    }

    /**
     * Little-endian, with b[offset] as the low byte; the array must be exactly 2 long, so {0x34,
     * 0x12} gives 4660.
     */
    public static short bytesToShort(byte[] b, int offset) {
		if (b == null || b.length != 2)
			return 0;
		int value = (b[1+offset] & 0xFF) << 8 | b[0+offset] & 0xFF;
		return (short) value;
	}

	/**
	 * Big-endian and needs at least 2 bytes from offset; {0xFF, 0xFE} gives 0xFFFE, which narrows
	 * to -2.
	 */
	public static short bytesToShortBigEndian(byte[] b, int offset){
		if (b == null || b.length-offset < 2)
			return 0;
		int value = (b[0+offset] & 0xFF) << 8 | b[1+offset] & 0xFF;
		return (short) value;
	}

    /**
     * A packet ID counts as valid when it is non-null, at least 12 characters long and not equal
     * to Config.DEFAULT_PACKET_ID.
     */
    public static boolean isValidPacketID(String pid){
        return pid != null && pid.length() >= 12 && !pid.equals(Config.DEFAULT_PACKET_ID);
    }


	public static byte CastByte(byte btrValue){
		int N = btrValue;
		return (byte)(N > 128 ? N - 256 : N);
	}
	/**
	 * Ints above 128 are shifted down by 256 before narrowing, so 200 becomes -56.
	 */
	public static byte CastByte(int N){
		return (byte)(N > 128 ? N - 256 : N);
	}
	/**
	 * Reads the byte as unsigned, so -1 gives 255.
	 */
	public static int CastByteToInt(byte btrValue){
		int unsigned_value = btrValue & 0xFF;
		return unsigned_value;
	}

	/**
	 * High byte first: 0x1234 gives {0x12, 0x34}, the layout bytesToShortBigEndian reads.
	 */
	public static byte[] shortBigEndianToBytes(short b) {
        return new byte[]{
                (byte)((b >> 8) & 0xFF),
                (byte)(b & 0xFF)
        };
    }

	/**
	 * Low byte first: 0x1234 gives {0x34, 0x12}, the layout bytesToShort reads.
	 */
	public static byte[] shortToBytes(short b) {
        return new byte[]{
                (byte)(b & 0xFF),
                (byte)((b >> 8) & 0xFF)
        };
    }

}
