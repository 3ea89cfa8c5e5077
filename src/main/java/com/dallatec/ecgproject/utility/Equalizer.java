package com.dallatec.ecgproject.utility;

import android.util.Log;

import java.util.Arrays;

public class Equalizer {

    private static final double DECAY_FACTOR = 0.995;
    /**
     * The state is static, so all callers share one filter history across calls.
     */
    private static boolean isFirstSignal = true;
    private static int x_1 = 0;
    private static double y_1 = 0;
    private static float integral = 0;


    /**
     * Filters the samples, keeping the filter state between calls.
     *
     * @param input
     *            Input samples
     * @param size
     *            Number of samples to process
     * @return the filtered samples
     */
    public static int[] eqFilter(int[] input, int size){
        int[] filteredArray = new int[size];
        // The first call seeds x_1 with input[0], so the first difference is zero; input must then
        // hold at least one sample.
        if (isFirstSignal) {
            isFirstSignal = false;
            x_1 = input[0];
        }
        double yn;
        // input needs at least size elements.
        for (int i=0; i<size; i++) {
            yn = 0.9975*input[i] - 0.9975 *x_1 + DECAY_FACTOR*y_1;
            integral += yn;
            filteredArray[i] =  ((int)Math.round(input[i] +  (0.03) *integral))-300;
            y_1 = yn;
            x_1 = input[i];
        }
        Log.d(Equalizer.class.getSimpleName(), Arrays.toString(input)+"\n"+Arrays.toString(filteredArray));
        return filteredArray;
    }


}
