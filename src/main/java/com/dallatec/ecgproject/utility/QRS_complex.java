package com.dallatec.ecgproject.utility;

public class QRS_complex {
    public int[] high_boundaries;
    public int[] low_boundaries;
    public int[] widths;
    public int[] peak_locs;
    public double[] peaks_sig;

    public QRS_complex boundaryIdentifier(double[] ecg_filt, double[] q_slope_th, double[] s_slope_th, int[] s_locs, int[] q_locs){
        QRS_complex complexPoints = new QRS_complex();
        int count_lowb =0;
        int[] low_boundaries = new int[q_locs.length];
        int count_highb =0;
        int[] high_boundaries = new int[s_locs.length];
        // walk backwards from each Q point while the signal keeps falling steeply towards it
        for(int q : q_locs)
        {
            int i = 2;
            int current_point;
            while(true){
                current_point = q - i;
                // a Q point at 0 or 1 has no step back: its boundary is the Q point itself
                if (current_point < 0) break;
                int next_point = current_point + 1;
                double temp_slope = ecg_filt[current_point]-ecg_filt[next_point];
                // Each Q uses its own threshold, so q_slope_th needs at least as many entries as
                // q_locs. The index 0 check stops the walk at the start of the signal.
                if(!(temp_slope > q_slope_th[count_lowb]/22.0) || current_point == 0){
                    break;
                }
                i++;

            }
            // If q=100 and the first step fails (i=2, point 98), the boundary is 100, the Q point
            // itself.
            int q_rs = current_point+2;
            low_boundaries[count_lowb]= q_rs;
            count_lowb++;
        }
        // walk forwards from each S point while the signal keeps rising steeply away from it
        for(int p : s_locs){
            int i =2;
            int previous_point;
            while(true)
            {
                int current_point = p+i;
                previous_point = current_point-1;
                // Reaching the end of the signal ends the walk before reading past the array.
                if(current_point >= ecg_filt.length){
                    previous_point = Math.min(previous_point, ecg_filt.length - 1); // an S point on the last sample
                    break;
                }
                double temp_slope = ecg_filt[current_point] - ecg_filt[previous_point];
                if(!(temp_slope > s_slope_th[count_highb]/25.0)){
                    break;
                }
                i++;
            }
            // If p=50 and the first step fails (point 52), the boundary is 51.
            int s_re = previous_point;
            high_boundaries[count_highb]=s_re;
            count_highb++;
        }
        // if the last boundary is unset, reuse the previous one, where there is one
        if(high_boundaries.length > 1 && high_boundaries[high_boundaries.length-1]==0){
            high_boundaries[high_boundaries.length-1]= high_boundaries[high_boundaries.length-2];
        }
        if(low_boundaries.length > 1 && low_boundaries[low_boundaries.length-1]==0){
            low_boundaries[low_boundaries.length-1]= low_boundaries[low_boundaries.length-2];
        }
        // Only the boundary arrays are set on the result. Its other fields stay null.
        complexPoints.high_boundaries = high_boundaries;
        complexPoints.low_boundaries = low_boundaries;
        return complexPoints;
    }


}
