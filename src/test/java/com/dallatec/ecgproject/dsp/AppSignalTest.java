package com.dallatec.ecgproject.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dallatec.ecgproject.DeviceAlpha.AlphaChannelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's own signal parts: the non-ECG detector, its threshold analysis and the Alpha channel buffer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSignalTest {

    @Test
    public void nonEcgDetectorFlagsAFlatLineButNotASlowWave() {
        // 6 s flat, then 6 s of a 1 mV, 1 Hz sine: mean slope 4 mV/s, within the slewRate3
        // thresholds
        float[] signal = new float[2400];
        for (int i = 1200; i < signal.length; i++) signal[i] = (float) Math.sin(2 * Math.PI * (i - 1200) / 200.0);
        float[] labels = new float[signal.length];
        Arrays.fill(labels, 0, 1200, 1);
        boolean[] nonEcg = new NonECGDetector("", signal).executeSupervised(labels);
        assertTrue(nonEcg[100]);
        assertFalse(nonEcg[2200]);
    }

    @Test
    public void bestThresholdsMayBeTheLastPairAndTrapzSkipsNaNIntervals() {
        AUCanalysis.ROC_Params roc = new AUCanalysis.ROC_Params();
        AUCanalysis.PR_Params pr = new AUCanalysis.PR_Params();
        new AUCanalysis().execute(new float[]{1, 0, 0, 1}, new float[]{0, 25, 50, 100},
                AUCanalysis.AnalysisType_oneTHR, 2, roc, pr);
        assertEquals(0, pr.bestTHR1, 0); // the last threshold: every positive found
        assertEquals(1, pr.bestRecall, 0);
        assertEquals(100, roc.bestTHR1, 0);

        assertEquals(2.0, MeteoinfoData.trapz(new ArrayList<>(Arrays.asList(0f, 1f, 2f, Float.NaN)),
                new ArrayList<>(Arrays.asList(0f, 1f, 2f, 3f))), 1e-9);
    }

    @Test
    public void alphaChannelFillsOnlyTheSamplesLost() {
        AlphaChannelBuffer buffer = new AlphaChannelBuffer();
        // packets with no samples: SN 100 leaves 99 as the last index, so SN 103 lost 100..102
        buffer.dataReceived(new byte[]{0x00, 100});
        ArrayList<int[]> rows = buffer.dataReceived(new byte[]{0x00, 103});
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(0).length - 2);
    }
}
