/*
 * Removes baseline wander from a stream of ECG samples with a 151-sample running median, and
 * tracks a short-window deviation signal Z for peak counting. median takes each input sample
 * through fixed steps: it reads the medians of both windows from two bit-tree histograms, emits a
 * sample minus the long-window median plus a bias, adds the new sample to both trees, drops the
 * samples leaving each window, and stores the new sample in the circular buffer oldData. All
 * window and peak state lives in the instance. Successive median calls continue one stream, and a
 * fresh instance starts with an all-zero window.
 */
package com.kc.heartlogic.ObsoloteADCCompat;

import com.kc.heartlogic.LibConfig;

public class Preprocess {
    /* constant value */
    private final int bits = LibConfig.getSampleBitCount(); // Number of bits of ECG data.
    /**
     * The 151-sample window gives a median rank of 76 and derived lengths of 75, 37 and 18
     * samples.
     */
    private final int windowLength = 151; // Window length (in samples).
    private final int halfWindowLength = windowLength / 2;
    private final int quarterWindowLength = windowLength / 4;
    private final int eighthWindowLength = windowLength / 8;
    private final int sampleRate = 200;         // 200sps
    private final int medianBias = 100;             // Bias added to median filter response.

    // med_detection
    private int[] histogram;
    /**
     * Binary trees of counts: node 2^(k-1)+p counts stored values whose top k-1 bits equal p and
     * whose k-th bit from the top is 1. histogram covers the whole 151-sample window and
     * histogramHp covers the newest 37 samples.
     */
    private int[] histogramHp;
    /**
     * One peak counter per second of a minute. Every counted peak increments all 60, and each
     * counter is read into heartRate and cleared when its second comes round, so it then holds the
     * peaks of the preceding 60 seconds.
     */
    private int[] secondCounts;
    /**
     * Ring of 8 maxima of Z, one per two seconds. peakIndex is the slot being filled, and between
     * updates sumPeak holds the sum of the other seven slots.
     */
    private int[] peak;
    /**
     * Circular buffer of the last 151 input samples. bufferIndex marks the oldest slot, which the
     * next sample overwrites.
     */
    private int[] oldData;
    private int sampleInSecond;
    private int secondIndex;
    private int peakFlag;
    private int heartRate;
    private int peakIndex;
    private int sumPeak;
    private int lastPeakIndex;
    private int bufferIndex;
    private double threshold;
    private int timeInit;

    // find_rpeak
    private int[] hrHistogramHp;
    private int[] hrSecondCounts;
    public int i_rIndexes[] = new int[60];
    public int rIndexes[] = new int[60];
    public int tfIndexes[] = new int[60];
    private int[] hrPeak;
    private int[] hrOldData;
    private int hrSampleInSecond;
    private int hrSecondIndex;
    private int hrPeakFlag;
    private int hrHeartRate;
    private int hrPeakIndex;
    private int hrSumPeak;
    private int hrLastPeakIndex;
    private int hrBufferIndex;
    private double hrThreshold;
    private int hrTimeInit;

    private int tempIR;
    private int tempIRindex;


    /**
     * The histograms are sized 2^bits so every tree node fits, which needs each sample to lie in
     * 0..2^bits-1; a negative or larger sample would index outside them.
     */
    public Preprocess() {
        histogram = new int[power_of2(bits)];
        histogramHp = new int[power_of2(bits)];
        secondCounts = new int[60];
        peak = new int[8];
        oldData = new int[windowLength];

        sampleInSecond = 0;
        secondIndex = 0;
        peakFlag = 0;
        heartRate = 0;
        peakIndex = 0;
        sumPeak = 0;
        lastPeakIndex = 0;
        bufferIndex = 0;
        threshold = 0;
        timeInit = 0;

        hrHistogramHp = new int[power_of2(bits)];
        hrSecondCounts = new int[60];
        i_rIndexes = new int[60];
        rIndexes = new int[60];
        tfIndexes = new int[60];
        hrPeak  = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        hrOldData = new int[windowLength];
        hrSampleInSecond = 0;
        hrSecondIndex = 0;
        hrPeakFlag = 0;
        hrHeartRate = 0;
        hrPeakIndex = 0;
        hrSumPeak = 0;
        hrLastPeakIndex = 0;
        hrBufferIndex = 0;
        hrThreshold = 0;
        hrTimeInit = 0;
        tempIR = 0;
        tempIRindex = 0;
    }

    /**
     * For each of the first length entries of data, returns the sample 75 positions before it
     * minus the median of the 151 samples before it, plus 100. The output therefore lags the input
     * by 75 samples, and the first outputs reflect the zero-filled buffer.
     */
    public int[] median (int[] data, int length) {
        int temp, ii, jj;
        int Z;
        int i, iHp, m, mHp, na, mb, mbHp, nb;
        int[] ret = new int[length];

        for (temp = 0; temp < length; temp++) {   // **
            // 76 is the median rank of 151 values and 19 that of 37; i and iHp are the prefixes
            // walked down each tree.
            m = 76;
            mb = 0;
            i = 0;
            mHp = 19;
            mbHp = 0;
            iHp = 0;
            /************** med_detection *****************/
            // QRS detection algorithm
            for (jj = 1; jj <= bits; jj++) {
                // If at least m values with this prefix have a 1 in this bit, the m-th largest
                // does too, so the bit is set and the 1 branch is taken; otherwise m drops by that
                // count and the 0 branch is taken. Example with 3-bit values {1,5,6} and m=2: two
                // values have top bit 1, so mb=4; only 6 has a 1 next, 1<2, so m=1; 5 has a 1
                // last, so mb=5.
                if (histogram[power_of2(jj-1) + i] >= m) {	/* go low*/
                    mb = mb + power_of2(bits-jj);
                    na = 1;
                }
                else {                  /* go high */
                    m = m - histogram[power_of2(jj-1) + i];
                    na = 0;
                }
                i = i * 2 + na;

                if (histogramHp[power_of2(jj-1) + iHp] >= mHp) {	/* go low*/
                    mbHp = mbHp + power_of2(bits-jj);
                    nb = 1;
                }
                else {                  /* go high */
                    mHp = mHp - histogramHp[power_of2(jj-1) + iHp];
                    nb = 0;
                }
                iHp = iHp * 2 + nb;
            }
            // Adding windowLength when an offset goes below zero keeps buffer reads within 0..150.
            if (bufferIndex >= halfWindowLength)
                ret[temp] = oldData[bufferIndex - halfWindowLength] -mb + medianBias;
            else
                ret[temp] = oldData[bufferIndex-halfWindowLength + windowLength] -mb + medianBias;
            // Z is how far the sample 18 positions back lies from the median of the 37 preceding
            // samples.
            if (bufferIndex >= eighthWindowLength)
                Z = Math.abs(oldData[bufferIndex-eighthWindowLength] - mbHp);
            else
                Z = Math.abs(oldData[bufferIndex-eighthWindowLength + windowLength] - mbHp);

            i = data[temp];
            /* update histogram and calculate median */
            for (ii = bits - 1, jj = power_of2(bits-1); ii >= 0; ii--, jj >>=1) {
                if ((i & 1) == 1) {
                    i >>>= 1;
                    histogram[i + jj]++;
                    histogramHp[i + jj]++;
                }
                else i >>>= 1;
                if (i == 0) break;
            }

            // The oldest sample leaves the long tree before its slot is overwritten.
            i = oldData[bufferIndex];
            for (ii = bits - 1, jj = power_of2(bits-1); ii >= 0; ii--, jj >>=1) {
                if ((i & 1) == 1) {
                    i >>>= 1;
                    histogram[i + jj]--;
                } else i >>>= 1;
                if (i == 0) break;
            }

            // The sample 37 positions back leaves the short tree, so histogramHp again holds the
            // 37 newest samples.
            if (bufferIndex >= quarterWindowLength)
                i = oldData[bufferIndex-quarterWindowLength];
            else
                i = oldData[bufferIndex-quarterWindowLength + windowLength];
            for (ii = bits - 1, jj = power_of2(bits-1); ii >= 0; ii--, jj >>=1) {
                if ((i & 1) == 1) {
                    i >>>= 1;
                    histogramHp[i + jj]--;
                } else i >>>= 1;
                if (i == 0) break;
            }
            oldData[bufferIndex++] = data[temp];
            if(bufferIndex >= windowLength)
                bufferIndex= 0;

            // Every 200 samples (one second at 200 sps), the second index advances around 0..59.
            if (sampleInSecond == sampleRate) {
                sampleInSecond = 0;
                if (++secondIndex == 60)
                    secondIndex = 0;

                // Every two seconds the current slot joins sumPeak and threshold becomes the sum
                // of all 8 slots over 14.4 (eight slots of 90 give 720/14.4 = 50). Then the next
                // slot leaves the sum and restarts at 5.
                if ((secondIndex & 1) == 1 ) {     // if odd index
                    sumPeak += peak[peakIndex];
                    threshold = sumPeak/14.4;
                    peakIndex = (peakIndex + 1) & 7;
                    sumPeak -= peak[peakIndex];
                    peak[peakIndex] = 5;
                }
                heartRate = secondCounts[secondIndex];
                secondCounts[secondIndex] = 0;
            }
            if (Z > peak[peakIndex]) peak[peakIndex] = Z;
            sampleInSecond++;

            // Peak marking runs only while timeInit exceeds 18 (75/4).
            if (timeInit > halfWindowLength/4) {
                // A rising crossing of threshold adds one peak to all 60 counters and starts a
                // 50-sample hold (250 ms at 200 sps) during which no further peak is counted.
                if (Z > threshold & peakFlag == 0) {
                    for (ii = 0; ii < 60; ii++)
                        secondCounts[ii]++;
                    peakFlag = 1;
                    lastPeakIndex = temp;
                }
                if (peakFlag == 1 && temp - lastPeakIndex > 50)
                    peakFlag  = 0;
            }
        }
        // Rebases lastPeakIndex, because the next call's indices restart at 0, so the hold
        // distance stays correct across calls.
        lastPeakIndex -= length;
        return ret;
    }

    /* power 2^n */
    public int power_of2(int n) {
        // Gives 2^n for n in 0..30; for example power_of2(3) is 8.
        return 1<<n;
    }
}
