/*
 * Applies a second-order IIR notch filter to integer ECG samples and uses the difference between
 * input and filtered output to decide whether to raise the notch notification. getNotchDiff runs
 * doNotchFilter, compares sample by sample, and posts the notification once more than half the
 * samples are flagged. It then logs a text dump through Logger and returns the verdict.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.content.Intent;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.fragments.Logger;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class NotchFilter {
    private static final String TAG = NotchFilter.class.getSimpleName();

    /**
     * -3 dB gives a gain of about 0.707. With half_bw = π/2 the cosine terms are practically zero,
     * so the recurrence reduces to y[n] = α·x[n] + α·x[n-2] − (2α−1)·y[n-2], with zeros at ±π/2
     * rad/sample, a quarter of the sampling rate. The output has the input's length.
     */
    static public double[] doNotchFilter(ArrayList<Integer> intArray) {
        //-3DB
        double attenuationSchelebi = Math.log10(0.5) * 10;

        double nomFiltF = Math.atan(1.0) * 4;   // pi
        double half_bw = 0.5 * nomFiltF;

        double gain = Math.pow(10D, attenuationSchelebi / 20D);
        double alphaSchelebi = 1.0D / (Math.sqrt(1.0D - Math.pow(gain, 2D)) / gain
                * Math.tan(0.014285714285714285 * nomFiltF / 2D) + 1.0D);

        double a[] = {alphaSchelebi, -2 * alphaSchelebi * Math.cos(half_bw), alphaSchelebi};
        double b[] = {1, -2 * alphaSchelebi * Math.cos(half_bw), (2 * alphaSchelebi - 1.0)};

        double[] absoluteFREQ = new double[intArray.size()];

        //  calculate the first y-value
        // y(0) = x(0)*a(0)
        absoluteFREQ[0] = (a[0] * intArray.get(0));

        // Terms that would reach before index 0 are skipped. b[0] is 1, so the final division
        // leaves the values unchanged.
        for (int i = 1; i < intArray.size(); i++) {
            //each y(n);
            for (int k = 0; k < a.length; k++) {
                if (i - k >= 0)
                    absoluteFREQ[i] += a[k] * intArray.get(i - k);
            }

            for (int k = 1; k < b.length; k++) {
                if (i - k >= 0)
                    absoluteFREQ[i] -= b[k] * (absoluteFREQ[i - k]);

            }
            //Normalize to b[0]
            absoluteFREQ[i] /= b[0];
        }
        return absoluteFREQ;
    }

    public static boolean getNotchDiff(Context context, byte[] rawData, ArrayList<Integer> notchArray) {
        String data;
        String strNotch = "";
        for (int i = 0; i < rawData.length; i++) {
            // & 0x00FF prints bytes as unsigned, so -1 appears as 255.
            strNotch += (rawData[i] & 0x00FF) + ",";
        }
        data = "\r\n\r\n\t encoded data: " + strNotch;
        data += "\r\n\t input: " + convertToString(notchArray);
        double[] filteredArr = NotchFilter.doNotchFilter(notchArray);

        data += "\r\n\t notched: " + ArrayUtils.toString(filteredArr);

        double[] diffNotchFilter = new double[Math.min(filteredArr.length, notchArray.size())];
        for (int index = 0; index < diffNotchFilter.length; index++) {
            diffNotchFilter[index] = Math.abs(notchArray.get(index) - filteredArr[index]);
        }
        data += "\r\n\t diff: " + ArrayUtils.toString(diffNotchFilter);

        int numberDiff = 0;
        boolean notchResult = false;
        // A sample counts when filtering moved it by more than 5, or when it is 0 or above 200.
        // The count never falls, so once it passes half the length (6 of 10, by integer division)
        // the result stays true. From then on the notification is posted again at each later
        // index.
        for (int index = 0; index < diffNotchFilter.length; index++) {
            if ((diffNotchFilter[index] > 5)
                    || (notchArray.get(index) == 0)
                    || (notchArray.get(index) > 200))
                numberDiff++;

            if (numberDiff > (diffNotchFilter.length / 2))
                notchResult = true;
            else notchResult = false;

            if (notchResult) {
                Intent intentMacPreference = new Intent(context, MainActivity.class);
                Notification.showNotificationForPush(context, intentMacPreference,
                        Notification.NOTIF_ID.Notch, context.getString(R.string.ecgHasNotch),
                        R.drawable.alarm, true);
            }
        }

        Logger.Log(TAG, data);

        return notchResult;
    }

    /**
     * Joins the values with ", " and then removes the final character, which is the trailing
     * space.
     */
    static String convertToString(ArrayList<Integer> notchArray) {
        StringBuilder sb = new StringBuilder();
        for (int s : notchArray) {
            sb.append(s);
            sb.append(", ");
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
