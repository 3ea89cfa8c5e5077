package com.kc.heartlogic.wdenoise;

import com.kc.heartlogic.wavelet.WaveletDenoiser;

/**
 * Empirical Bayes wavelet denoising (after Johnstone and Silverman): each level of detail
 * coefficients, divided by the noise level, is taken as a sparse mean plus unit normal noise. The
 * prior of a mean is zero with probability 1 - w and else exponential (Laplace, a = 0.5) or
 * quasi-Cauchy; w is chosen per level by marginal maximum likelihood. A coefficient becomes the
 * posterior median, the posterior mean, or itself where the posterior median is not zero (hard).
 * The trace comes back at its own length.
 */
public class ebayesdenoiseexample {
    private static final int LEVELS = 3;
    private static final double LAPLACE_A = 0.5;
    private static final double STEP = 0.05, SPAN = 12;

    private enum Rule { MEDIAN, MEAN, HARD }

    public static double[] cauchyDenoisingWithDefaultValues(double[] x) {
        return denoise(x, false, Rule.MEDIAN);
    }

    public static double[] exphardDenoisingWithDefaultValues(double[] x) {
        return denoise(x, true, Rule.HARD);
    }

    public static double[] exponentialDenoisingWithDefaultValues(double[] x) {
        return denoise(x, true, Rule.MEDIAN);
    }

    public static double[] postmeanDenoisingWithDefaultValues(double[] x) {
        return denoise(x, true, Rule.MEAN);
    }

    private static double[] denoise(double[] x, boolean laplace, Rule rule) {
        int levels = Math.max(1, Math.min(LEVELS, (int) (Math.log(Math.max(2, x.length)) / Math.log(2)) - 1));
        double[][] c = WaveletDenoiser.decompose(x, levels);
        double sigma = WaveletDenoiser.noiseSigma(c[0]);
        if (sigma <= 0)
            return x.clone();
        for (int level = 0; level < levels; level++) {
            double[] z = c[level];
            for (int i = 0; i < z.length; i++)
                z[i] /= sigma;
            double w = weight(z, laplace);
            for (int i = 0; i < z.length; i++)
                z[i] = sigma * shrink(z[i], w, laplace, rule);
        }
        return WaveletDenoiser.reconstruct(c, x.length);
    }

    private static double phi(double x) {
        return Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
    }

    /** Upper tail of the standard normal (Numerical Recipes' erfc, 1.2e-7). */
    private static double upperTail(double x) {
        double z = Math.abs(x / Math.sqrt(2)), t = 1 / (1 + z / 2);
        double erfc = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        return x >= 0 ? erfc / 2 : 1 - erfc / 2;
    }

    private static double prior(double mu, boolean laplace) {
        double u = Math.abs(mu);
        if (laplace)
            return LAPLACE_A / 2 * Math.exp(-LAPLACE_A * u);
        // quasi-Cauchy: (2 pi)^-1/2 (1 - |u| Phi~(|u|) / phi(u)); the ratio's tail is 1/|u| - 1/|u|^3
        double ratio = u < 8 ? upperTail(u) / phi(u) : 1 / u - 1 / (u * u * u);
        return Math.max(0, (1 - u * ratio)) / Math.sqrt(2 * Math.PI);
    }

    /** The nonzero part's marginal density at x, by summing over a grid of means. */
    private static double marginal(double x, boolean laplace) {
        double g = 0;
        for (double mu = x - SPAN; mu <= x + SPAN; mu += STEP)
            g += prior(mu, laplace) * phi(x - mu) * STEP;
        return g;
    }

    private static double weight(double[] z, boolean laplace) {
        double[] g = new double[z.length], f = new double[z.length];
        for (int i = 0; i < z.length; i++) {
            g[i] = marginal(z[i], laplace);
            f[i] = phi(z[i]);
        }
        double best = 1, bestLikelihood = -Double.MAX_VALUE;
        for (int k = 1; k <= 200; k++) {
            double w = Math.pow(10, -4 + 4 * k / 200.0), likelihood = 0;
            for (int i = 0; i < z.length; i++)
                likelihood += Math.log((1 - w) * f[i] + w * g[i] + 1e-300);
            if (likelihood > bestLikelihood) {
                bestLikelihood = likelihood;
                best = w;
            }
        }
        return best;
    }

    private static double shrink(double x, double w, boolean laplace, Rule rule) {
        double atom = (1 - w) * phi(x);
        double total = atom, mean = 0;
        int steps = (int) (2 * SPAN / STEP) + 1;
        double[] mass = new double[steps];
        for (int k = 0; k < steps; k++) {
            double mu = x - SPAN + k * STEP;
            mass[k] = w * prior(mu, laplace) * phi(x - mu) * STEP;
            total += mass[k];
            mean += mu * mass[k];
        }
        if (rule == Rule.MEAN)
            return mean / total;
        // posterior median: walk up the means, the atom at zero counted where zero is passed
        double half = total / 2, cumulative = 0, median = 0;
        boolean atomCounted = false;
        for (int k = 0; k < steps; k++) {
            double mu = x - SPAN + k * STEP;
            if (!atomCounted && mu >= 0) {
                cumulative += atom;
                atomCounted = true;
                if (cumulative >= half) {
                    median = 0;
                    break;
                }
            }
            cumulative += mass[k];
            if (cumulative >= half) {
                median = mu;
                break;
            }
        }
        if (rule == Rule.HARD)
            return median == 0 ? 0 : x;
        return median;
    }
}
