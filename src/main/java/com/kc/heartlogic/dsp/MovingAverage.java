package com.kc.heartlogic.dsp;

import com.kc.heartlogic.LibExHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moving average over Float samples, where a value of 40 marks an unreadable sample. The output
 * has the input length, except on error.
 */
public class MovingAverage {
    private static final String TAG = "MovingAverage";
    /**
     * exec
     * Returns array of samples, containing moving average of samples by given window size.
     * Unreadable samples are reported unchanged.
     *
     * @param samples        Array of input samples
     * @param windowSize     average system window size
     * @param smallTolerance passed to the unreadable sample check
     * @return smoothed samples, or an empty array for empty input or on error
     */
    public static Float[] exec(Float[] samples, int windowSize, float smallTolerance) {
        try {
            // Null or empty input yields a new empty array, never null.
            if (samples == null || samples.length == 0)
                return new Float[0];

            boolean isUnreadableSample[] = new boolean[samples.length];
            boolean hasUnreadableSample = false;
            for (int i = 0; i < samples.length; i++) {
                isUnreadableSample[i] = isUnreadableSample(samples[i], smallTolerance);
                hasUnreadableSample |= isUnreadableSample[i];
            }

            // The window is clamped to the sample count, so a window of 10 over 4 samples acts as
            // 4.
            windowSize = Math.min(windowSize, samples.length);

            // largest odd window size not above windowSize
            int oddWindowSize = windowSize - 1 + windowSize % 2;

            // A staircase is any pair of adjacent equal samples. One such pair sends the whole
            // array down the run-aware path.
            boolean hasOriginalInputStaircases = false;
            for (int i = 1; i < samples.length; i++) {
                if (samples[i] - samples[i - 1] == 0) {
                    hasOriginalInputStaircases = true;
                    break;
                }
            }

            // The input array itself is returned, not a copy.
            if (oddWindowSize == 1 && !hasOriginalInputStaircases && !hasUnreadableSample) {
                // window of 1 without staircases or unreadable samples: nothing to smooth.
                return samples;
            } else {
                if (hasOriginalInputStaircases || hasUnreadableSample) {
                    if (hasOriginalInputStaircases) {

                        float weights[] = new float[samples.length];
                        for (int i = 0; i < samples.length; i++) {
                            weights[i] = (isUnreadableSample[i]) ? 0f : 1f;
                        }

                        // unreadable samples do not contribute to the sums
                        Float[] values = new Float[samples.length];
                        for (int i = 0; i < samples.length; i++) {
                            values[i] = (isUnreadableSample[i]) ? 0f : samples[i];
                        }

                        int floorFrom;

                        int floorTo;

                        Float[] avg = new Float[samples.length];

                        for (int i = 0; i < samples.length; i++) {

                            // Every sample in a run of equal values gets the average computed at
                            // the run's first index.
                            if (i > 0 && samples[i].floatValue() == samples[i - 1].floatValue()) {
                                avg[i] = avg[i - 1];
                            } else {
                                int countOfStaircase = 1; //set at 1 because we start at index + 1
                                //find float type staircase length
                                for (int k = i; k < samples.length - 1; k++) {
                                    if (samples[k + 1].floatValue() == samples[k].floatValue())
                                        countOfStaircase++;
                                    else
                                        break;
                                }

                                // Window space left after the run is split over both sides. For
                                // example, window 5 and run 2 leave 3, so up to ceil(1.5) = 2
                                // samples go on each side.
                                int lengthBothSide = Math.max(0, windowSize - countOfStaircase); //not less than 0, if samples length < windowSize

                                // find maximum allowed length due to available length of samples
                                int lengthofHalfWindow = (int) Math.ceil(lengthBothSide / 2f);

                                // Both sides are cut to what exists before index i and after the
                                // run's last index.
                                lengthofHalfWindow = Math.min(lengthofHalfWindow, i);
                                lengthofHalfWindow = Math.min(lengthofHalfWindow, samples.length - 1 - (i + countOfStaircase - 1));


                                floorFrom = i - lengthofHalfWindow;

                                // Edges are widened so a neighbouring run is taken whole, never
                                // split.
                                while (floorFrom > 0 && samples[floorFrom].floatValue() == samples[floorFrom - 1].floatValue())
                                    floorFrom -= 1;


                                floorTo = i + countOfStaircase - 1 + lengthofHalfWindow;

                                while (floorTo >= 0 && floorTo < samples.length - 1 && samples[floorTo].floatValue() == samples[floorTo + 1].floatValue())
                                    floorTo += 1;


                                float totalWeight = 0f;

                                avg[i] = 0f;

                                if (floorFrom >= 0 && floorFrom < samples.length && floorTo >= 0 && floorTo < samples.length && floorFrom <= floorTo) {
                                    for (int k = floorFrom; k <= floorTo; k++) {
                                        avg[i] += values[k];
                                        totalWeight += weights[k];
                                    }
                                    // Unreadable samples add nothing to sum or weight. A window of
                                    // only unreadable samples gives 0/0 = NaN, which is then
                                    // replaced by the raw input.
                                    avg[i] /= totalWeight;
                                }
                            }
                        }


                        // Unreadable positions get the raw input value back.
                        avg = checkReportedValues(samples, isUnreadableSample, avg);


                        return avg;
                    } else {
                        // Without staircases, the readable-only mean is the moving average of the
                        // values (0 where unreadable) divided by the moving average of a 1/0 mask,
                        // both over the same centred windows. The values contain no 40, so the
                        // recursive call takes another branch and recursion stops after one level.
                        Float[] numerator = new Float[samples.length];
                        Float[] denominator = new Float[samples.length];
                        for (int i = 0; i < samples.length; i++) {
                            numerator[i] = (isUnreadableSample[i] ? 0f : samples[i]);
                            denominator[i] = (isUnreadableSample[i] ? 0f : 1f);
                        }

                        Float[] numeratorMovingAverage = exec(numerator, windowSize, smallTolerance);
                        // the mask has runs, so it is averaged here over the windows of the plain
                        // path: oddWindowSize samples, cut evenly at both ends
                        Float[] denominatorMovingAverage = new Float[samples.length];
                        for (int i = 0; i < samples.length; i++) {
                            int half = Math.min((oddWindowSize - 1) / 2, Math.min(i, samples.length - 1 - i));
                            denominatorMovingAverage[i] = 0f;
                            for (int k = i - half; k <= i + half; k++)
                                denominatorMovingAverage[i] += denominator[k] / (2 * half + 1);
                        }
                        Float[] result = new Float[samples.length];

                        for (int i = 0; i < Math.min(numeratorMovingAverage.length, denominatorMovingAverage.length); i++) {
                            result[i] = numeratorMovingAverage[i] / denominatorMovingAverage[i];
                        }

                        result = checkReportedValues(samples, isUnreadableSample, result);
                        return result;
                    }
                } else {
                    // Plain path: no staircases, no unreadable samples, odd window other than 1.
                    int i, j;

                    double tmpAvrg = 1.0f / oddWindowSize;
                    List<Float> movingAverage = new ArrayList<Float>();

                    for (i = 0; i < samples.length; i++) {
                        double avg = 0;
                        // Entries before oddWindowSize - 1 are partial and are dropped when the
                        // output is assembled. The rest are trailing means of oddWindowSize
                        // samples, which line up as centred means once begin is prepended.
                        if (i < oddWindowSize - 1)
                            for (j = 0; j <= i; j++)
                                avg += samples[i - j];
                        else {
                            for (j = 0; j < oddWindowSize; j++)
                                avg += samples[i - j];
                        }

                        avg *= tmpAvrg;
                        movingAverage.add((float) avg);
                    }

                    // averages over the first samples with a growing window
                    List<Float> begin = new ArrayList<Float>();
                    int halfWindowSize = oddWindowSize - 2;
                    double beginSum = 0;
                    // Even i gives centred means of the first 1, 3, 5, ... samples. For example,
                    // window 5 yields 2 entries, from the first 1 and the first 3 samples.
                    for (i = 0; i < halfWindowSize; i++) {
                        beginSum += samples[i];
                        if (i % 2 == 0) {
                            begin.add((float) (beginSum / (i + 1)));
                        }
                    }

                    // averages over the last samples, taken from the end backwards
                    List<Float> end = new ArrayList<Float>();
                    double endSum = 0;
                    int removeIndexStart = halfWindowSize;
                    int removeCount = 0;
                    for (i = samples.length - 1; i >= samples.length - oddWindowSize + 3 - 1; i--) {
                        endSum += samples[i];

                        // As at the beginning, centred means of the last 1, 3, 5, ... samples:
                        // window 5 adds the means of the last 1 and last 3 samples.
                        if (removeCount % 2 == 0) {
                            end.add((float) (endSum / (removeCount + 1)));
                        }
                        removeCount++;
                        removeIndexStart -= 2;
                    }

                    List<Float> output = new ArrayList<Float>();
                    output.addAll(begin);
                    // Begin, middle and end counts add up to the input length: for window 5, 2 +
                    // (n - 4) + 2 = n.
                    output.addAll(movingAverage.subList(oddWindowSize - 1, movingAverage.size()));
                    // end was collected from the last sample backwards
                    Collections.reverse(end);
                    output.addAll(end);

                    Float[] result = output.toArray(new Float[0]);

                    // No flag is set on this path, so this copies result unchanged.
                    result = checkReportedValues(samples, isUnreadableSample, result);
                    return result;
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and an empty array is returned.
            LibExHandler.addExData(TAG, ex, ex.getMessage());
        }

        return new Float[0];
    }

    /**
     * Copies output, substituting input wherever flagged. isNoAngle and input must be at least as
     * long as output.
     */
    static Float[] checkReportedValues(Float[] input, boolean[] isNoAngle, Float[] output) {
        Float[] result = new Float[output.length];
        for (int i = 0; i < output.length; i++)
            result[i] = (isNoAngle[i]) ? input[i] : output[i];
        return result;
    }

    /**
     * Exact comparison with 40.
     */
    private static boolean isUnreadableSample(float input, float smallTolerance){
        return (input==40); // 40 marks a sample without a reading
    }
}
