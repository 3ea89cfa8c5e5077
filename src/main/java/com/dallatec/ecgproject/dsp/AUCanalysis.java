/*
 * Sweeps decision thresholds across a score array, compares each thresholded prediction with 0/1
 * gold labels, and reports for both the ROC and the precision-recall curve a best threshold pair
 * and an area from MeteoinfoData.trapz. The caller creates a ROC_Params and a PR_Params and passes
 * them in; execute fills their fields, so they hold results only after it returns. In
 * one-threshold mode a sample is positive when its score reaches the upper threshold; in
 * two-threshold mode it is also positive at or below a lower threshold swept up from the minimum.
 */
package com.dallatec.ecgproject.dsp;

import com.kc.heartlogic.ArrayListHelper;

import java.util.ArrayList;

public class AUCanalysis {

    public static final String AnalysisType_oneTHR="oneTHR";
    public static final String AnalysisType_twoTHR="twoTHR";


    void execute(float[] gold_stds, float[] predictions,String type, float priorDistribution , ROC_Params ROC ,PR_Params PR) {
        //get the var for testing the classifiers
        float maxPrediction;
        float minPrediction;
        float step;
        float[] minMax=ArrayListHelper.getMinMax(predictions);
        //those are init values for loop below
        maxPrediction=minMax[1];
        minPrediction=minMax[0];
        // The sweep starts at the maximum score and moves down in 100 equal steps, so step is
        // negative; scores from 0 to 10 give step -0.1 and thresholds 10, 9.9, ... toward 0,
        // though float rounding can drop the last one.
        step=-(maxPrediction-minPrediction)/100;
        // Equal scores give a zero step; any step then ends the sweep after the first threshold.
        if (step==0) step=-1;


        ArrayList<Float> TPR=new ArrayList<Float>();
        ArrayList<Float> FPR=new ArrayList<Float>();
        ArrayList<Float> Precision=new ArrayList<Float>();
        ArrayList<Float> Recall=new ArrayList<Float>();
        ArrayList<Float> thr1=new ArrayList<Float>();//first decision threshold
        ArrayList<Float> thr2=new ArrayList<Float>();//second decision threshold
        // Ends as the index of the last point added, so the selection loops below cover every list
        // entry.
        int coordinateCounter=-1;
        for(float clfThreshold=maxPrediction;clfThreshold>=minPrediction;clfThreshold+=step)   {
            float clfLowerThreshold=minPrediction;
            float clfUpperThreshold;
            // Because step is negative, clfThreshold-step lies one step above the current
            // threshold; it only bounds the lower-threshold sweep and is not part of the upper
            // test.
            if (clfThreshold-step<minPrediction) clfUpperThreshold=minPrediction;
            else clfUpperThreshold=clfThreshold-step;
            float clfLowerThresholdStep=Math.abs(step);
            // One-threshold mode collapses the inner loop to a single pass, and the stored lower
            // threshold plays no part in its prediction.
            if (type==AnalysisType_oneTHR) {
                clfLowerThreshold=clfUpperThreshold;
            }
            // Two-threshold mode tries every lower threshold from the minimum to one step above
            // the upper one, so 100 steps yield roughly 5,000 points.
            for(; clfLowerThreshold<=clfUpperThreshold;clfLowerThreshold+=clfLowerThresholdStep)   {
                coordinateCounter++;
                //create the clfPrediction by thresholding
                float[] predictionByCls=new float[predictions.length];
                for (int j = 0; j < predictions.length; j++) {
                    if (type==AnalysisType_oneTHR) predictionByCls[j] = predictions[j] >= clfThreshold ? 1.f : 0.f;
                    else predictionByCls[j] = predictions[j] >= clfThreshold | predictions[j] <= clfLowerThreshold ? 1.f : 0.f;
                }
                //get the evaluation measures based on the classifierThreshold
                float TP = 0.f;
                float TN = 0.f;
                float FP = 0.f;
                float FN = 0.f;
                float[] smallerOP=new float[gold_stds.length];
                // Gold minus prediction is 0 on agreement, -1 for a false positive and 1 for a
                // false negative; a label other than 0 or 1 is counted nowhere.
                for (int i = 0; i < gold_stds.length; i++) {
                    smallerOP[i]=gold_stds[i]-predictionByCls[i];
                    if (gold_stds[i]==1 & smallerOP[i]==0){
                        TP=TP+1.f;
                    }
                    else if (gold_stds[i]==0 & smallerOP[i]==0){
                        TN=TN+1.f;
                    }
                    else if (smallerOP[i]==-1){
                        FP=FP+ 1.f;
                    }
                    else if (smallerOP[i]==1) {
                        FN=FN+ 1.f;
                    }
                }

                // Float division: a class absent from the labels gives 0/0, so the rate is NaN
                // rather than an exception; Recall repeats TPR.
                TPR.add(TP/(TP+FN));
                FPR.add(FP/(FP+TN));
                Precision.add(TP/(TP+FP));
                Recall.add(TP/(TP+FN));

                thr1.add(clfThreshold);
                thr2.add(clfLowerThreshold);

            }

        }

        //find the best threshold as the one maximizing min{Recall, prior*Precision} and save it in the PR params

        float TH = Float.MIN_VALUE;
        // TH starts at Float.MIN_VALUE, the smallest positive float, so only a point scoring above
        // zero is picked; NaN scores fail the strict test and ties keep the earliest point. If
        // nothing qualifies, THi stays -1 and the get calls below throw.
        int THi = -1;
        for (int i=0; i<=coordinateCounter; i++ )  {
            float fd=Math.min(Recall.get(i),Precision.get(i)*priorDistribution);
            if (TH<fd) {
                THi = i;
                TH = fd;
            }
        }
        PR.bestTHR1=thr1.get(THi);
        PR.bestTHR2=thr2.get(THi);
        PR.bestRecall=Recall.get(THi);
        PR.bestPrecision=Precision.get(THi);

        // Integrates over the stored point order, which follows the sweep rather than sorted
        // recall; intervals with a NaN recall are skipped.
        double AUC = MeteoinfoData.trapz(Recall,Precision);

        PR.AUC=(float)AUC;

        //find the best threshold as the one maximizing min{TPR, 1-FPR} and save it in the ROC params

        TH = Float.MIN_VALUE;
        THi = -1;
        for (int i=0; i<=coordinateCounter; i++ )  {
            float fd;
            fd=Math.min(TPR.get(i),1-FPR.get(i));
            if (TH<fd) {
                THi = i;
                TH = fd;
            }
        }
        ROC.bestTHR1 =thr1.get(THi);
        ROC.bestTHR2 =thr2.get(THi);
        ROC.bestTPR =TPR.get(THi);
        ROC.bestFPR =FPR.get(THi);

        AUC = MeteoinfoData.trapz(FPR,TPR);
        ROC.AUC=(float)AUC;




    }


    /**
     * Result holder that execute overwrites; AUC stays 0 until then.
     */
    static class ROC_Params {
        float bestTHR1;
        float bestTHR2;

        float AUC=0;
        float bestTPR;
        float bestFPR;


    }
    /**
     * Precision-recall result holder; bestTHR1 is the upper and bestTHR2 the lower threshold of
     * the chosen point.
     */
    public static class PR_Params {
        float bestTHR1;
        float bestTHR2;

        float AUC=0;
        float bestRecall;
        float bestPrecision;

        PR_Params() {}

    }
}
