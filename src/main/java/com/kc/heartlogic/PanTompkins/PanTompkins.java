/*
 * Detects R-peaks in an ECG trace and derives a heart rate from the gaps between them. There are
 * two entry points. runOnMVsamples converts millivolts to counts, band-passes, differentiates,
 * squares and averages the trace over 150 ms at the instance's rate. calcHR goes through
 * PeakDetection, which only differentiates and squares raw integer samples at a fixed 200 Hz. Both
 * feed the static PanTompkinsMethod, which keeps the tallest local maxima at least 200 ms apart
 * and sorts them into beats or noise against adaptive thresholds seeded from the first two
 * seconds. Heart rate comes from the median RR interval in runOnMVsamples and from the mean of
 * per-interval rates in calcHR.
 */
package com.kc.heartlogic.PanTompkins;

import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.LibExHandler;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds only the sampling rate; all detection state lives in locals of PanTompkinsMethod and in
 * the ResultInfo it fills.
 */
public class PanTompkins {

    /**
     * Default sampling rate in Hz; it is also the fixed rate that PeakDetection and calcHR assume.
     */
    public static final int ECG_FREQ = 200;
    /**
     * Start value of SPKIF and THR_SIG1 in PanTompkinsMethod, so the initial search loop runs at
     * least once unless the first two seconds are all at or above it.
     */
    public static final int SCALE_FACTOR = 255;
    public static final int PEAK_SKIP_SECS = 8;
    private static final String TAG = "PanTompkins";

    /**
     * Sampling rate in Hz; every window length in runOnMVsamples and bandPass is scaled by it.
     */
    private final int fs;

    public PanTompkins() {
        this(ECG_FREQ);
    }

    public PanTompkins(int fs) {
        // No check is made, so a rate that rounds the 150 ms window to zero samples divides the
        // integration by zero.
        this.fs = fs;
    }

    /**
     * R-peaks and heart rate of a trace in millivolts sampled at fs: band-pass (5-15 Hz),
     * derivative, squaring and a 150 ms moving-window integration, then the adaptive thresholds
     * of PanTompkinsMethod, which looks for each peak in the filtered signal in the 150 ms before
     * the integrated maximum. Peak indices refer to the given samples.
     */
    public ResultInfo runOnMVsamples(Float[] samples) {
        ResultInfo info = new ResultInfo();
        // PanTompkinsMethod's thresholds are in ADC counts, as calcHR hands them in: the millivolts
        // go back into counts at the 11 mV full scale of the PCB 9 and 8ed boards
        double[] ecg = new double[samples.length];
        for (int i = 0; i < ecg.length; i++)
            ecg[i] = samples[i] * LibConfig.FULL_BITS_ECG_SAMPLE / 11.0;

        double[] filtered = bandPass(ecg);
        ArrayList<Double> filteredList = new ArrayList<>();
        for (double v : filtered)
            filteredList.add(v);
        ArrayList<Double> squared = new SquareFilter().execute(new DerivativeFilter().execute(filteredList));
        // At 200 Hz the window is round(30.0) = 30 samples.
        int window = (int) Math.round(0.150 * fs);
        double[] integrated = new double[squared.size()];
        double sum = 0;
        // Running sum over the last window samples; the first window-1 outputs divide a partial
        // sum by the full window, so the integration ramps up from the start.
        for (int i = 0; i < integrated.length; i++) {
            sum += squared.get(i);
            if (i >= window)
                sum -= squared.get(i - window);
            integrated[i] = sum / window;
        }
        try {
            // Filtered and integrated arrays are index-aligned, so peaks found in the filtered
            // trace are positions in the input samples.
            info.rPeaks = PanTompkinsMethod(filtered, integrated, fs, info);
        } catch (Exception e) {
            // A throw, such as from a trace shorter than two seconds, is only logged; rPeaks then
            // keeps whatever ResultInfo started with.
            LibExHandler.addExData(TAG, e, e.getMessage());
        }
        // the median RR interval, so that one missed or extra beat does not move the rate
        ArrayList<Integer> rr = new ArrayList<>();
        for (int i = 1; i < info.rPeaks.size(); i++)
            rr.add(info.rPeaks.get(i) - info.rPeaks.get(i - 1));
        Collections.sort(rr);
        // With an even count, size/2 picks the upper of the two middle values.
        if (!rr.isEmpty() && rr.get(rr.size() / 2) > 0)
            info.hr = (int) Math.round(60.0 * fs / rr.get(rr.size() / 2));
        return info;
    }

    /**
     * Zero-phase band-pass: a 5 Hz first-order high-pass and a 15 Hz first-order low-pass, each
     * run forwards and backwards.
     */
    private double[] bandPass(double[] x) {
        double dt = 1.0 / fs;
        double rcHigh = 1.0 / (2 * Math.PI * 5), rcLow = 1.0 / (2 * Math.PI * 15);
        // At 200 Hz, dt = 0.005, so alphaHigh ≈ 0.0318/0.0368 ≈ 0.86 and alphaLow ≈ 0.005/0.0156 ≈
        // 0.32.
        double alphaHigh = rcHigh / (rcHigh + dt), alphaLow = dt / (rcLow + dt);
        double[] y = x.clone();
        // Each pass reverses twice, so the result is back in time order. The high-pass always runs
        // on samples in time order and the low-pass always on reversed samples.
        for (int pass = 0; pass < 2; pass++) {
            y = reverse(highPass(y, alphaHigh));
            y = reverse(lowPass(y, alphaLow));
        }
        return y;
    }

    /**
     * First-order high-pass whose output starts at zero, so a constant input yields all zeros.
     */
    private static double[] highPass(double[] x, double alpha) {
        double[] y = new double[x.length];
        for (int i = 1; i < x.length; i++)
            y[i] = alpha * (y[i - 1] + x[i] - x[i - 1]);
        return y;
    }

    /**
     * Seeding y[0] with x[0] keeps the low-pass from starting with a step up from zero; an empty
     * input returns an empty array.
     */
    private static double[] lowPass(double[] x, double alpha) {
        double[] y = new double[x.length];
        if (x.length > 0)
            y[0] = x[0];
        for (int i = 1; i < x.length; i++)
            y[i] = y[i - 1] + alpha * (x[i] - y[i - 1]);
        return y;
    }

    private static double[] reverse(double[] x) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++)
            y[i] = x[x.length - 1 - i];
        return y;
    }

    /**
     * Feeds integer samples, negated when invert is set, through derivative and squaring only,
     * with no band-pass and no moving-window integration. The signal itself then stands in for the
     * filtered trace and the squared derivative for the integrated one.
     */
    private static ArrayList<Integer> PeakDetection(ArrayList<Integer> _Signal, boolean invert) {

        ArrayList<Double> Signal = new ArrayList<>();
        for (int i = 0; i < _Signal.size(); i++) {
            Signal.add((double) (invert ? _Signal.get(i) * -1 : _Signal.get(i)));
        }
        //DETEKTION VON R ZACKEN

        DerivativeFilter filter = new DerivativeFilter();
        ArrayList<Double> DerivedSignal = filter.execute(Signal);

        SquareFilter squareFilter = new SquareFilter();
        ArrayList<Double> SquaredSignal = squareFilter.execute(DerivedSignal);

        // versuche die Peaks zu berechen, wenn das nicht klappt
        // sind halt standard
        ArrayList<Integer> mPeaks = new ArrayList<>();
        try {
            PanTompkins pt = new PanTompkins();
            // The ResultInfo is discarded, so only the peak list reaches calcHR.
            mPeaks = pt.PanTompkinsMethod(ArrayUtils.toPrimitive(Signal.toArray(new Double[0])), ArrayUtils.toPrimitive(SquaredSignal.toArray(new Double[0])), ECG_FREQ, new ResultInfo());
        } catch (Exception e) {
            LibExHandler.addExData(TAG, e, e.getMessage());
            e.printStackTrace();
        }
        // On any exception the list stays empty, which leaves calcHR with no intervals.
        return mPeaks;
    }

    /**
     * Peak indices returned refer to ecg_filtered. The threshold, signal-level and noise-level
     * histories are appended to info's lists, with one entry per kept maximum of ecg_m.
     */
    private static ArrayList<Integer> PanTompkinsMethod(double[] ecg_filtered, double[] ecg_m, int fs, ResultInfo info) {
        ArrayList<Double> thresholdHistory = info.thrs_ss;
        ArrayList<Double> signalLevelHistory = info.sigL_ss;
        ArrayList<Integer> unusedLocations = new ArrayList<>();

        // refractory period of 200 ms in samples
        double ref_period = 0.200 * fs;

        // sign of the slope of the squared signal
        ArrayList<Integer> mPeaks = new ArrayList<>();
        // Each entry is the sign of the next step in ecg_m: 1 for rising, -1 for falling, 0 for
        // flat.
        for (int i = 0; i < ecg_m.length - 1; i++) {
            double temp_diff_m = i + 1 < ecg_m.length ? ecg_m[i + 1] - ecg_m[i] : 0;
            if (temp_diff_m > 0) mPeaks.add(1);
            else if (temp_diff_m < 0) mPeaks.add(-1);
            else mPeaks.add(0);
        }

        // local maxima: slope changes from rising to falling
        ArrayList<Integer> diffdiff = new ArrayList<>();
        // A drop in slope sign marks a local maximum at i+1. For example, ecg_m values 1, 5, 2
        // give signs 1 and -1, so index 1 is recorded.
        for (int i = 0; i < mPeaks.size() - 1; i++) {
            int temp_diff = i + 1 < mPeaks.size() ? mPeaks.get(i + 1) - mPeaks.get(i) : 0;
            if (temp_diff < 0) diffdiff.add(i + 1);
        }

        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < diffdiff.size(); i++) {
            values.add(ecg_m[diffdiff.get(i)]);
        }
        // SORT
        ArrayList<Double> sortedIndices = new ArrayList<>();
        for (Double v : values) {
            sortedIndices.add(v);
        }
        // Sorting a copy descending gives the order in which maxima are visited below, tallest
        // first.
        Collections.sort(sortedIndices);
        Collections.reverse(sortedIndices);

        ArrayList<Integer> locVector = new ArrayList<>();
        for (int i = 0; i < sortedIndices.size(); i++) {
            for (int j = 0; j < values.size(); j++) {
                if (values.get(j).equals(sortedIndices.get(i))) {
                    locVector.add(j);
                }
            }
        }

        // mLocation holds ecg_m indices of local maxima ordered by height, highest first.
        ArrayList<Integer> mLocation = new ArrayList<>();
        for (int i = 0; i < locVector.size(); i++) {
            mLocation.add(diffdiff.get(locVector.get(i)));
        }

        // Greedy suppression: each maximum not yet skipped marks every maximum within
        // ±round(ref_period) samples as skipped and then unskips itself. At 200 Hz the radius is
        // 40 samples, so a height-4 maximum at 530 is dropped next to a height-9 one at 500.
        boolean[] skip = new boolean[mLocation.size()];
        for (int i = 0; i < mLocation.size(); i++) {
            if (!skip[i]) {
                for (int j = 0; j < mLocation.size(); j++) {
                    if (!skip[j]) {
                        skip[j] = mLocation.get(j) >= (mLocation.get(i) - Math.round(ref_period)) &&  // "not far before"
                                mLocation.get(j) <= (mLocation.get(i) + Math.round(ref_period));   // "not far after"
                    }
                }
                skip[i] = false;  // do not skip these samples
            }
        }
        // Try to speed this^ up!?!

        // KICK MAXIMA OUT
        ArrayList<Double> ecg_m_max = new ArrayList<>();
        ArrayList<Integer> ecg_m_maxint = new ArrayList<>();  // ergo the exact locations of the kept "peaks"
        for (int i = 0; i < mLocation.size(); i++) {
            if (!skip[i]) {
                ecg_m_maxint.add(mLocation.get(i));
            }
        }
        // Survivors are put back in time order so the threshold loop walks the trace forwards.
        Collections.sort(ecg_m_maxint);
        for (int i = 0; i < ecg_m_maxint.size(); i++) {
            ecg_m_max.add(ecg_m[ecg_m_maxint.get(i)]);
        }

        ArrayList<Integer> peakLocations = new ArrayList<>();
        ArrayList<Double> peakAmplitudes = new ArrayList<>();
        ArrayList<Double> qrsAmplitudes = new ArrayList<>();
        ArrayList<Double> qrsLocations = new ArrayList<>();
        ArrayList<Double> noiseAmplitudes = new ArrayList<>();
        ArrayList<Double> noiseLocations = new ArrayList<>();

        // INITIALIZING THE THRESHOLDS FOR MAXIMA

        // Find highest peak of the first 2 s.
        ArrayList<Double> init_ecg_m_max = new ArrayList<>();
        // A trace shorter than two seconds leaves this list empty, and Collections.max then throws
        // NoSuchElementException to the caller.
        if (fs * 2 <= ecg_m.length) {
            for (int i = 0; i < fs * 2; i++) {
                init_ecg_m_max.add(ecg_m[i]);
            }
        }
        double SPKI = Collections.max(init_ecg_m_max);

        double NPKI = ArrayListHelper.avg(init_ecg_m_max);
        // The noise estimate starts a quarter of the way from the two-second mean to its maximum.
        NPKI = NPKI + (SPKI - NPKI) / 4;
        double THR_SIG = SPKI;
        // Each pass resets THR_SIG to a third of SPKI and moves i just past the index where SPKI
        // was found. The loop ends once SPKI falls below NPKI or the list is exhausted.
        for (int i = 0; SPKI >= NPKI && i < init_ecg_m_max.size(); i = ArrayListHelper.indexOf(init_ecg_m_max, SPKI, i) + 1) {
            SPKI = ArrayListHelper.maxOf(init_ecg_m_max, i);
            THR_SIG = 1.0 * SPKI / 3.0;
        }
        double THR_NOISE = ArrayListHelper.avg(init_ecg_m_max) - 2.0F;

        // Threshold for the ecg_filtered signal

        ArrayList<Double> init_ecg_f_max = new ArrayList<>();
        if (fs * 2 <= ecg_filtered.length) {
            for (int i = 0; i < fs * 2; i++) {
                init_ecg_f_max.add(ecg_filtered[i]);
            }
        }
        double window_min = Collections.min(init_ecg_f_max);
        double window_max = Collections.max(init_ecg_f_max);
        double window_average = ArrayListHelper.avg(init_ecg_f_max);
        // Limits three quarters of the way from the mean towards the minimum and towards the
        // maximum of the first two seconds of the filtered trace.
        double window_early_limit = window_average - (window_average - window_min) * 3.0 / 4.0;
        double window_later_limit = window_average + (window_max - window_average) * 3.0 / 4.0;

        double SPKIF = SCALE_FACTOR;
        double THR_SIG1 = SCALE_FACTOR;
        int searchIndex = 0;
        // Repeats while the candidate peak lies at or below the lower limit or a third of it still
        // reaches the upper limit. The search index advances past each candidate found.
        while ((SPKIF <= window_early_limit || window_later_limit <= THR_SIG1) && searchIndex < init_ecg_f_max.size()) {
            SPKIF = ArrayListHelper.maxOf(init_ecg_f_max, searchIndex);
            THR_SIG1 = SPKIF * 1.0 / 3.0;
            searchIndex = ArrayListHelper.indexOf(init_ecg_f_max, SPKIF, searchIndex) + 1;
        }

        double NOISE_LEV1 = ArrayListHelper.avg(init_ecg_f_max) / 2.0F;
        double THR_NOISE1 = NOISE_LEV1;
        double regularRR = 0.0;
        double meanRR = 0.0;
        double maxFiltered = 0.0;
        double SIG_LEV = THR_SIG;
        double SIG_LEV1 = THR_SIG1;
        double NOISE_LEV = THR_NOISE;
        int maxFilteredIndex = 0;

        // One iteration per surviving maximum, in time order; the thresholds it ends with apply to
        // the next maximum.
        for (int i = 0; i < ecg_m_max.size(); i++) {
            int location = ecg_m_maxint.get(i);
            // 150 ms window on the filtered signal before the detected maximum
            double searchWindow = 0.15 * fs;
            boolean fromStart;
            // Normal case: the 150 ms window (31 samples at 200 Hz) ends at the maximum, so
            // maxFilteredIndex counts from location - 30.
            if (location - Math.round(searchWindow) >= 1 && location <= ecg_filtered.length) {
                ArrayList<Double> filteredWindow = new ArrayList<>();
                for (int j = (int) (location - Math.round(searchWindow)); j <= location; j++) {
                    filteredWindow.add(ecg_filtered[j]);
                }
                maxFiltered = Collections.max(filteredWindow);
                maxFilteredIndex = filteredWindow.indexOf(maxFiltered);
                fromStart = false;
            } else if (i == 0) {
                ArrayList<Double> filteredWindow = new ArrayList<>();
                for (int j = 0; j <= location; j++) {
                    filteredWindow.add(ecg_filtered[j]);
                }
                maxFiltered = Collections.max(filteredWindow);
                maxFilteredIndex = filteredWindow.indexOf(maxFiltered);
                fromStart = true;
            } else {
                // When neither branch above finds a window, maxFiltered and maxFilteredIndex keep
                // the values from the previous maximum.
                if (location >= ecg_filtered.length) {
                    ArrayList<Double> filteredWindow = new ArrayList<>();
                    for (int j = (int) (location - Math.round(searchWindow)); j < ecg_filtered.length; j++) {
                        filteredWindow.add(ecg_filtered[j]);
                    }
                    maxFiltered = Collections.max(filteredWindow);
                    maxFilteredIndex = filteredWindow.indexOf(maxFiltered);
                }
                fromStart = false;
            }

            // mean of the last eight RR intervals; irregular rhythm halves the thresholds
            if (qrsAmplitudes.size() >= 9) {
                ArrayList<Double> rrIntervals = new ArrayList<>();
                for (int j = qrsLocations.size() - 9; j < qrsLocations.size() - 1; j++) {
                    rrIntervals.add(qrsLocations.get(j + 1) - qrsLocations.get(j));
                }
                meanRR = ArrayListHelper.avg(rrIntervals);
                double lastRR = qrsLocations.get(qrsLocations.size() - 1) - qrsLocations.get(qrsLocations.size() - 2);
                if (lastRR <= 0.92 * meanRR || lastRR >= 1.16 * meanRR) {
                    THR_SIG *= 0.5;
                    THR_SIG1 *= 0.5;
                } else {
                    // Once set, regularRR persists and takes precedence over meanRR in testRR from
                    // then on.
                    regularRR = meanRR;
                }
            }

            double testRR;
            if (regularRR != 0.0) {
                testRR = regularRR;
            } else if (meanRR != 0.0 && regularRR == 0.0) {
                testRR = meanRR;
            } else {
                testRR = 0.0;
            }

            // search back for a missed beat when no QRS was found for too long
            if (testRR != 0.0) {
                // Example: with testRR 160, a gap of round(265.6) = 266 samples or more since the
                // last QRS triggers the search-back.
                if (location - qrsLocations.get(qrsLocations.size() - 1) >= Math.round(testRR * 1.66)) {
                    ArrayList<Double> searchBack = new ArrayList<>();
                    // The search skips the refractory period after the last QRS and before the
                    // current maximum.
                    for (int j = (int) (qrsLocations.get(qrsLocations.size() - 1) + Math.round(ref_period)); j < location - Math.round(ref_period); j++) {
                        searchBack.add(ecg_m[j]);
                    }
                    double searchBackMax = Collections.max(searchBack);
                    double searchBackIndex = searchBack.indexOf(searchBackMax);
                    double candidateLocation = qrsLocations.get(qrsLocations.size() - 1) + Math.round(ref_period) + searchBackIndex;
                    // A beat recovered here only has to clear the noise threshold. It updates the
                    // levels with weight 0.25 rather than the usual 0.125.
                    if (searchBackMax > THR_NOISE) {
                        qrsAmplitudes.add(searchBackMax);
                        qrsLocations.add(candidateLocation);
                        double filteredMax;
                        int filteredIndex;
                        ArrayList<Double> filteredWindow = new ArrayList<>();
                        if (candidateLocation <= ecg_filtered.length) {
                            for (int j = (int) (candidateLocation - Math.round(searchWindow)); j <= candidateLocation; j++) {
                                filteredWindow.add(ecg_filtered[j]);
                            }
                        } else {
                            for (int j = (int) (candidateLocation - Math.round(searchWindow)); j < ecg_filtered[ecg_filtered.length - 1]; j++) {
                                filteredWindow.add(ecg_filtered[j]);
                            }
                        }
                        filteredMax = Collections.max(filteredWindow);
                        filteredIndex = filteredWindow.indexOf(filteredMax);
                        if (filteredMax > THR_NOISE1) {
                            // The candidate's window starts searchWindow samples before it, so the
                            // offset inside the window is added back to make an absolute index.
                            peakLocations.add((int) (candidateLocation - Math.round(searchWindow) + filteredIndex));
                            peakAmplitudes.add(filteredMax);
                            SIG_LEV1 = filteredMax * 0.25 + SIG_LEV1 * 0.75;
                        }
                        SIG_LEV = searchBackMax * 0.25 + SIG_LEV * 0.75;
                    }
                }
            }

            if (ecg_m_max.get(i) >= THR_SIG) {
                // a peak within 360 ms of the last QRS with less than half its slope is a T wave
                boolean isTWave = false;
                // The T-wave test needs at least three accepted QRS. It applies to a maximum
                // within round(0.36*fs) samples (72 at 200 Hz) of the last QRS.
                if (qrsAmplitudes.size() >= 3) {
                    if (location - qrsLocations.get(qrsLocations.size() - 1) <= Math.round(0.36 * fs)) {
                        ArrayList<Double> currentSegment = new ArrayList<>();
                        // Slopes are mean first differences over the 75 ms (15 samples at 200 Hz)
                        // before each peak in ecg_m.
                        double slopeWindow = 0.075 * fs;
                        for (int j = (int) (location - Math.round(slopeWindow)); j <= location; j++) {
                            currentSegment.add(ecg_m[j]);
                        }
                        ArrayList<Double> currentSlopes = new ArrayList<>();
                        for (int j = 0; j < currentSegment.size() - 1; j++) {
                            currentSlopes.add(currentSegment.get(j + 1) - currentSegment.get(j));
                        }
                        double currentSlope = ArrayListHelper.avg(currentSlopes);
                        ArrayList<Double> previousSegment = new ArrayList<>();
                        for (int j = (int) (qrsLocations.get(qrsLocations.size() - 1) - Math.round(slopeWindow)); j <= qrsLocations.get(qrsLocations.size() - 1); j++) {
                            previousSegment.add(ecg_m[j]);
                        }
                        ArrayList<Double> previousSlopes = new ArrayList<>();
                        for (int j = 0; j < previousSegment.size() - 1; j++) {
                            previousSlopes.add(previousSegment.get(j + 1) - previousSegment.get(j));
                        }
                        double previousSlope = ArrayListHelper.avg(previousSlopes);
                        // A T wave updates only the noise levels and is not added to the QRS list.
                        if (Math.abs(currentSlope) <= Math.abs(previousSlope * 0.5)) {
                            noiseAmplitudes.add(ecg_m_max.get(i));
                            noiseLocations.add((double) location);
                            NOISE_LEV1 = maxFiltered * 0.125 + NOISE_LEV1 * 0.875;
                            NOISE_LEV = ecg_m_max.get(i) * 0.125 + NOISE_LEV * 0.875;
                            isTWave = true;
                        }
                    }
                }
                if (!isTWave) {
                    qrsAmplitudes.add(ecg_m_max.get(i));
                    qrsLocations.add((double) location);
                    // The beat enters the QRS list from ecg_m alone. An R-peak index is emitted
                    // only if the filtered maximum also reaches THR_SIG1.
                    if (maxFiltered >= THR_SIG1) {
                        if (fromStart) {
                            peakLocations.add(maxFilteredIndex);
                        } else {
                            peakLocations.add((int) (location - Math.round(searchWindow) + maxFilteredIndex));
                        }
                        peakAmplitudes.add(maxFiltered);
                        SIG_LEV1 = maxFiltered * 0.125 + SIG_LEV1 * 0.875;
                    }
                    SIG_LEV = ecg_m_max.get(i) * 0.125 + SIG_LEV * 0.875;
                }
            } else if (THR_NOISE <= ecg_m_max.get(i) && ecg_m_max.get(i) < THR_SIG) {
                NOISE_LEV1 = maxFiltered * 0.125 + NOISE_LEV1 * 0.875;
                NOISE_LEV = ecg_m_max.get(i) * 0.125 + NOISE_LEV * 0.875;
            } else if (ecg_m_max.get(i) < THR_NOISE) {
                noiseAmplitudes.add(ecg_m_max.get(i));
                noiseLocations.add((double) location);
                NOISE_LEV1 = maxFiltered * 0.125 + NOISE_LEV1 * 0.875;
                NOISE_LEV = ecg_m_max.get(i) * 0.125 + NOISE_LEV * 0.875;
            }

            // adjust the thresholds to the current signal and noise levels
            if (NOISE_LEV != 0.0 || SIG_LEV != 0.0) {
                // Example: NOISE_LEV 2 and SIG_LEV 10 give THR_SIG = 2 + 8*0.25 = 4 and THR_NOISE
                // = 2.
                THR_SIG = NOISE_LEV + Math.abs(SIG_LEV - NOISE_LEV) * 0.25;
                THR_NOISE = THR_SIG * 0.5;
            }
            if (NOISE_LEV1 != 0.0 || SIG_LEV1 != 0.0) {
                THR_SIG1 = NOISE_LEV1 + Math.abs(SIG_LEV1 - NOISE_LEV1) * 0.25;
                THR_NOISE1 = 0.5 * THR_SIG1;
            }
            thresholdHistory.add(THR_SIG1);
            signalLevelHistory.add(SIG_LEV1);
            info.noiseL_ss.add(NOISE_LEV1);
        }

        // unusedLocations is empty, so no element is copied and locs_out holds the time-sorted
        // surviving maxima.
        Collections.copy(ecg_m_maxint, unusedLocations);
        info.locs_out = ecg_m_maxint;

        return peakLocations;

    }

    /**
     * Average heart rate in bpm from raw integer samples, assuming ECG_FREQ.
     */
    public static int calcHR(int[] arr) {

        ArrayList<Integer> Signal = new ArrayList<Integer>() {{
            for (int i : arr) {
                add(i);
            }
        }};

        ArrayList<Integer> peaks = PeakDetection(Signal, false);
        // Leading peaks at or before sample 1400 are dropped before intervals are taken.
        while (peaks.size() > 0 && peakIsInSkipSecs(peaks.get(0))) {
            peaks.remove(0);
        }
        ArrayList<Integer> RR = new ArrayList<>();
        for (int i = 0; i < peaks.size() - 1; i++) {
            RR.add(peaks.get(i + 1) - peaks.get(i));

        }
        ArrayList<Integer> BPM = new ArrayList<>();

        for (int i = 0; i < RR.size(); i++) {

            // Integer division: an interval of 160 samples gives 12000/160 = 75 bpm.
            BPM.add(60 * ECG_FREQ / (RR.get(i)));

        }

        float sume = 0;
        for (int i = 0; i < BPM.size(); i++) {
            sume = sume + BPM.get(i);
        }

        // With fewer than two peaks BPM is empty, so 0/0 gives NaN and the int cast returns 0.
        sume = sume / BPM.size();

        return (int) sume;


    }

    /**
     * Compares a raw sample index against a fixed 1400, independent of PEAK_SKIP_SECS and the
     * sampling rate.
     */
    private static boolean peakIsInSkipSecs(int value) {
        return value <= 1400;
    }

}
