/*
 * Removes baseline wander from an ECG series by subtracting a running median whose width follows
 * the local heart rate. apply walks the input in 8-second windows and estimates each window's
 * heart rate from the R-peak sample indexes. It turns that rate into an odd median width just
 * under one beat, then filters a copy of the window padded on both sides so edge samples see real
 * neighbours. filterSignal2 returns the signal minus medFilt2's output; apply trims the padding,
 * joins the windows in order and adds a constant offset. Boxed values keep the input's runtime
 * type, Integer or Float, and Integer results are truncated.
 */
package com.kc.heartlogic.dsp;

import android.util.Log;

import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.LibExHandler;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AdaptiveMedianFilter<T extends Number & Comparable<? super T>> {
    private static final String TAG = AdaptiveMedianFilter.class.getSimpleName();
    /**
     * Fallback heart rate in beats per minute, used when the R-peaks give no usable rate.
     */
    final int DEFAULT_HR;

    public AdaptiveMedianFilter() {
        DEFAULT_HR = 60;
    }

    /**
     * Precondition: input must hold at least one element, since the first element's class picks
     * the output array type. If anything in the main path throws, the code after the catch returns
     * every sample shifted by an offset instead of filtered.
     */
    public T[] apply(T[] input, int samplingRate, int rpeaks[], T fakeValue) {
        try {
            int totalMinWindowDur = 8;
            // At 250 Hz a window is 2000 samples; the last window is shorter when the input length
            // is not a multiple of that.
            int totalWindowLen = totalMinWindowDur * samplingRate;

            List<T> finalResult = new ArrayList<>();

            for (int i = 0; i < input.length; i += totalWindowLen) {
                int iTo = Math.min(i + totalWindowLen, input.length);
                int medianWindowSize = getMedianWindowSize(samplingRate, rpeaks, i, iTo);

                // The padding is half the median width plus one on each side, clamped to the array
                // bounds; for a width of 179 that is 90 samples.
                int compensateWidth = (medianWindowSize / 2) + 1;
                int iWithCompensateLeft = Math.max(0, i - compensateWidth); // left compensation,  max couldn't be <0
                int iToWithCompensateRight = Math.min(input.length, iTo + compensateWidth); // we also  compensation, max couldn't be >o.len

                T[] ecgsegment = ArrayUtils.subarray(input, iWithCompensateLeft, iToWithCompensateRight);
                List<T> segmentFiltered = filterSignal2(ecgsegment, medianWindowSize);

                int segmentPosfrom = 0;
                int segmentPosTo = ecgsegment.length;

                int iiToLen = iTo - i;

                // Only the window's own samples i..iTo-1 are kept, so any padding added on either
                // side is cut off here. Example: i = 2000, iTo = 4000 and 90 samples of padding on
                // both sides give a segment of 2180, of which positions 90 to 2089 are kept.
                if (iiToLen < ecgsegment.length) {
                    if (iWithCompensateLeft < i) {
                        segmentPosfrom = i - iWithCompensateLeft; // we correct left since  'i' was corrected
                    }

                    // to prevet from >i+len, when len was corrected ( compensated) by right boundary
                    // the our previos i  offset will be not needed since output result related to input series
                    // and not to 'i' pointer
                    if (iTo < iToWithCompensateRight) {
                        segmentPosTo = (ecgsegment.length - (iToWithCompensateRight - iTo));
                    }
                }

                // Windows are appended in order, so finalResult lines up index for index with
                // input.
                List<T> partToCopy = new ArrayList<>((segmentFiltered.subList(segmentPosfrom, segmentPosTo)));

                finalResult.addAll(partToCopy);

            }

            // The offset added back is fakeValue when one is given, otherwise 2048 if the input
            // average exceeds 50, otherwise 0.
            Number avg = ArrayListHelper.avg_ignoreFake(input);

            if (fakeValue != null) {
                avg = fakeValue;
            } else if (avg.floatValue() > 50) {
                avg = 2048;
            } else {
                avg = 0f;
            }

            // The array's runtime element type follows the first filtered value, so the casts to T
            // below hold.
            Number[] result = (Number[]) Array.newInstance(finalResult.get(0).getClass(), finalResult.size());

            // Values are stored as the input's own type, Integer or Float.
            for (int i = 0; i < finalResult.size(); i++) {
                // Input samples equal to 40 pass through as 40; every other sample becomes the
                // offset plus its high-passed value.
                float value = (input[i].floatValue() == 40f) ? 40f : avg.floatValue() + finalResult.get(i).floatValue();
                result[i] = (input[0].getClass() == Integer.class) ? (T) Integer.valueOf((int) value) : (T) Float.valueOf(value);

            }

            return (T[]) result;
        } catch (Exception ex) {
            Log.e(TAG,"Crash:" + ex.getMessage());
            ex.printStackTrace();

            LibExHandler.addExData(TAG, ex, ex.getMessage());
        }

        // we need to have AVG here = avg_ignoreFake

        Number avg = ArrayListHelper.avg_ignoreFake(input);

        // Fallback after a failure: each sample becomes the offset plus the input average plus the
        // raw sample, and samples equal to 40 are again kept as 40.
        Number offset;

        if (fakeValue != null) {
            offset = fakeValue;
        } else if (avg.floatValue() > 50) {
            offset = 2048;
        } else {
            offset = 0f;
        }

        Number[] result = (Number[]) Array.newInstance(input[0].getClass(), input.length);

        for (int i=0; i<input.length;i++) {
            float value = (input[i].floatValue() == 40f) ? 40f : offset.floatValue() + (avg.floatValue() + input[i].floatValue());
            result[i] = (input[0].getClass() == Integer.class) ? (T) Integer.valueOf((int) value) : (T) Float.valueOf(value);

        }

        return (T[])result;
    }


    /**
     * Collects the R-peaks that fall in [i, iTo), averages the heart rate between consecutive ones
     * and turns 0.9 of the resulting beat interval into an odd median width. A zero rate or an
     * exception while measuring falls back to DEFAULT_HR.
     */
    private int getMedianWindowSize(int samplingRate, int rpeaks[], int i, int iTo) {
        int medianWindowSize;
        float flexibleWindowDur;

        // Integer division: 4 ms per sample at 250 Hz, but 3 ms at 300 Hz, where the exact value
        // is 3.33.
        int msSampl = 1000 / samplingRate;

        int hrOnSegment = DEFAULT_HR; // to make loops not divisoned to 0 if somethign is wrong 60 - average val

        if (rpeaks != null && rpeaks.length > 0) {
            // find rpeaks on segment
            try {
                List<Integer> rPeaksOnSegment = new ArrayList<>();
                for (int r = 0; r < rpeaks.length; r++) {
                    if (i <= rpeaks[r] && rpeaks[r] < iTo) {
                        rPeaksOnSegment.add(rpeaks[r]);
                    }
                }

                List<Integer> momentaryHr = new ArrayList<>();
                for (int r = 1; r < rPeaksOnSegment.size(); r++) {
                    int hr = getMomentaryHR(msSampl, rPeaksOnSegment.get(r), rPeaksOnSegment.get(r - 1));
                    momentaryHr.add(hr);
                }
                // The cast truncates the mean heart rate toward zero.
                hrOnSegment = (int)ArrayListHelper.avg(momentaryHr);
            } catch (Exception ee) {
                Log.e(TAG,"Crash hrOnSegment:" + ee.getMessage());
                ee.printStackTrace();

                LibExHandler.addExData(TAG, ee, ee.getMessage());
                hrOnSegment = DEFAULT_HR;
            }
        }

        // Guards the division by hrOnSegment below.
        if (hrOnSegment == 0) {
            Log.e(TAG,"hrOnSegment is ZERO");
            LibExHandler.addExData(TAG, null, "hrOnSegment is ZERO");
            hrOnSegment = DEFAULT_HR;
        }

        // Example: at 60 bpm the window lasts 0.9 s, about 225 samples at 250 Hz.
        flexibleWindowDur = (60.f / (float) hrOnSegment) * 0.9f; // slightly less than one beat interval
        medianWindowSize = getMedianFilterWidth(samplingRate, flexibleWindowDur);
        // Logs whenever the rate equals DEFAULT_HR, whether it was measured or substituted.
        if (hrOnSegment == DEFAULT_HR)
            Log.e(TAG,"medianWindowSize: " + medianWindowSize + ", flexibleWindowDur: " + flexibleWindowDur);

        return medianWindowSize;
    }

    // peaks are sample indexes, so they are converted to ms before computing beats per minute
    private int getMomentaryHR(int msSampl, int currentPeak, int prevPeak) {
        // Example: peaks 200 samples apart at 4 ms each are 800 ms apart, so 60000 / 800 = 75 bpm.
        // Equal peaks divide by zero and throw ArithmeticException, which getMedianWindowSize
        // catches.
        currentPeak = currentPeak * msSampl;
        prevPeak = prevPeak * msSampl;

        int diff = currentPeak - prevPeak;

        return (60 * 1000) / diff;
    }

    /**
     * Forces an odd width: an even width loses one, so 180 becomes 179, while an odd width such as
     * 225 stays as it is.
     */
    int getMedianFilterWidth(int samplingFreq, float durationFlexible) {
        int width = (int) (samplingFreq * durationFlexible);
        int addc = width % 2 - 1;

        width += addc;
        return width;
    }

    /**
     * Median filter of odd width N over x. Near either end the window is filled up to N with
     * repeated copies of the first or last value of x.
     */
    T[] medFilt2(T[] x, int N) {
        List<T> ecgsesegemnt = new ArrayList<>(Arrays.asList(x));
        T valueFront = ecgsesegemnt.get(0);
        T valueEnd = ecgsesegemnt.get(ecgsesegemnt.size() - 1);

        List<T> filteredECG = new ArrayList<>();

        // Half-width of the window; with N = 179 it covers 89 samples before and 89 after the
        // centre.
        int N2 = (N - 1) / 2;

        for (int i = 0; i < x.length; i++) {
            int low = Math.max(0, i - N2);
            int high = Math.min(i + N2 + 1, x.length);

            List<T> regioECGsubList = new ArrayList<T>(ecgsesegemnt.subList(low, high));

            // Adds edge copies one at a time to the side that hit the boundary; when the window
            // touches both ends, both sides grow on each pass.
            while (regioECGsubList.size() < N) {
                if (low == 0 && high == x.length) {
                    Log.e(TAG,"subarray is too small!");
                }

                if (low != 0 && high != x.length) {
                    Log.e(TAG,"subarray is suspicious!");
                }
                if (low == 0) {
                    //compensate by adding point from front
                    regioECGsubList.add(0, valueFront);
                }
                if (high == x.length) {
                    //compensate by adding point from tail
                    regioECGsubList.add(valueEnd);
                }
            }

            if (regioECGsubList.size() != N) {
                Log.e(TAG,"subarray size is wrong");
            }

            // Adding zero only copies the list into an array of the elements' runtime type;
            // Integer values pass through int.
            T[] sortedWindow = convertToArray(regioECGsubList, (T) Integer.valueOf(0));

            // Logs when the window's middle element is not the same object as the current sample,
            // as happens where left padding has shifted the window.
            T curPoint = ecgsesegemnt.get(i);
            T cur50Point = regioECGsubList.get(N2);
            boolean unasynced = curPoint != cur50Point;
            if (unasynced) {
                Log.e(TAG,"unBalanced data");
            }

            // After the ascending sort, middle index N2 holds the median of the N values.
            Arrays.sort(
                    sortedWindow,
                    (e1, e2) -> e1.compareTo(e2)

            );

            T median = sortedWindow[N2];

            filteredECG.add(
                    (sortedWindow[0].getClass() == Integer.class) ? (T) Integer.valueOf(median.intValue()) : (T) Float.valueOf(median.floatValue()));
        }

        // The first N2 outputs take the value at index N2 and the last N2 take the value at index
        // size - N2. Example with N = 5 and ten outputs: indices 0 and 1 copy index 2, and indices
        // 8 and 9 copy index 8.
        for(int i = 0; i<N2;i++)
        {
            int lastN2 = filteredECG.size()-1-i;
            filteredECG.set(i, filteredECG.get(N2));
            filteredECG.set(lastN2, filteredECG.get(filteredECG.size()-N2));
        }

        // Any output equal to 40 whose input was not 40 is replaced by the nearest output that is
        // not 40. The search moves outward one step at a time and checks the earlier side first at
        // each distance.
        try {
            for(int i = 0; i<filteredECG.size() ; i++)
            {
                if (((Number)filteredECG.get(i)).floatValue() == 40f && ((Number)x[i]).floatValue() != 40f )
                {
                    int iPlus = i+1;
                    int iMinus = i-1;

                    boolean corrected = false;
                    while (!corrected && (iMinus >=0 || iPlus < filteredECG.size())) {
                        boolean iMinusOK = (iMinus >= 0 && ((Number) filteredECG.get(iMinus)).floatValue() != 40);
                        boolean iPlusOK = (iPlus < filteredECG.size() && ((Number) filteredECG.get(iPlus)).floatValue() != 40);

                        if (iMinusOK) {
                            filteredECG.set(i, filteredECG.get(iMinus));
                            corrected = true;
                        } else if (iPlusOK) {
                            filteredECG.set(i, filteredECG.get(iPlus));
                            corrected = true;
                        }
                        iPlus++;
                        iMinus--;
                    }
                }
            }
        }
        catch (Exception rre)
        {
            Log.e(TAG,"Crash hrOnSegment22:" + rre.getMessage());
            rre.printStackTrace();

            LibExHandler.addExData(TAG, rre, rre.getMessage());
        }

        return convertToArray(filteredECG, (T) Integer.valueOf(0));
    }

    /**
     * Builds an array typed by the first element's class and adds num to each value; an empty list
     * makes get(0) throw.
     */
    T[] convertToArray(List<T> list, T num)
    {
        Number[] y = (Number[]) Array.newInstance(list.get(0).getClass(), list.size());
        for (int i = 0; i < list.size(); i++) {
            float value = num.floatValue() + list.get(i).floatValue();
            y[i] = (list.get(0).getClass() == Integer.class) ? (T) Integer.valueOf((int) value) : (T) Float.valueOf(value);
        }
        return (T[])y;
    }

    /**
     * Returns the signal minus its median-filtered copy, the part the median baseline does not
     * explain. For Integer input each difference is truncated toward zero.
     */
    List<T> filterSignal2(T[] signal, int windowWidth) {

        Number[] linedECGTmp = (Number[]) Array.newInstance(signal[0].getClass(), signal.length);
        for (int ii = 0; ii < signal.length; ii++) {
            linedECGTmp[ii] = (Number) signal[ii];
        }
        T[] medianFiltered = medFilt2((T[]) linedECGTmp, windowWidth);

        List<T> res = new ArrayList<>();

        for (int ii = 0; ii < signal.length; ii++) {
            float diffTmp = signal[ii].floatValue() - medianFiltered[ii].floatValue();
            res.add((signal[0].getClass() == Integer.class) ? (T) Integer.valueOf((int) diffTmp) : (T) Float.valueOf(diffTmp));
        }

        return res;
    }
}
