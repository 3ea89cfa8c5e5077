package com.kc.heartlogic;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ArrayListHelper {
	/**
	 * get average num from an Arraylist (or any number array by casting to List<T>)
	 * @param arrayList
	 * @param <T>
	 * @return
	 */
	public static <T> float avg(List<T> arrayList) {
		// Returns 0 for a null or empty list, the same as a list that averages to zero.
		float result = 0;
		if (arrayList==null || arrayList.size()==0) {
			return result;
		} else {
			for (int i=0; i<arrayList.size(); i++) {
				// Each element goes through its string form, so any element whose text
				// Float.parseFloat rejects (including null, as "null") throws
				// NumberFormatException.
				result += Float.parseFloat(""+arrayList.get(i));
			}
			result = result/(float) arrayList.size();
		}

		return result;
	}
	
	
	public static float[] getMinMax_ignoreFakes(float[] data) {
		// If data is null, empty or all 40s, the result stays {Float.MAX_VALUE, -Float.MAX_VALUE}.
		float maxValue = -Float.MAX_VALUE;
		float minValue = Float.MAX_VALUE;

		if (data!=null && data.length>0) {
			for (int i=0; i<data.length; i++)
				// 40 marks a fake packet value
				if (data[i]!=40.0f) {
					maxValue = Math.max(maxValue, data[i]);
					minValue = Math.min(minValue, data[i]);
				}
		}
		
		// Result layout is [0] = min, [1] = max.
		float[] minMax = new float[2];
		minMax[0] = minValue;
		minMax[1] = maxValue;
		
		return minMax;
	}
	
	
	
	public static float avg(float[] data) {
		float result = 0;
		for (float value : data)
			result += value;
		return data.length == 0 ? 0 : result / data.length;
	}

	/**
	 * Mean of the values other than the fake-packet marker 40; 0 when there are none.
	 */
	public static <T extends Number> float avg_ignoreFake(T[] data) {
		float sum = 0;
		int count = 0;
		for (T value : data) {
			if (value != null && value.floatValue() != 40.0f) {
				sum += value.floatValue();
				count++;
			}
		}
		return count == 0 ? 0 : sum / count;
	}

	/**
	 * [0] = min, [1] = max; minMaxIndex, when given, receives their indices in the same order.
	 */
	public static float[] getMinMax(float[] data, int[] minMaxIndex) {
		float[] minMax = {Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i < data.length; i++) {
			if (data[i] < minMax[0]) {
				minMax[0] = data[i];
				if (minMaxIndex != null) minMaxIndex[0] = i;
			}
			if (data[i] > minMax[1]) {
				minMax[1] = data[i];
				if (minMaxIndex != null) minMaxIndex[1] = i;
			}
		}
		return minMax;
	}

	public static float[] getMinMax(float[] data) {
		return getMinMax(data, null);
	}

	/**
	 * The same as getMinMax_ignoreFakes(float[]) for chart values: [0] = min, [1] = max.
	 */
	public static double[] getMinMax_ignoreFakes(Collection<Double> data) {
		double[] minMax = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (Double value : data) {
			if (value != 40.0) {
				minMax[0] = Math.min(minMax[0], value);
				minMax[1] = Math.max(minMax[1], value);
			}
		}
		return minMax;
	}

	/**
	 * Index of the first element at or after fromIndex that is at least value, or -1.
	 */
	public static int indexOf(List<Double> list, double value, int fromIndex) {
		for (int i = fromIndex; i < list.size(); i++) {
			if (list.get(i) >= value)
				return i;
		}
		return -1;
	}

	/**
	 * Largest element at or after fromIndex.
	 */
	public static double maxOf(List<Double> list, int fromIndex) {
		double max = -Double.MAX_VALUE;
		for (int i = fromIndex; i < list.size(); i++)
			max = Math.max(max, list.get(i));
		return max;
	}

	public static float[] getColumn(float[][] table, int column) {
		float[] result = new float[table.length];
		for (int i = 0; i < table.length; i++)
			result[i] = table[i][column];
		return result;
	}

	public static double[] convertFloatsToDoubles(float[] data) {
		double[] result = new double[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = data[i];
		return result;
	}

	public static float[] convertDoublesToFloats(double[] data) {
		float[] result = new float[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (float) data[i];
		return result;
	}


	/**
	 * it works like this Join("\r\n", list) 
	 * @param delimiter
	 * @param list
	 * @return
	 */
	public static String Join(String delimiter, List<String> list){
		String join = "";
		if(list!=null && list.size()!=0){
			for(int i = 0; i < list.size(); i++){
				join += list.get(i) + delimiter;
			}            
			// Drops the trailing delimiter, e.g. ["a","b"] with "," builds "a,b," and returns
			// "a,b".
			return join.substring(0,join.length() - delimiter.length());
		}else {
			return "";
		}
	}
	
	
	/**
	 * formats an array in a column style
	 * 1\r\n
	 * 2\r\n
	 * 3
	 * @param array
	 * @return
	 */
	public static String ArrayToColumnBasedString(Object[] array){
		// Commas inside an element's own text also become line breaks.
		return ArrayUtils.toString(array)
				.replace("[", "")
				.replace("]", "")
				.replace("{", "")
				.replace("}", "")
				.replace(",", "\r\n");
	}
	
	
	/**
	 * formats an array in a row style
	 * @param array
	 * @return
	 */
	public static String ArrayToRowBasedString(Object[] array){
		// Keeps the commas, e.g. {1,2,3} becomes "1,2,3".
		return ArrayUtils.toString(array)
				.replace("[", "")
				.replace("]", "")
				.replace("{", "")
				.replace("}", "");
	}
	
	
	
	/**
	 * returns
	 * [false, true, true, false, false] ---> 0,1,1,0,0
	 * @param boolDataArray
	 * @return
	 */
	public static String ArrayToString01(boolean[] boolDataArray) {
		if(boolDataArray==null || boolDataArray.length==0) return "";
		// Spaces are removed first, so "[false, true]" becomes "0,1".
		String result =  Arrays.toString(boolDataArray).replace(" ", "")
				.replace("[","")
				.replace("]","")
				.toLowerCase()
				.replace("true","1")
				.replace("false","0");
				
		return result;
	}
	
	
	/**
	 * takes
	 * 0,1,1,0,0
	 * and converts to array of booleans
	 * [false, true, true, false, false]
	 * @param StringDataArray
	 * @return
	 */
	public static boolean[] String01ToArray(String StringDataArray) {
		if(StringDataArray==null || StringDataArray.length()==0) return new boolean[0];
		// Accepts both "0,1" and "[false, true]" forms.
		String result =  StringDataArray.replace(" ", "")
				.replace("[","")
				.replace("]","")
				.toLowerCase()
				.replace("true","1")
				.replace("false","0");
		
		
		// split drops trailing empty tokens, so "1,0," yields two entries.
		String[] stringBoolArray = result.split(",");
		boolean[] resultArray = new boolean[stringBoolArray.length];
		for (int i=0; i<stringBoolArray.length; i++) {
			// Any token other than "1", including blanks, becomes false.
			if (stringBoolArray[i].equals("1")) 
				resultArray[i] = true;
			else
				resultArray[i] = false;
		}
		
				
		return resultArray;
	}
	
	
	/**
	 * data must be non-null. Hex form is space-separated, e.g. {-1} gives "FF "; decimal form is
	 * unsigned with a trailing comma, giving "255,".
	 */
	public static String ArrayToString(byte[] data, boolean asHex) {
		
		String result = "";
		for (int i=0; i<data.length; i++) {
			if (asHex)
				result +=  String.format("%02X ", data[i]);
			else
				result +=  (data[i]&0xff) + ",";
		}
		
		return result;
		
	}
	
	
	public static String ArrayToString(int[] data, boolean asHex) {
		
		String result = "";
		for (int i=0; i<data.length; i++) {
			// Hex entries end in " ,", e.g. -1 gives "FFFFFFFF ,".
			if (asHex)
				result +=  String.format("%08X ", data[i]) + ",";
			else
				result +=  data[i] + ",";
		}
		
		return result;
		
	}
}
