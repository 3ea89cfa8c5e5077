/*
 * Flips the sign of each ECG sample except those equal to 40, then shifts the flipped series so
 * the midpoint of its minimum and maximum matches the original's midpoint. On any exception the
 * input array is returned as it is.
 */
package com.kc.heartlogic.dsp;

import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.LibExHandler;

import org.apache.commons.lang3.ArrayUtils;

public class Invert {
    private static final String TAG = Invert.class.getSimpleName();

    public static Float[] Run(Float[] ecgsegment) {
        try {
            float[] segmentInvertedEcg = new float[ecgsegment.length];
            for (int i = 0; i < ecgsegment.length; i++) {
                //invert ecg
                segmentInvertedEcg[i] = (ecgsegment[i] == (float)40) ? ecgsegment[i] : -1f * ecgsegment[i];
            }

            float currentMin = ArrayListHelper.getMinMax_ignoreFakes(ArrayUtils.toPrimitive(ecgsegment))[0];
            float currentMax = ArrayListHelper.getMinMax_ignoreFakes(ArrayUtils.toPrimitive(ecgsegment))[1];
            float segmentCenter = (currentMin + currentMax) / 2f;

            currentMin = ArrayListHelper.getMinMax_ignoreFakes(segmentInvertedEcg)[0];
            currentMax = ArrayListHelper.getMinMax_ignoreFakes(segmentInvertedEcg)[1];
            float segmentCenterInvert = (currentMin + currentMax) / 2f;

            // center  ECG - inverted ECG regio
            Float[] correctedCenterECG = new Float[ecgsegment.length];
            for (int i = 0; i < ecgsegment.length; i++) {
                // Example: an original range of -1 to 3 has centre 1. The flipped range of -3 to 1
                // has centre -1, so every value moves up by 2 and the range is again -1 to 3.
                correctedCenterECG[i] = (segmentInvertedEcg[i] == (float)40 ? segmentInvertedEcg[i] : segmentInvertedEcg[i] - segmentCenterInvert + segmentCenter);
            }

            return correctedCenterECG;
        }
        catch (Exception ex)
        {
            LibExHandler.addExData(TAG, ex, ex.getMessage());
        }

        return ecgsegment;
    }

}
