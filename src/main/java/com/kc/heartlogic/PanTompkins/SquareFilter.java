/*
 * Produces a new list of the squared samples, leaving the input list untouched.
 */
package com.kc.heartlogic.PanTompkins;

import java.util.ArrayList;

/**
 * Squares each sample.
 */
public class SquareFilter {
    public ArrayList<Double> execute(ArrayList<Double> signal) {
        ArrayList<Double> result = new ArrayList<>();
        // A null element throws here while unboxing.
        for (double value : signal)
            result.add(value * value);
        return result;
    }
}
