/*
 * Sample bit widths; Val() returns the width in bits, 8 or 12.
 */
package com.dallatec.ecgproject.utility;

public enum ECG_SAMPLE_RESOLUTION {
	BIT_8(8), BIT_12(12);
	private int sampleRes;
	private ECG_SAMPLE_RESOLUTION(int sampleRes) {
		this.sampleRes = sampleRes;
	}
	
	public int Val() {
		return sampleRes;
	}
}
