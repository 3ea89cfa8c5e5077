package com.dallatec.ecgproject.services;

/** Synthetic ECG in millivolts at 200 Hz: P, QRS and T waves as Gaussians. */
public class Traces {
    public static float[] ecg(int bpm, int seconds) {
        float[] x = new float[200 * seconds];
        double rr = 60.0 / bpm;
        for (double t0 = 0.5 - rr; t0 < seconds + 1; t0 += rr)
            for (int i = 0; i < x.length; i++) {
                double t = i / 200.0 - t0;
                x[i] += (float) (0.15 * g(t + 0.2, 0.025) + 1.2 * g(t, 0.012) - 0.2 * g(t - 0.03, 0.01) + 0.3 * g(t - 0.3, 0.05));
            }
        return x;
    }

    static double g(double t, double sigma) {
        return Math.exp(-t * t / (2 * sigma * sigma));
    }
}
