/*
 * Tracks a streamed ECG signal at 200 samples per second, using running medians kept in bit-count
 * trees. median() removes baseline drift by subtracting a 151-sample running median from each
 * input. In the same pass it measures how far each sample strays from a 37-sample median, which
 * feeds beat counting. HR() repeats only the short-median beat detection, using its own set of _hr
 * fields, marks onset, end and peak positions in public index arrays, and turns the per-minute
 * count into a rate. Both methods keep their windows, counters and thresholds in fields between
 * calls, so each must be fed consecutive blocks of one stream.
 */
package com.dallatec.ecgproject.utility;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Preprocess {
    private static final String TAG = "Preprocess";

    // digital filter 값
    private final int bits = Config.SAMPLE_BIT_COUNT_IN_BLE_PACKET;
    /**
     * Added to every median() output so the baseline-removed signal is centred near 100 instead of
     * 0.
     */
    private final int medianBias = 100;
    /**
     * Long median window length; w2 selects the middle sample of that window for output.
     */
    private final int w = 151;
    private final int w2 = 75;
    /**
     * Short window used for beat detection; w_h2 selects its middle sample.
     */
    private final int w_h = 37;
    private final int w_h2 = 18;

    /**
     * Number of samples that make up one second for the 60-second counters.
     */
    private final int fs = 200;

    // median function 변수들

    private int b[] = new int[power_of2(bits)];
    /**
     * b (and b_h for the short window) form a tree of bit counts: entry 2^(k-1)+p counts window
     * samples whose top k-1 bits equal p and whose k-th bit is 1; zero samples add nothing.
     */
    private int b_h[] = new int[power_of2(bits)];
    /**
     * Every detection adds 1 to all 60 slots, and each second one slot is read and cleared, so the
     * slot read holds every detection of the past 60 seconds.
     */
    private int h_60s[] = new int[60];
    /**
     * Ring of eight slots, each holding the largest z_h seen during a two-second stretch.
     */
    private int peak[] = new int[8];
    /**
     * Circular buffer of the last w inputs; index is the next write position, which holds the
     * oldest sample.
     */
    private int Old_Data[] = new int[w];
    private int index;

    private int i_h = 0;
    private int sec_h = 0;
    private int flag_h = 0;
    private int heart_rate = 0;
    private int peak_index = 0;
    private int sum_peak = 0;
    private int tf = 0;
    private double z_th = 0;
    private int time_init = 0;

    // heart rate function 변수들
    private int b_h_hr[] = new int[power_of2(bits)];
    private int h_60s_hr[] = new int[60];
    private int peak_hr[] = {0,0,0,0,0,0,0,0};
    private int Old_Data_hr[] = new int[w];
    private int index_hr;

    private int i_h_hr = 0;
    private int sec_h_hr = 0;
    private int flag_h_hr = 0;
    private int heart_rate_hr = 0;
    private int peak_index_hr = 0;
    private int sum_peak_hr = 0;
    private int tf_hr = 0;
    private double z_th_hr = 0;
    private int time_init_hr = 0;

    public int rIndexes[] = new int[60];
    public int tfIndexes[] = new int[60]; // 검출 시작 위치
    public int i_rIndexes[] = new int[60]; // 검출 구간 내 국소 최대값 위치
    private int tempIR, tempIRindex;

    /**
     * Inputs must lie in 0 to 2^bits-1 so tree indexes stay in range, and N must not exceed
     * Data.length. Medians are read before the new sample enters the trees, so each one uses the
     * preceding window.
     */
    public int[] median(int[] Data, int N) {
        int[] medianResults = new int[N];
        for (int i = 0; i < N; i++) {
            // With w = 151 the median is the 76th largest sample; with w_h = 37 it is the 19th.
            int ith=0, ild=(w+1)/2, med=0, ith_h=0, ild_h=(w_h+1)/2, med_h=0;
            // 비트 히스토그램 트리를 내려가며 중앙값 탐색
            for (int ib = 1; ib <= bits; ++ib) {
                int bit;
                // If at least ild samples under this prefix have a 1 here, the wanted rank lies
                // among them; otherwise skip past them and search the zeros.
                if (b[power_of2(ib - 1)+ith] >= ild) {
                    med += power_of2(bits - ib);
                    bit = 1;
                } else {
                    ild -= b[power_of2(ib - 1)+ith];
                    bit = 0;
                }

                ith = ith * 2 + bit;

                int bit_h;
                if (b_h[power_of2(ib - 1)+ith_h] >= ild_h) {
                    med_h += power_of2(bits - ib);
                    bit_h = 1;
                } else {
                    ild_h -= b_h[power_of2(ib - 1)+ith_h];
                    bit_h = 0;
                }
                ith_h = ith_h * 2 + bit_h;
            }
            // Adding w wraps the index around the circular buffer; the middle sample minus the
            // long median removes slow drift.
            if (index >= w2) {
                medianResults[i] = Old_Data[index - w2] - med + medianBias;
            } else {
                medianResults[i] = Old_Data[index - w2 + w] - med + medianBias;
            }

            int z_h;
            // Distance of the short window's middle sample from its median, used as the beat
            // feature.
            if (index >= w_h2) {
                z_h = Math.abs(Old_Data[index - w_h2] - med_h);
            } else {
                z_h = Math.abs(Old_Data[index - w_h2 + w] - med_h);
            }

            // Walk from the lowest bit upward, bumping the node for each 1 bit; the loop stops
            // once the remaining high bits are all 0.
            int sample = Data[i];
            int maxbit = bits;
            int ib = power_of2(maxbit - 1);
            while (maxbit >= 1) {
                if ((sample & 1) == 1) {
                    sample >>>= 1;
                    b[ib + sample]++;
                    b_h[ib + sample]++;
                } else {
                    sample >>>= 1;
                }
                if (sample == 0) break;
                maxbit--;
                ib >>>= 1;
            }

            // Drop the oldest sample from b so it keeps exactly w entries.
            int oldSample = Old_Data[index];
            maxbit = bits;
            ib = power_of2(maxbit - 1);
            while (maxbit >= 1) {
                if ((oldSample & 1) == 1) {
                    oldSample >>>= 1;
                    b[ib + oldSample]--;
                } else {
                    oldSample >>>= 1;
                }
                if (oldSample == 0) break;
                maxbit--;
                ib >>>= 1;
            }

            // The sample 37 positions back leaves b_h, so the short tree holds the newest 37
            // inputs.
            if (index>=w_h) {
                oldSample = Old_Data[index - w_h];
            } else {
                oldSample = Old_Data[index - w_h + w];
            }
            maxbit = bits;
            ib = power_of2(maxbit - 1);
            while (maxbit >= 1) {
                if ((oldSample & 1) == 1) {
                    oldSample >>>= 1;
                    b_h[ib + oldSample]--;
                } else {
                    oldSample >>>= 1;
                }
                if (oldSample == 0) break;
                maxbit--;
                ib >>>= 1;
            }

            Old_Data[index++] = Data[i];
            if (index >= w) index = 0;

            if (i_h == fs) {
                i_h = 0;
                sec_h++;
                if (sec_h == 60) sec_h = 0;
                // Every second second, fold the finished slot into sum_peak and set the threshold
                // to the eight-slot sum over 14.4. Then reuse the oldest slot, starting it at 5.
                // Example: eight peaks of 72 sum to 576, giving z_th = 40.
                if ((sec_h & 1) == 1) {
                    sum_peak += peak[peak_index];
                    z_th = sum_peak / 14.4;
                    peak_index = ((peak_index + 1) & 7);
                    sum_peak -= peak[peak_index];
                    peak[peak_index] = 5;
                }
                // This slot has counted for a full 60 seconds, so it gives beats per minute.
                heart_rate = h_60s[sec_h];
                h_60s[sec_h] = 0;
            }

            if (z_h > peak[peak_index]) peak[peak_index] = z_h;

            i_h++;

            if (time_init > 18) {
                // A rise of z_h above the threshold counts one beat; the flag blocks further
                // counts until more than 50 samples (0.25 s) have passed.
                if (z_h > z_th & flag_h == 0) { // define heart rate signal from this z_h
                    for (int j = 0; j < 60; j++) h_60s[j]++;
                    flag_h = 1;
                    tf = i;
                }
                if (flag_h == 1 & i - tf > 50) flag_h = 0;
            }
        }
        // Shifts the onset into the next block's indexing (it becomes negative), so the 50-sample
        // hold carries across block boundaries.
        tf = tf - N;

        return medianResults;
    }

    /**
     * Returns beats per minute as a char, or 0 after any exception. The three index arrays are
     * replaced with new zeroed arrays of Data.length on each call, so callers must read them
     * before calling again.
     */
    public char HR(int[] Data, int N) {
        int ith_h;
        int ild_h;
        int med_h;
        int z_h;
        int i_h_var;
        int i;
        int result_hr_int;
        try {
            int[] Data2 = new int[N];
            i_rIndexes = new int[Data.length];
            rIndexes = new int[Data.length];
            tfIndexes = new int[Data.length];
            for (int mep = 0; mep < N; mep++) {
                Data2[mep] = Data[mep];
                ith_h=0;
                ild_h=(w_h+1)/2;
                med_h=0;
                for (int ix = 1; ix <= bits; ix++) {
                    int bit;
                    if (b_h_hr[power_of2(ix-1)+ith_h] >= ild_h){
                        med_h+=power_of2(bits-ix);
                        bit = 1;
                    } else {
                        ild_h-=b_h_hr[power_of2(ix-1)+ith_h];
                        bit = 0;
                    }
                    ith_h = ith_h * 2 + bit;
                }
                if (index_hr>=w_h2) z_h = Math.abs(Old_Data_hr[index_hr-w_h2]-med_h);
                else                z_h = Math.abs(Old_Data_hr[index_hr-w_h2+w]-med_h);

                //update MEP arrays--
                int i_h_var2 = Data2[mep];
                int maxbit2 = bits;
                int ib2 = power_of2(maxbit2 - 1);

                while (maxbit2 >= 1) {
                    if ((i_h_var2 & 1) == 1) {
                        i_h_var2 >>>= 1;
                        b_h_hr[ib2 + (i_h_var2)]++;
                    } else {
                        i_h_var2 >>>= 1;
                    }
                    if (i_h_var2 == 0) break;
                    maxbit2--;
                    ib2 >>>= 1;
                }
                if (index_hr>=w_h) i_h_var=Old_Data_hr[index_hr-w_h];
                else               i_h_var=Old_Data_hr[index_hr-w_h+w];
                maxbit2=bits;
                ib2=power_of2(maxbit2-1);
                while (maxbit2>=1) {
                    if ((i_h_var&1)==1){
                        i_h_var >>>= 1;
                        b_h_hr[ib2+(i_h_var)]--;
                    } else {
                        i_h_var >>>= 1;
                    }
                    if (i_h_var==0) {
                        break;
                    }
                    maxbit2--;
                    ib2>>>= 1;
                }
                Old_Data_hr[index_hr] = Data2[mep];
                index_hr++;
                if (index_hr>=w) {
                    index_hr = 0;
                }

                //count overall time belongs heart rate
                if (i_h_hr == fs) {
                    i_h_hr = 0;
                    sec_h_hr++;
                    if (sec_h_hr == 60) sec_h_hr = 0;
                    if ((sec_h_hr & 1) == 1) { // 만약에 sec_h_hr가 홀수라면

                        // Same ring as in median(), but the threshold is the eight-slot sum over
                        // 16, which is half the average peak, and reused slots start at 2.
                        sum_peak_hr += peak_hr[peak_index_hr];
                        z_th_hr = sum_peak_hr / 16.0f;

                        peak_index_hr = ((peak_index_hr + 1) & 7);
                        sum_peak_hr -= peak_hr[peak_index_hr];
                        peak_hr[peak_index_hr] = 2;
                    }
                    heart_rate_hr = h_60s_hr[sec_h_hr];
                    h_60s_hr[sec_h_hr] = 0;
                }
                if (z_h > peak_hr[peak_index_hr]) peak_hr[peak_index_hr] = z_h;
                i_h_hr++;
                time_init_hr++; // every sample counts once towards the elapsed time

                // mep counts within this block, so the first 401 samples of every block are never
                // tested.
                if (mep > 400) {
                    if (z_h > z_th_hr & flag_h_hr == 0) {
                        for (int j = 0; j< 60; j++) {
                            h_60s_hr[j]++;
                        }

                        flag_h_hr = 1;
                        tf_hr = mep;
                        // 검출 지점 이전 85 샘플 내 국소 최대값 탐색
                        // from mep - 1: a candidate needs both neighbours, and Data2 is filled up
                        // to mep
                        for (i=mep - 1; (mep - i) < 85 && i >= 0; i--) {
                            // Among samples passing the neighbour test, this keeps the largest
                            // value and its position; tempIR is cleared only when the hold ends.
                            if ((Data2[i] - Data2[(i-1)])*(Data2[i] - Data2[(i+1)]) < 0 && tempIR < Data2[i]) {
                                tempIR = Data2[i];
                                tempIRindex = i;
                            }
                        }
                    }
                    if (flag_h_hr == 1 & mep -tf_hr > 50) {
                        flag_h_hr = 0;
                        // When the hold ends, mark that sample, the onset and the chosen maximum
                        // in the three index arrays.
                        rIndexes[mep] = 1;
                        if (tf_hr >= 0) tfIndexes[tf_hr] = 1; // an onset in the previous block is not in this one
                        i_rIndexes[tempIRindex] = 1;
                        tempIR = 0;
                    }
                }
            }
            // Same re-indexing of the onset as in median().
            tf_hr = tf_hr - N;

            // Below 2000 samples (10 s) no rate is given; from 12000 samples (60 s) onward, the
            // slot holds a full minute of beats.
            if (time_init_hr < 2000) {
                result_hr_int = 0;
            } else if (time_init_hr >= 12000) {
                result_hr_int = heart_rate_hr;

            } else {
                // The slot read has counted since start, so scale to a minute: 30 beats after 4000
                // samples (20 s) give 30*200*60/4000 = 90.
                double heart_rate_portion = (double) (heart_rate_hr * 200) * 60 / (time_init_hr);
                result_hr_int = (int) Math.round(heart_rate_portion);
            }

            char HRsignal_char = (char) (result_hr_int);
            return HRsignal_char;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures such as out-of-range samples are logged and reported to Crashlytics, and
            // the method then returns 0.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Exception: "+e.getMessage());
        }
        return 0;
    }

    /**
     * The shift gives 2^n while n is between 0 and 30.
     */
    public int power_of2(int n) {
        return 1 << n;
    }
}
