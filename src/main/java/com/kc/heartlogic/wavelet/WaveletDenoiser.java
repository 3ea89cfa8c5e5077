package com.kc.heartlogic.wavelet;

/**
 * Wavelet denoising of a trace of any length: a Daubechies-4 transform, soft thresholding of the
 * detail coefficients at the universal threshold, and the inverse transform. Samples equal to the
 * fake-packet marker 40 come back as they were.
 */
public class WaveletDenoiser {
    private static final double S3 = Math.sqrt(3), NORM = 4 * Math.sqrt(2);
    private static final double[] LOW = {(1 + S3) / NORM, (3 + S3) / NORM, (3 - S3) / NORM, (1 - S3) / NORM};
    private static final double[] HIGH = {LOW[3], -LOW[2], LOW[1], -LOW[0]};

    public float[] Run(float[] samples, int sampleRate) {
        double[] x = new double[samples.length];
        double last = 0;
        for (int i = 0; i < samples.length; i++) {
            // a lost sample takes the value before it, so that it adds no edge of its own
            if (samples[i] != 40f)
                last = samples[i];
            x[i] = last;
        }
        // noise lies above about 25 Hz: 2 levels at 200 Hz
        int levels = Math.max(1, (int) Math.floor(Math.log(sampleRate / 50.0) / Math.log(2)));
        double[][] coefficients = decompose(x, levels);
        double sigma = noiseSigma(coefficients[0]);
        double threshold = sigma * Math.sqrt(2 * Math.log(Math.max(2, samples.length)));
        for (int level = 0; level < levels; level++) {
            double[] d = coefficients[level];
            for (int i = 0; i < d.length; i++)
                d[i] = Math.signum(d[i]) * Math.max(0, Math.abs(d[i]) - threshold);
        }
        double[] y = reconstruct(coefficients, samples.length);
        float[] result = new float[samples.length];
        for (int i = 0; i < result.length; i++)
            result[i] = samples[i] == 40f ? 40f : (float) y[i];
        return result;
    }

    /**
     * Noise level from the finest details: median absolute value / 0.6745.
     */
    public static double noiseSigma(double[] finestDetails) {
        double[] a = new double[finestDetails.length];
        for (int i = 0; i < a.length; i++)
            a[i] = Math.abs(finestDetails[i]);
        java.util.Arrays.sort(a);
        return a.length == 0 ? 0 : a[a.length / 2] / 0.6745;
    }

    /**
     * The trace, mirrored at its end to a multiple of 2^levels, split into levels: [0..levels-1]
     * hold the details, finest first, and [levels] the approximation.
     */
    public static double[][] decompose(double[] x, int levels) {
        int block = 1 << levels;
        int n = Math.max(block, (x.length + block - 1) / block * block);
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            int j = i;
            if (x.length > 0)
                while (j >= x.length)
                    j = Math.max(0, 2 * x.length - 2 - j);
            a[i] = x.length == 0 ? 0 : x[j];
        }
        double[][] result = new double[levels + 1][];
        for (int level = 0; level < levels; level++) {
            int half = a.length / 2;
            double[] approx = new double[half], detail = new double[half];
            for (int k = 0; k < half; k++) {
                for (int t = 0; t < 4; t++) {
                    double v = a[(2 * k + t) % a.length];
                    approx[k] += LOW[t] * v;
                    detail[k] += HIGH[t] * v;
                }
            }
            result[level] = detail;
            a = approx;
        }
        result[levels] = a;
        return result;
    }

    /**
     * Inverse of decompose, cut to length samples.
     */
    public static double[] reconstruct(double[][] coefficients, int length) {
        int levels = coefficients.length - 1;
        double[] a = coefficients[levels];
        for (int level = levels - 1; level >= 0; level--) {
            double[] detail = coefficients[level];
            double[] up = new double[a.length * 2];
            for (int k = 0; k < a.length; k++) {
                for (int t = 0; t < 4; t++) {
                    up[(2 * k + t) % up.length] += LOW[t] * a[k] + HIGH[t] * detail[k];
                }
            }
            a = up;
        }
        return java.util.Arrays.copyOf(a, length);
    }
}
