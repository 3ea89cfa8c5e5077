/*
 * Smooths an ECG chunk with a recursive low-pass filter whose cutoff f0 is retuned at each sample
 * from a noise measure. Each step compares the next seven input samples with the last output,
 * moves f0 and the scale NM, and derives filter coefficients from f0 and Fs. It then mixes up to
 * three look-ahead inputs with the two previous outputs. f0 and NM are instance fields, so one
 * instance carries its adaptation from chunk to chunk, and the tails of the previous input and
 * output can seed the first two samples.
 */
package com.kc.heartlogic.dsp;

import com.kc.heartlogic.LibExHandler;

import java.util.Arrays;

public class AdaptiveMovingAverage {
    private static final String TAG = AdaptiveMovingAverage.class.getSimpleName();

    final double Af = 0.9;
    final double Ar = 0.5;
    final double p = Math.sqrt(2f);
    final double g = 1.0;
    /**
     * With p = sqrt(2) the term 2 - p*p is about zero, so c comes out close to 1.
     */
    final double c = Math.sqrt(2f / (2f - p * p + Math.sqrt(Math.pow(2f - p * p, 2) + 4f)));
    double f0min = 4.0;
    final double f0max = 40.0;
    Double NFP = 0.8d;// percent
    Double NRP = 0.1d;// percent
    final int delmax = 6;
    double NM;
    final double pi = 3.1415926;
    double f0;


    /**
     * Starts with the cutoff at f0max and NM at 2.
     */
    public AdaptiveMovingAverage(double initFrequency) {
        this.f0min = initFrequency;
        this.f0 = f0max;
        this.NM = 2;
    }
    /**
     * Returns the input array itself when it is null or shorter than three samples.
     */
    public double[] main(double[] ecgseg, int Fs, double[] previousEcg, double[] previousItterationECGFAMA) {

        if (ecgseg == null) {
            return ecgseg;
        }

        try {

            if (ecgseg.length < 3) {
                return ecgseg;
            }

            boolean hasEnoughDataFromPrevious = previousEcg != null && previousEcg.length > 2 && previousItterationECGFAMA != null && previousItterationECGFAMA.length > 2;

            int i = 0;
            int n = ecgseg.length;

            // X,Y = input and output signal
            double[] aEcg = Arrays.copyOf(ecgseg, ecgseg.length);

            if (!hasEnoughDataFromPrevious) {
                // Without history the first two outputs stay copies of the input, since each step
                // needs two earlier outputs.
                i = 2;
            }

            for (; i < n; i++) {

                double NS = 0.0;
                int k = 0; // 0 to delmax+1

                while (k <= delmax) {

                    // Look-ahead indexes are clamped to the last sample, so near the end the same
                    // value is counted several times.
                    double sm1 = ecgseg[Math.max(0,Math.min(i+k,n-1))];// j=i+k
                    double sm2;

                    if(i-1 < 0 && hasEnoughDataFromPrevious)
                    {
                        sm2 = previousItterationECGFAMA[previousItterationECGFAMA.length + (i-1)];
                    }
                    else
                    {
                        sm2 = aEcg[i-1];
                    }

                    NS += 120*f0min*(Math.abs(sm1 - sm2))/ 7.d;
                    k+=1;
                }

                // Noise medum value ?
                double _NM = Math.max(Math.max(f0min, 0.9 * f0), NS / NM);

                // Frequency noise value - first is NM?
                f0 = Math.min(Math.min(f0max, (f0 / Ar)), _NM);

                // NM grows by at most 0.1% per sample. When f0 equals f0min the factor is 1 -
                // 0.8/100, so NM shrinks by 0.8%, and it never drops below 0.3.
                _NM =  NM * (1.0 + Math.min(NRP,(f0/f0min) - 1.0 - NFP) / 100.0);
                NM =  Math.max(0.3, _NM);

                // Alpha AND gamma AND beta
                double omega = Math.tan(c * pi * f0 / Fs);
                double omega2 = omega * 1.0 * omega;
                double alpha_ = omega2 / (p * omega + 1.0 + omega2);
                double beta_ = 2. * alpha_;
                double gamma_ = (1.0 / omega2 - 1.0) * beta_;
                // Delta makes the five weights sum to one, so a constant input gives the same
                // constant output.
                double delta_ = 1.0 - alpha_ - beta_ - alpha_ - gamma_;

                // # Future boundary
                int del = (int)Math.min(Math.min(6L, Math.round(Fs * 0.24 / f0)), n - 1 - i);

                int del1,del2;
                del1 = del-1;
                del2 = del-2;

                try {
                    // For the first two samples with history, negative offsets read from the ends
                    // of previousEcg and previousItterationECGFAMA.
                    double sum1 = alpha_ * (((i < 2 && hasEnoughDataFromPrevious) && i + del < 0) ? previousEcg[previousEcg.length + (i + del)] : ecgseg[i + del]);
                    double sum2 = beta_ * (((i < 2 && hasEnoughDataFromPrevious) && i + del1 < 0) ? previousEcg[previousEcg.length + (i + del1)] : ecgseg[i + del1]);
                    double sum3 = alpha_ * (((i < 2 && hasEnoughDataFromPrevious) && i + del2 < 0) ? previousEcg[previousEcg.length + (i + del2)] : ecgseg[i + del2]);
                    double sum4 = gamma_ * ((hasEnoughDataFromPrevious && i - 1 < 0) ? previousItterationECGFAMA[previousItterationECGFAMA.length + (i - 1)] : aEcg[i - 1]);
                    double sum5 = delta_ * ((hasEnoughDataFromPrevious && i - 2 < 0) ? previousItterationECGFAMA[previousItterationECGFAMA.length + (i - 2)] : aEcg[i - 2]);
                    aEcg[i] = sum1 + sum2 + sum3 + sum4 + sum5;
                }
                catch (Exception ioobe)
                {
                    ioobe.printStackTrace();
                    LibExHandler.addExData(TAG, ioobe, "AdaptiveMovingAverage");
                    // If any index falls outside its array, that output sample falls back to the
                    // input sample.
                    aEcg[i] = ecgseg[i];
                    continue;
                }

            }


            return aEcg;

        }
        catch (Exception ex1)
        {
            ex1.printStackTrace();
            LibExHandler.addExData(TAG, ex1, "AdaptiveMovingAverage");
        }

        return ecgseg;
    }

}
