package com.kc.heartlogic;

public class ECGDataVerifier {

    public static int run(boolean isScrambled, String deviceID, int sample, int sampleIndex){
        if (!isScrambled)
            return sample;

        // A sample equal to 40 passes through without descrambling.
        if (sample == 40)
            return sample;


        int f = Descrambler.getKey(deviceID, sampleIndex);

        // XOR with the same key undoes itself, so running this twice restores the input.
        int res = sample ^ f;

        return res;
    }

    public static int[] run(boolean isScrambled, String deviceID, int[] samples){
        int[] res = new int[samples.length];

        for (int i = 0; i < samples.length; i++){
            // The array position is the sample index, so the arrays must start at the first sample
            // of the key cycle.
            res[i] = ECGDataVerifier.run(isScrambled, deviceID, samples[i], i);
        }

        return res;
    }
}
