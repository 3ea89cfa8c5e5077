/*
 * Smooths one buffer of float samples with the method picked by SMOOTH_TYPE, treating the value 40
 * as a lost sample. Run copies the input, fills lost runs with neighbour values for the adaptive
 * moving average types, hands the copy to the chosen smoother, then for the wavelet-denoise and
 * adaptive types writes 40 back at lost positions and restores the unsmoothed input around them.
 * The adaptive moving average path keeps state between calls: a filter object and a slice of the
 * previous raw and filtered samples, which are rebuilt whenever the smoothing type changes.
 */
package com.kc.heartlogic.dsp;

import android.content.Context;
import android.util.Log;

import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.LibExHandler;
import com.kc.heartlogic.wavelet.WaveletDenoiser;
import com.kc.heartlogic.wdenoise.ebayesdenoiseexample;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class Smoother {
    /**
     * The two adaptive types differ only in the minimum cutoff passed to the filter, 2.5 or 4.
     */
    public enum SMOOTH_TYPE {
        NONE, MOVING_AVERAGE, PY_WAVELET, JWAVE, WDENOISE_CAUCHY, WDENOISE_EXPHARD, WDENOISE_EXPONENTIAL, WDENOISE_POSTMEAN, ADAPTIVE_MOVING_AVERAGE25, ADAPTIVE_MOVING_AVERAGE4;
    }

    private static final String TAG = "Smoother";

    /**
     * getAMAMinCutOff(NONE) falls to the default of 4, so the first filter matches
     * ADAPTIVE_MOVING_AVERAGE4; lastSmoothType starts null, so the first adaptive call in Run
     * re-initialises anyway.
     */
    public Smoother(Context context, int ama_keepHistoryFromInclusive, int ama_keepHistoryToExclusive) {
        initAMAParams(ama_keepHistoryFromInclusive, ama_keepHistoryToExclusive, getAMAMinCutOff(SMOOTH_TYPE.NONE));  // <=> SMOOTH_TYPE.ADAPTIVE_MOVING_AVERAGE4
        this.context = context;
    }

    private static boolean isWDenoiseType(SMOOTH_TYPE smoothType) {
        switch (smoothType) {
            case WDENOISE_EXPHARD:
            case WDENOISE_CAUCHY:
            case WDENOISE_EXPONENTIAL:
            case WDENOISE_POSTMEAN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks the types that get lost-sample reconstruction before smoothing and the lost-sample
     * restoration after it.
     */
    private static boolean isAMAType(SMOOTH_TYPE smoothType) {
        switch (smoothType) {
            case ADAPTIVE_MOVING_AVERAGE4:
            case ADAPTIVE_MOVING_AVERAGE25:
                return true;
            default:
                return false;
        }
    }

    private static double getAMAMinCutOff(SMOOTH_TYPE smoothType) {
        switch (smoothType) {
            case ADAPTIVE_MOVING_AVERAGE25:
                return 2.5;
            default:
                return 4;
        }
    }

    /**
     * Set in Run's finally block after every non-empty call; a change of adaptive type triggers
     * initAMAParams.
     */
    SMOOTH_TYPE lastSmoothType = null;

    // Params for Adaptive moving average
    AdaptiveMovingAverage ama;
    /**
     * Index range, within each call's samples, of the part remembered as history for the next
     * call.
     */
    int ama_keepHistoryFromInclusive, ama_keepHistoryToExclusive;
    /**
     * Raw and filtered history slices from the last runAMA call; null until the first call or
     * after initAMAParams.
     */
    double[] ama_previousECG = null, ama_previousECGF = null;

    Context context;

    /**
     * Replaces the filter and drops the history, so values filtered under another cutoff never
     * feed the next call.
     */
    private void initAMAParams(int ama_keepHistoryFromInclusive, int ama_keepHistoryToExclusive, double ama_minCutOff) {
        ama = new AdaptiveMovingAverage(ama_minCutOff);
        ama_previousECG = null;
        ama_previousECGF = null;
        this.ama_keepHistoryFromInclusive = ama_keepHistoryFromInclusive;
        this.ama_keepHistoryToExclusive = ama_keepHistoryToExclusive;
    }

    private double[] runAMA(Float[] samples, int sampleRate, double ama_minCutOff) {

        // With no usable history the filter is rebuilt, so a run after an empty slice starts
        // fresh.
        if (ama_previousECG == null || ama_previousECGF == null || ama_previousECG.length == 0 || ama_previousECGF.length == 0) {
            ama = new AdaptiveMovingAverage(ama_minCutOff);
        }

        double[] ecg = ArrayListHelper.convertFloatsToDoubles(ArrayUtils.toPrimitive(samples));

        // by providing previous sample values and filtered values, parameter estimation can be done better than default parameters
        double[] ecgf = ama.main(ecg, sampleRate, ama_previousECG, ama_previousECGF);

        // only remembering the middle part
        int safeIndexFrom = Math.max(0, Math.min(this.ama_keepHistoryFromInclusive, ecg.length - 1));
        // Both bounds are clamped to the current buffer, e.g. keep range 100 to 400 on 300 samples
        // gives indices 100 to 299.
        int safeIndexTo = Math.min(this.ama_keepHistoryToExclusive, ecg.length);

        Log.i(TAG, "ama_keepHistoryFromInclusive: " + ama_keepHistoryFromInclusive + ", ama_keepHistoryToExclusive: " + ama_keepHistoryToExclusive);
        Log.i(TAG, "safeIndexFrom: " + safeIndexFrom + ", safeIndexTo: " + safeIndexTo);
        Log.i(TAG, "ama_previousECG: " + Arrays.toString(this.ama_previousECG));
        Log.i(TAG, "ama_previousECGF: " + Arrays.toString(this.ama_previousECGF));

        // ArrayUtils.subarray returns an empty array when safeIndexTo is not above safeIndexFrom,
        // which makes the next call rebuild the filter.
        this.ama_previousECG = ArrayUtils.subarray(ecg, safeIndexFrom, safeIndexTo);
        this.ama_previousECGF = ArrayUtils.subarray(ecgf, safeIndexFrom, safeIndexTo);

        return ecgf;
    }

    /**
     * Returns a new array of the same length for every smoother shown; on an exception it returns
     * the working copy of the input instead.
     */
    public Float[] Run(Float[] input, int sampleRate, float smallTolerance, SMOOTH_TYPE smoothType) {

        Float[] output = null;

        if (input == null || input.length == 0)
            return new Float[0];

        // The copy keeps the caller's array untouched by the reconstruction below and by the NONE
        // case returning it.
        input = ArrayUtils.clone(input);

        if (isAMAType(smoothType)) {
            //Reconstruct loss data (40 marks a lost sample)
            {
                // Counts each run of 40s and, at the first readable sample after it, fills the run
                // with the mean of its two neighbours, e.g. 10, 40, 40, 20 becomes 10, 15, 15, 20.
                int lossBackwardCount = 0;
                boolean meetLoss = false;
                for (int i = 0; i < input.length; i++) {
                    if (input[i] != 40.0F) {
                        if (meetLoss) {
                            int leftLossIndex = i - lossBackwardCount - 1;
                            // A run at the very start has no left neighbour and stays at 40, so
                            // only such leading runs reach the restoration step below for the
                            // adaptive types.
                            if (leftLossIndex >= 0) {
                                float leftLossValue = input[leftLossIndex];
                                float rightLossValue = input[i];
                                float lossVal = (leftLossValue + rightLossValue) / 2;
                                for (int j=1; j<=lossBackwardCount; j++) {
                                    int lossIndex = i - j;
                                    input[lossIndex] = lossVal;
                                }
                                Log.e(TAG, "LOSS RECONSTRUCTED - lossBackwardCount:"+lossBackwardCount+", i:"+i+", reconstructedPoint:"+lossVal);
                            }
                        }
                        meetLoss = false;
                        lossBackwardCount = 0;
                    } else {
                        lossBackwardCount++;
                        meetLoss = true;
                    }
                }
                // A run reaching the end is filled with its left neighbour, since averaging it
                // with itself gives the same value.
                int i = input.length;   // one past the last: a trailing run has no right neighbour
                if (meetLoss) {
                    int leftLossIndex = i - lossBackwardCount - 1;
                    if (leftLossIndex >= 0) {
                        float leftLossValue = input[leftLossIndex];
                        float rightLossValue = leftLossValue;
                        float lossVal = (leftLossValue + rightLossValue) / 2;
                        for (int j=1; j<=lossBackwardCount; j++) {
                            int lossIndex = i - j;
                            input[lossIndex] = lossVal;
                        }
                        Log.e(TAG, "LOSS RECONSTRUCTED - lossBackwardCount:"+lossBackwardCount+", i:"+i+", reconstructedPoint:"+lossVal);
                    }
                }
            }
        }


        output = new Float[input.length];
        try {
            // Stays true only for the wavelet-denoise and adaptive cases, whose output is not
            // checked for lost samples elsewhere.
            boolean recoverLossPoints = true;

            switch (smoothType) {
                case NONE:
                    output = input;
                    recoverLossPoints = false;
                    break;

                case MOVING_AVERAGE:
                    // The shown MovingAverage.exec already puts lost samples back unchanged, so no
                    // restoration is needed here.
                    output = MovingAverage.exec(input, 3, smallTolerance);

                    recoverLossPoints = false;
                    break;

                case PY_WAVELET:
                    output = ArrayUtils.toObject(new WaveletDenoiser().Run(ArrayUtils.toPrimitive(input), sampleRate));
                    recoverLossPoints = false;
                    break;

                case JWAVE:
                    recoverLossPoints = false;
                    break;

                case WDENOISE_CAUCHY: {
                    double[] denoised = ebayesdenoiseexample.cauchyDenoisingWithDefaultValues(ArrayListHelper.convertFloatsToDoubles(ArrayUtils.toPrimitive(input)));
                    output = ArrayUtils.toObject(ArrayListHelper.convertDoublesToFloats(denoised));
                }
                break;
                case WDENOISE_EXPHARD: {

                    double[] denoised = ebayesdenoiseexample.exphardDenoisingWithDefaultValues(ArrayListHelper.convertFloatsToDoubles(ArrayUtils.toPrimitive(input)));
                    output = ArrayUtils.toObject(ArrayListHelper.convertDoublesToFloats(denoised));
                }
                break;
                case WDENOISE_EXPONENTIAL: {
                    double[] denoised = ebayesdenoiseexample.exponentialDenoisingWithDefaultValues(ArrayListHelper.convertFloatsToDoubles(ArrayUtils.toPrimitive(input)));
                    output = ArrayUtils.toObject(ArrayListHelper.convertDoublesToFloats(denoised));
                }
                break;
                case WDENOISE_POSTMEAN: {
                    double[] denoised = ebayesdenoiseexample.postmeanDenoisingWithDefaultValues(ArrayListHelper.convertFloatsToDoubles(ArrayUtils.toPrimitive(input)));
                    output = ArrayUtils.toObject(ArrayListHelper.convertDoublesToFloats(denoised));
                }
                break;

                case ADAPTIVE_MOVING_AVERAGE4:
                case ADAPTIVE_MOVING_AVERAGE25:
                    // The filter and history are rebuilt only when the type differs from the
                    // previous call, so consecutive calls of one type share history.
                    if (this.lastSmoothType == null || this.lastSmoothType != smoothType) {
                        // re-init params once
                        initAMAParams(ama_keepHistoryFromInclusive, ama_keepHistoryToExclusive, getAMAMinCutOff(smoothType));
                    }
                    output = ArrayUtils.toObject(ArrayListHelper.convertDoublesToFloats(runAMA(input, sampleRate, getAMAMinCutOff(smoothType))));
                    break;
            }

            // Indexes input and output together, which relies on the smoother returning as many
            // samples as it received.
            if (recoverLossPoints) {
                // recover loss points
                for (int i = 0; i < output.length; i++) {
                    if (input[i] == 40.0F) {
                        output[i] = 40.0F;
                        if (isAMAType(smoothType) || isWDenoiseType(smoothType)) {
                            // keep the unsmoothed input around the lost sample
                            int halfWinSize = sampleRate / 20;
                            // With sampleRate 250, halfWinSize is 12, so a loss at index 50
                            // restores indices 38 to 61; indexTo is exclusive, so the window
                            // reaches one sample less to the right.
                            int indexFrom = Math.max(0, i-halfWinSize);
                            int indexTo = Math.min(input.length, i+halfWinSize);
                            for (int j = indexFrom; j < indexTo; j++) {
                                output[j] = input[j];
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // For adaptive types the returned copy may already hold reconstructed values instead
            // of the 40s.
            LibExHandler.addExData(TAG, ex, ex.getMessage());
            return input;
        }
        finally {
           // Runs on success and on exception alike, so a failed adaptive call still counts as the
           // last type and skips re-initialisation next time.
           this.lastSmoothType = smoothType;
        }
        return output;
    }
}
