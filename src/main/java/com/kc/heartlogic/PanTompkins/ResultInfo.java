package com.kc.heartlogic.PanTompkins;

import java.util.ArrayList;

/**
 * What PanTompkins.runOnMVsamples finds: the heart rate (0 with fewer than two R-peaks), the
 * R-peak indices, the kept maxima of the integrated signal, and per maximum the signal level,
 * noise level and threshold on the filtered signal.
 */
public class ResultInfo {
    public int hr;
    public ArrayList<Integer> rPeaks = new ArrayList<>();
    public ArrayList<Integer> locs_out = new ArrayList<>();
    public ArrayList<Double> sigL_ss = new ArrayList<>();
    public ArrayList<Double> noiseL_ss = new ArrayList<>();
    public ArrayList<Double> thrs_ss = new ArrayList<>();
}
