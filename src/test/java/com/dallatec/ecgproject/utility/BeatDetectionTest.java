/*
 * Runs Preprocess.HR over a 60 s, 75 bpm trace in 1000-sample blocks, and
 * QRS_complex.boundaryIdentifier on a flat signal with one peak at its last index.
 */
package com.dallatec.ecgproject.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dallatec.ecgproject.services.Traces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own beat detectors on plain traces in ADC counts. */
@RunWith(RobolectricTestRunner.class)
public class BeatDetectionTest {

    @Test
    public void streamedHeartRateHasAValueForEveryBlockAfterWarmUp() {
        float[] mv = Traces.ecg(75, 60);
        Preprocess detector = new Preprocess();
        for (int from = 0; from + 1000 <= mv.length; from += 1000) {
            int[] block = new int[1000];
            // Maps millivolts to counts around 2048 at 4096 per 11 mV, so the 1.2 mV R wave is
            // about 447 counts.
            for (int i = 0; i < block.length; i++) block[i] = 2048 + Math.round(mv[from + i] * 4096 / 11f);
            int hr = detector.HR(block, block.length);
            // The blocks at samples 0 and 1000 (the first 10 s) may give 0 while the detector
            // warms up; every later block needs a positive rate.
            assertTrue("block at " + from + ": " + hr, from < 2000 || hr > 0);
        }
    }

    @Test
    public void qrsBoundariesAtBothEndsOfTheSignal() {
        double[] flat = new double[100];
        QRS_complex one = new QRS_complex().boundaryIdentifier(flat, new double[]{1}, new double[]{1}, new int[]{99}, new int[]{1});
        assertArrayEquals(new int[]{1}, one.low_boundaries);
        assertArrayEquals(new int[]{99}, one.high_boundaries);
    }
}
