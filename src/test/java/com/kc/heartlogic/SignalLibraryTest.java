/*
 * Exercises the heartlogic signal library on synthetic traces from ecg, in millivolts at FS = 200
 * Hz, with no app of its own. Pan-Tompkins is checked for heart rate and for R-peak positions
 * against the beat times ecg records, with noise, wander and a flat lead-in. ExportECG is checked
 * on a tall row and for row height against scaleLevel. The smoothers, AdaptiveMedianFilter,
 * MovingAverage and Invert are checked against the clean trace or against hand-worked arrays.
 * Throughout, 40 marks an unreadable sample that the filters are expected to pass through.
 */
package com.kc.heartlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;
import com.kc.heartlogic.dsp.AdaptiveMedianFilter;
import com.kc.heartlogic.dsp.Invert;
import com.kc.heartlogic.dsp.MovingAverage;
import com.kc.heartlogic.dsp.Smoother;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The signal library on synthetic ECG traces in millivolts at 200 Hz. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app
public class SignalLibraryTest {
    static final int FS = 200;

    /** P, QRS and T waves as Gaussians; beats at 1 s + k * 60 / bpm. */
    static float[] ecg(int bpm, int seconds, List<Integer> rPeaks) {
        float[] x = new float[FS * seconds];
        double rr = 60.0 / bpm;
        // Every beat's waves are summed over the whole array, so neighbouring beats' tails
        // overlap. Beats run from 1 s to before seconds - 0.5; for example, 60 bpm over 10 s gives
        // nine beats with R at 200, 400 … 1800.
        for (double t0 = 1; t0 < seconds - 0.5; t0 += rr) {
            if (rPeaks != null)
                rPeaks.add((int) Math.round(t0 * FS));
            for (int i = 0; i < x.length; i++) {
                double t = i / (double) FS - t0;
                x[i] += (float) (0.15 * g(t + 0.2, 0.025) - 0.1 * g(t + 0.03, 0.01) + 1.2 * g(t, 0.012)
                        - 0.2 * g(t - 0.03, 0.01) + 0.3 * g(t - 0.3, 0.05));
            }
        }
        return x;
    }

    static double g(double t, double sigma) {
        return Math.exp(-t * t / (2 * sigma * sigma));
    }

    static Float[] boxed(float[] x) {
        Float[] b = new Float[x.length];
        for (int i = 0; i < x.length; i++) b[i] = x[i];
        return b;
    }

    /**
     * Root mean square difference over [from, to). The smoother tests pass 300 samples (1.5 s) in
     * from each end, leaving the filters' edges out.
     */
    static double rms(Float[] a, float[] b, int from, int to) {
        double s = 0;
        for (int i = from; i < to; i++) s += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.sqrt(s / (to - from));
    }

    @Test
    public void panTompkinsFindsTheBeatsAndHeartRateAtTwoRatesCleanAndWithNoiseAndWander() {
        // Four runs: 58 and 110 bpm, each clean and noisy. Seeding Random with bpm makes the noise
        // repeatable.
        for (int bpm : new int[]{58, 110}) for (boolean noisy : new boolean[]{false, true}) {
            List<Integer> truth = new ArrayList<>();
            float[] x = ecg(bpm, 30, truth);
            Random random = new Random(bpm);
            // noise of sd 0.02 mV and a 0.1 mV breathing wander at 0.25 Hz
            for (int i = 0; noisy && i < x.length; i++)
                x[i] += (float) (0.02 * random.nextGaussian() + 0.1 * Math.sin(2 * Math.PI * 0.25 * i / FS));
            ResultInfo result = new PanTompkins(FS).runOnMVsamples(boxed(x));
            String trace = bpm + " bpm" + (noisy ? " noisy" : "");
            assertEquals("hr at " + trace, bpm, result.hr, 2);
            for (int r : truth) {
                int nearest = Integer.MAX_VALUE;
                // Distance from each true R to the nearest detected peak; 6 samples is 30 ms at
                // 200 Hz.
                for (int peak : result.rPeaks) nearest = Math.min(nearest, Math.abs(r - peak));
                assertTrue(trace + ", R at " + r + ": nearest peak " + nearest + " samples off", nearest <= 6);
            }
            // Allows at most one detected peak beyond the true beat count.
            assertTrue("extra peaks at " + trace, result.rPeaks.size() <= truth.size() + 1);
        }
    }

    @Test(timeout = 60000)
    public void panTompkinsStartsAfterAFlatLeadInAndRatesTwoBeats() {
        float[] x = ecg(75, 12, null);
        java.util.Arrays.fill(x, 0, 2 * FS, 0.3f); // leads off
        // The first 400 samples held at 0.3 mV must not stop the 75 bpm beats after them from
        // being rated within 2 bpm.
        assertEquals(75, new PanTompkins(FS).runOnMVsamples(boxed(x)).hr, 2);
        // calcHR skips the first 7 s: beats at 1 to 9 s leave two, at 8 and 9 s
        float[] nine = ecg(60, 10, null);
        int[] counts = new int[nine.length];
        // Counts at LibConfig.FULL_BITS_ECG_SAMPLE per 11 mV, with no offset.
        for (int i = 0; i < counts.length; i++) counts[i] = Math.round(nine[i] * LibConfig.FULL_BITS_ECG_SAMPLE / 11);
        assertEquals(60, PanTompkins.calcHR(counts), 2);
    }

    /**
     * Only scaleLevel varies between the export tests; every other argument is fixed.
     */
    static ExportECG exporter(float scaleLevel) {
        return new ExportECG(org.robolectric.RuntimeEnvironment.getApplication(), "", "t", "", "", 0, 75, "", "", "",
                null, "", "", "", LibConfig.PCB_VERSION_TYPES.values()[0], scaleLevel, 25, false, false, null, null);
    }

    @Test(timeout = 120000)
    public void exportLaysOutARowThatFitsOnlyWithoutItsGap() {
        // 23 mV peak to peak: 230 mm of the 240 mm grid, 245 mm with the 15 mm gap above the row
        float[] x = ecg(75, 20, null);
        // One 23 mV sample sets the row's span. The test passes if export returns at least one
        // page within the timeout.
        x[100] = 23f;
        ExportECG exporter = exporter(1f);
        ArrayList<Float[]> strips = new ArrayList<>();
        strips.add(boxed(x));
        assertTrue(exporter.export(new ExportECGParams(strips)).length > 0);
    }

    /** Height of the first trace row on the page, in pixels: the first of two strips is drawn red. */
    static int firstRowHeight(float scaleLevel) {
        ExportECG exporter = exporter(scaleLevel);
        ArrayList<Float[]> strips = new ArrayList<>();
        strips.add(boxed(ecg(75, 10, null)));
        // A second, two-sample strip, so that the first strip is drawn red.
        strips.add(new Float[]{0f, 0f});
        android.graphics.Bitmap page = exporter.export(new ExportECGParams(strips))[0];
        int top = -1, bottom = -1;
        // Scans rows top down. A row is red if any pixel has red above 200 and green and blue
        // below 100. top is the first red row and bottom the last, and the scan stops once more
        // than 5 * unitpx rows pass without red.
        for (int y = 0; y < page.getHeight(); y++) {
            boolean red = false;
            for (int x = 0; x < page.getWidth(); x++) {
                int c = page.getPixel(x, y);
                red |= android.graphics.Color.red(c) > 200 && android.graphics.Color.green(c) < 100 && android.graphics.Color.blue(c) < 100;
            }
            if (red && top < 0) top = y;
            if (red) bottom = y;
            else if (top >= 0 && y - bottom > 5 * exporter.unitpx) break;
        }
        return bottom - top;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void exportDrawsTheTraceAtTheScaleOfItsCalibrationPulse() {
        // Doubling scaleLevel should double the red row's height, within 0.15 of the ratio 2.
        // NATIVE graphics mode makes Canvas drawing really set the pixels that getPixel reads.
        assertEquals(2.0, firstRowHeight(2f) / (double) firstRowHeight(1f), 0.15);
    }

    @Test
    public void everySmootherKeepsLengthAndLeadingFillersAndLowersNoise() {
        float[] clean = ecg(75, 12, null);
        float[] noisy = clean.clone();
        Random random = new Random(1);
        for (int i = 0; i < noisy.length; i++) noisy[i] += (float) (0.05 * random.nextGaussian());
        // The first five samples become fillers, which every type must return as 40.
        for (int i = 0; i < 5; i++) noisy[i] = 40f;
        Float[] input = boxed(noisy);
        double before = rms(input, clean, 300, clean.length - 300);
        for (Smoother.SMOOTH_TYPE type : Smoother.SMOOTH_TYPE.values()) {
            if (type == Smoother.SMOOTH_TYPE.JWAVE) continue; // not implemented by the library
            // Every type runs with the same constructor and Run arguments; JWAVE is left out, per
            // the comment above.
            Float[] out = new Smoother(null, 0, 400).Run(input, FS, 0.001f, type);
            assertEquals(type.name(), input.length, out.length);
            for (int i = 0; i < 5; i++) assertEquals(type + " filler", 40f, out[i], 0);
            // NONE only has to keep length and fillers, not lower the noise.
            if (type != Smoother.SMOOTH_TYPE.NONE) {
                double after = rms(out, clean, 300, clean.length - 300);
                assertTrue(type + ": " + after + " not below " + before, after < before);
            }
        }
    }

    @Test
    public void adaptiveSmootherRebuildsATrailingLossFromTheLastReading() {
        Float[] input = {1f, 2f, 3f, 4f, 5f, 6f, 7f, 40f, 40f};
        // NONE gives the input back unchanged, trailing fillers included.
        Float[] out = new Smoother(null, 0, 9).Run(input, FS, 0.001f, Smoother.SMOOTH_TYPE.NONE);
        assertArrayEquals(input, out);
        out = new Smoother(null, 0, 9).Run(input, FS, 0.001f, Smoother.SMOOTH_TYPE.ADAPTIVE_MOVING_AVERAGE4);
        // Indices 5 to 8 hold 6, 7, 40 and 40. After adaptive smoothing all four must land between
        // 4.5 and 7.5, near the last readings rather than 40.
        for (int i = 5; i < 9; i++) assertTrue("sample " + i + " = " + out[i], out[i] > 4.5f && out[i] < 7.5f);
    }

    @Test
    public void adaptiveMedianFilterRemovesBaselineWander() {
        List<Integer> truth = new ArrayList<>();
        float[] clean = ecg(75, 16, truth);
        float[] wandering = clean.clone();
        // Adds a 1 mV baseline sine at 0.3 Hz.
        for (int i = 0; i < wandering.length; i++) wandering[i] += (float) Math.sin(2 * Math.PI * 0.3 * i / FS);
        int[] rPeaks = truth.stream().mapToInt(Integer::intValue).toArray();
        Float[] out = new AdaptiveMedianFilter<Float>().apply(boxed(wandering), FS, rPeaks, null);
        assertEquals(wandering.length, out.length);
        double before = rms(boxed(wandering), clean, 0, clean.length);
        double after = rms(out, clean, 0, clean.length);
        // Given the true R indices, the filter must cut the RMS error against the clean trace to
        // under a quarter of the wander's.
        assertTrue(after + " vs " + before, after < before / 4);
        // ADC counts as Integers come back as Integers
        Integer[] counts = new Integer[wandering.length];
        // Counts at 200 per mV around 2048; only the length of the Integer result is checked.
        for (int i = 0; i < counts.length; i++) counts[i] = 2048 + Math.round(wandering[i] * 200);
        assertEquals(counts.length, new AdaptiveMedianFilter<Integer>().apply(counts, FS, rPeaks, null).length);
    }

    @Test
    public void movingAverageInvertAndRoundingOnShortInput() {
        Float[] ramp = {1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f};
        // centred means keep a ramp, at both ends too
        assertArrayEquals(ramp, MovingAverage.exec(ramp, 5, 0.001f));
        // an unreadable sample (40) is left out of its neighbours' means
        Float[] means = MovingAverage.exec(new Float[]{1f, 2f, 3f, 40f, 5f, 6f, 7f, 8f}, 3, 0.001f);
        // With window 3, the 40 is left out of its neighbours' means: index 2 averages 2 and 3 to
        // 2.5, index 4 averages 5 and 6 to 5.5, and the 40 itself stays. The end samples come back
        // as they were.
        assertArrayEquals(new Float[]{1f, 2f, 2.5f, 40f, 5.5f, 6f, 7f, 8f}, means);
        // Window 1 changes nothing, fillers included.
        assertArrayEquals(new Float[]{1f, 2f, 3f, 4f, 40f, 6f}, MovingAverage.exec(new Float[]{1f, 2f, 3f, 4f, 40f, 6f}, 1, 0.001f));
        // Readings 100 and 300 swap, 200 stays, and the filler 40 is kept in place.
        assertArrayEquals(new Float[]{300f, 200f, 40f, 100f}, Invert.Run(new Float[]{100f, 200f, 40f, 300f}));
        // 1.23756 rounded to 2 places is 1.24, compared exactly as a float.
        assertEquals(1.24f, Utils.roundToPrecision(1.23756, 2), 0);
    }
}
