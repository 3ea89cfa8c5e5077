package com.kc.heartlogic.PanTompkins;

import java.util.ArrayList;

/**
 * Five-point derivative of Pan and Tompkins: y(n) = (2x(n) + x(n-1) - x(n-3) - 2x(n-4)) / 8,
 * with samples before the start taken as the first one.
 */
public class DerivativeFilter {
    public ArrayList<Double> execute(ArrayList<Double> signal) {
        ArrayList<Double> result = new ArrayList<>();
        for (int n = 0; n < signal.size(); n++) {
            result.add((2 * at(signal, n) + at(signal, n - 1) - at(signal, n - 3) - 2 * at(signal, n - 4)) / 8.0);
        }
        return result;
    }

    private static double at(ArrayList<Double> signal, int n) {
        return signal.get(Math.max(0, n));
    }
}
