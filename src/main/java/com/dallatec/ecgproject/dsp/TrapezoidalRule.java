/*
 * Approximates the integral of the standard normal density over [a, b] with the composite
 * trapezoidal rule; main reads the bounds from its arguments and logs the result for 1000
 * intervals.
 */
package com.dallatec.ecgproject.dsp;

import android.util.Log;

//TODO add to readmi of project
//todo verify the lib for integral

public class TrapezoidalRule {
    private static final String TAG = "TrapezoidalRule";
    static double f(double a) {
        return Math.exp(-a*a/2.0)/Math.sqrt(2*Math.PI);
    }

    static double integrate(double a, double b, int N) {
        // Endpoints count half; interior points count fully.
        double h = (b-a)/N, s = 0.5*(f(a) +f(b));
        for (int i = 1; i < N; i++)
            s += f(a+i*h);
        return s*h;
    }

    public static void main (String args[]) {
        double a = Double.parseDouble(args[0]);
        double b = Double.parseDouble(args[1]);
        Log.d(TAG, "Result: "+integrate(a,b,1000));
    }
}
