/*
 * Integrates along y: each interval adds the sum of its two x values times the change in y, and
 * the total is halved.
 */
package com.dallatec.ecgproject.dsp;

import java.util.ArrayList;

/**
 * MATLAB-style numeric helpers.
 */

public  class MeteoinfoData {
    public static double trapz( ArrayList<Float> x,ArrayList<Float> y) {
        double s = 0;
        double dy = 0;
        int cntP=0;
        for (int i=0; i<x.size()-1; i++) {
            // Intervals touching a NaN x are skipped and not counted.
            if (Double.isNaN(x.get(i)) || Double.isNaN(x.get(i + 1))) {
                 continue;
            }
            dy = y.get(i + 1) - y.get(i);
            s = s + (dy * ((double) x.get(i + 1) + (double) x.get(i)));
            cntP+=1;
        }
        // Fewer than two counted intervals return NaN; x=[1,2,3], y=[0,1,3] gives (1*3+2*5)/2 =
        // 6.5.
        if(cntP<2) {
        	return Double.NaN;
        }
        return s / 2;
    }
}
