/*
 * Turns a signal sampled at 200 Hz into per-sample feature series and, given labels, into a
 * per-sample boolean decision. execute fills detectionValueArray, one row per sample and one
 * column per name in sortedDetectorNames, computing only the features listed in active_detectors,
 * mostly from a centered window of about three seconds. executeSupervised calls execute, logs the
 * features, then thresholds each active feature column either with its hard-coded pair or with the
 * precision-recall thresholds AUCanalysis finds against the labels. With predictByDefiniteTHRs
 * set, the returned vector is the one built from the finalPredictBy feature.
 */
package com.dallatec.ecgproject.dsp;

import android.util.Log;

import com.dallatec.ecgproject.G;
import com.kc.heartlogic.ArrayListHelper;
import com.dallatec.ecgproject.utility.DataLogger;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class calculate various signal classical features.
 * It can execute in supervised and unsupervised mode for further processing else where in the program.
 */

public class NonECGDetector {
    static final int FS =200;
    private final String TAG = NonECGDetector.class.getSimpleName();

    /**
     * Fixes the column order of detectionValueArray: a feature's column is its index here, so
     * slewRate3 is column 0 and smoothedSTD column 9.
     */
    String[] sortedDetectorNames =  {"slewRate3" ,"windowStd" , "slewRate2","absDiffCount", "P1 mean", "P1 var","nomFreq", "P2 nomFreq" ,"P1 nomFreq" ,"smoothedSTD"  ,"slewRate1" };
    /**
     * Only these features are computed; the other columns stay 0 and their detectorsName entries
     * stay empty, which makes executeSupervised skip them.
     */
    String[] active_detectors =  {"slewRate3" };
    boolean predictByDefiniteTHRs =true; // when true, the returned predictions come from the finalPredictBy detector
    String finalPredictBy="slewRate3";
    String[] hardCodeTHR_detectors = {"slewRate3","windowStd","slewRate2"};
    /**
     * Each pair is {lower, upper} for the detector at the same index in hardCodeTHR_detectors; for
     * slewRate3 a sample is flagged when its value is at least 9.4 or below 2.7.
     */
    float[][] hardCodeTHRs =        {{2.7f,9.4f}, {0.09f,0.35f}, {5f,34f}};

    float[] signal ;
    /**
     * Weight of the newest sample in the baseline average; 1/0.001 means the baseline reacts over
     * about 1000 samples, 5 s at 200 Hz.
     */
    float alphaSmoothing=0.001f;
    float alphaSmoothingStd=0.01f;
    int wSecBaseLine = 3;// window size for stationary estimator

    /**
     * floor(3 * 200 * 0.5) = 300, so each window spans up to 601 samples centered on the current
     * one.
     */
    float halfWsampleCount=(int)Math.floor(wSecBaseLine *FS* .5);
    float THR_absDiffCount=0.1f;
    int SLEW_RATE_2_THR=30;

    int wFFTsecBaseLine = 3;// window size for stationary estimator
    int halfWfftSampleCount=(int)Math.floor(wFFTsecBaseLine * FS * .5);

    /**
     * execute writes a name only at the columns it computes; the rest stay empty.
     */
    String[] detectorsName=new String[sortedDetectorNames.length];
    float[][] detectionValueArray =new float[][] {{}};
    String name;


    /**
     * Keeps a reference to the caller's array rather than a copy; a non-empty name turns on the
     * file logs in executeSupervised.
     */
    public NonECGDetector(String name, float[] signal)   {
        this.name=name;
        this.signal=signal;
        float[] minMax=ArrayListHelper.getMinMax(this.signal);
        Log.d(TAG, "strip min:"+ minMax[0]+" max"+ minMax[1]);
    }

    /**
     * Row 0 stays all zero and each later row holds the active features for that sample; an empty
     * signal fails at signal[0], and a one-sample signal leaves detectorsName empty because names
     * are set only when i is 1.
     */
    public float[][] execute(){
        //similar to supervised but with out Analysis based on ROC nor PR

        //  var declaration

        Arrays.fill(detectorsName, "");
        // Allocated anew on each call, replacing any earlier result.
        detectionValueArray=new float[signal.length][sortedDetectorNames.length];
        float filteredSignalRef[] = new float[signal.length] ;
        float[] bandStd=new float[signal.length] ;
        filteredSignalRef[0]=signal[0];
        bandStd[0]=0; //check for idea , maybe better to be like absDiffcount

        for(int i=1;i<signal.length;i++) {
            // smoothedSTD
            filteredSignalRef[i]= alphaSmoothing*signal[i]+(1.f-alphaSmoothing)*(filteredSignalRef[i-1]);

                //smoothedSTD -->bandStd
            if (ArrayUtils.indexOf(active_detectors,"smoothedSTD")> -1) {
                int curID=ArrayUtils.indexOf(sortedDetectorNames,"smoothedSTD");
                if (i==1){
                    detectorsName[curID]="smoothedSTD";
                    detectionValueArray[0][curID]=0.f;
                }
                // Smoothed absolute deviation from the baseline, built from the previous row's
                // value with weight 0.01.
                float curValue= alphaSmoothingStd*(Math.abs(signal[i]-filteredSignalRef[i]))+(1.f-alphaSmoothingStd)*( detectionValueArray[i-1][curID]);
                detectionValueArray[i][curID]=curValue;
            }

                // Window bounds clipped to the signal, with wBand2 exclusive for subarray; for i =
                // 10 the window is samples 0 to 310. Since wBand1 <= i-1 and wBand2 >= i+1 for
                // every i >= 1, a window always has two or more samples, so diff is never empty.
                int wBand1=(int) Math.max(0,i- halfWsampleCount);
                int wBand2=(int) Math.min(signal.length,i+ halfWsampleCount +1);
                float[] currentWindow=ArrayUtils.subarray(signal,wBand1, wBand2);
                float windowAvg=ArrayListHelper.avg(currentWindow);


                //windowSTD --> stdBaseline
                if (ArrayUtils.indexOf(active_detectors,"windowStd")> -1) {
                    int curID=ArrayUtils.indexOf(sortedDetectorNames,"windowStd");
                    if (i==1){
                        detectorsName[curID]="windowStd";
                        detectionValueArray[0][curID]=0.f;
                    }
                    float s0 = 0;
                    for (int m = 0; m < currentWindow.length; m++) {
                        s0 += (float) Math.pow(currentWindow[m] - windowAvg, 2);//todo optimize running time
                    }

                    // Population standard deviation of the window, dividing by its length.
                    float s00 = s0 / currentWindow.length;//todo check if need to be /(samplePerBand - 1);
                    detectionValueArray[i][curID]=(float) Math.sqrt(s00);
                }


               //TODO fix match between the currentWindow between matlab and java

              float[] diff=new float[currentWindow.length-1];//calc the diff in window to detect non stat
              float[] slewRate2Diff=new float[currentWindow.length-1];
              for (int m=0; m<diff.length; m++){
                diff[m]=Math.abs(currentWindow[m+1]-currentWindow[m]);
                // Dividing by 1/FS multiplies by 200, turning a step between neighbouring samples
                // into units per second; a step of 0.05 becomes 10.
                slewRate2Diff[m]=diff[m]/(1.f/FS);
              }

                //absDiffCount --> higherThRatio
               if (ArrayUtils.indexOf(active_detectors,"absDiffCount")> -1) {

                   int curID=ArrayUtils.indexOf(sortedDetectorNames,"absDiffCount");
                   if (i==1){
                       detectorsName[curID]="absDiffCount";
                       detectionValueArray[0][curID]=0.f;
                   }
                   float totalCount=0;
                   for (int m=0; m<diff.length; m++) {
                       // Counts neighbouring-sample steps above 0.1, before the per-second
                       // scaling.
                       if (diff[m]>THR_absDiffCount) totalCount+=1;
                   }

                    detectionValueArray[i][curID]=totalCount;

               }

               //slew rate = delta v/ delta t = diff(signal = window)/ diff(time inn sec)
               if (ArrayUtils.indexOf(active_detectors,"slewRate1")> -1)  {

                   int curID=ArrayUtils.indexOf(sortedDetectorNames,"slewRate1");
                   if (i==1){
                       detectorsName[curID]="slewRate1";
                       detectionValueArray[0][curID]=0.f;
                   }
                   // Instantaneous slew rate from the current and previous sample only, not the
                   // window.
                   detectionValueArray[i][curID]=Math.abs(signal[i]-signal[i-1])/(1.f/FS);
               }

               //slewRate2 = count of window slew rates above THR
               if (ArrayUtils.indexOf(active_detectors,"slewRate2")> -1) {


                   int curID=ArrayUtils.indexOf(sortedDetectorNames,"slewRate2");
                   if (i==1){
                       detectorsName[curID]="slewRate2";
                       detectionValueArray[0][curID]=0.f;
                   }
                   float totalCount=0;
                   for (int m=0; m<slewRate2Diff.length; m++) {
                       // A threshold of 30 per second equals a per-sample step above 0.15 at 200
                       // Hz.
                       if (slewRate2Diff[m]>SLEW_RATE_2_THR) totalCount+=1;
                   }

                   detectionValueArray[i][curID]=totalCount;
               }

               //slewRate3 = mean slew rate in the window
               if (ArrayUtils.indexOf(active_detectors,"slewRate3")> -1) {

                   int curID=ArrayUtils.indexOf(sortedDetectorNames,"slewRate3");
                   if (i==1){
                       detectorsName[curID]="slewRate3";
                       detectionValueArray[0][curID]=0.f;
                   }
                   // Mean absolute slew rate over the window; the hard-coded 2.7 and 9.4 bounds
                   // apply to this value.
                   float meanValue=ArrayListHelper.avg(slewRate2Diff);

                   detectionValueArray[i][curID]=meanValue;
               }


        }
        return detectionValueArray;

    }


    //return a decision vector. length = length original signal
    public boolean[] executeSupervised(float[] labelArray){
        Log.d(TAG, "executeSupervised" );
        boolean[] predictions =new boolean[signal.length];
        Log.d(TAG, "execute called");
        execute();
        // Logs only for a non-empty name, which also prefixes the prediction log.
        if (this.name.length()>0) writeExecutionResultToLog(this.name,detectionValueArray);
        Log.d(TAG, "execute call Done");
        // find min max of each detection series
        float[] min =new float[detectionValueArray[0].length];
        Arrays.fill(min, Float.MAX_VALUE);
        float[] max =new float[detectionValueArray[0].length];
        Arrays.fill(max, Float.MIN_VALUE);
        for (int i=0; i<detectionValueArray.length; i++) {
            for (int ii = 0; ii < detectionValueArray[i].length; ii++) {
                min[ii] = Math.min(min[ii], detectionValueArray[i][ii]);
                max[ii] = Math.max(max[ii], detectionValueArray[i][ii]);
            }
        }


        for (int i=0; i<detectorsName.length; i++ ) {  //(*)for now execute all detection (it's still reasonable runtime per open
            // Columns without a name were not computed by execute.
            if (detectorsName[i].length()==0) continue ;
            if (ArrayUtils.indexOf(active_detectors,detectorsName[i]) == -1) continue;
            int detectorIdx=ArrayUtils.indexOf(hardCodeTHR_detectors,detectorsName[i]);

                    // In fixed-threshold mode a feature without a hard-coded pair is skipped, so
                    // with the default settings only slewRate3 gets past here.
                    if (predictByDefiniteTHRs && detectorIdx==-1) continue;
                    if (labelArray.length==0) continue;
                    Log.d(TAG, "AUCanalysis called");
                    AUCanalysis.ROC_Params ROC=new AUCanalysis. ROC_Params();
                    AUCanalysis.PR_Params PR=new AUCanalysis. PR_Params();
                    AUCanalysis AUC_est=new AUCanalysis();
                    // Two-threshold sweep of this column against the labels with prior 0.8, which
                    // scales precision when the PR point is chosen; it runs even when hard-coded
                    // bounds will be used.
                    AUC_est.execute(labelArray, ArrayListHelper.getColumn(detectionValueArray,i),"twoTHR",(float) 0.8, ROC,PR);

                    float rightOppThreshold, leftOppThreshold;

                    // Hard-coded bounds take precedence; otherwise the PR-selected upper and lower
                    // thresholds apply.
                    if (detectorIdx>-1){
                        rightOppThreshold =hardCodeTHRs[detectorIdx][1];
                        leftOppThreshold = hardCodeTHRs[detectorIdx][0];

                    }
                    else{
                        rightOppThreshold = PR .bestTHR1;
                        leftOppThreshold = PR .bestTHR2;
                    }


                    boolean[] predictionsByQualityClf=new boolean[detectionValueArray.length];
                    // The two constants hold different strings, so this test is false and the
                    // two-threshold branch below is the one that runs.
                    if (AUCanalysis.AnalysisType_twoTHR==AUCanalysis.AnalysisType_oneTHR) {
                        for (int ii=0; ii<detectionValueArray.length; ii++) predictionsByQualityClf[ii]=detectionValueArray[ii][i]>=rightOppThreshold;

                        Log.d(TAG, String.format("with PR thr= %1.2f", rightOppThreshold));
                    }

                    else {
                        // A sample is flagged at or above the upper bound or strictly below the
                        // lower one; with slewRate3, values 10 and 1 are flagged and 5 is not.
                        for (int ii=0; ii<detectionValueArray.length; ii++) predictionsByQualityClf[ii]=detectionValueArray[ii][i]>=rightOppThreshold | detectionValueArray[ii][i]<leftOppThreshold;


                        Log.d(TAG, String.format("with PR thr1= %1.2f and thr2= %1.2f", rightOppThreshold,leftOppThreshold));
                    }
                    if (predictByDefiniteTHRs) {
                        // Only the feature named by finalPredictBy sets the returned vector;
                        // decisions from other features are discarded.
                        if (finalPredictBy==detectorsName[i]) predictions=predictionsByQualityClf; // TODO find some more clever way of switch according to few featuers
                    }
                    else {
                        // Decision from the ROC-selected thresholds, computed and logged here.
                        boolean[] predictionsByQualityClfROC=new boolean[detectionValueArray.length];
                        if (AUCanalysis.AnalysisType_twoTHR==AUCanalysis.AnalysisType_oneTHR) {
                            for (int ii=0; ii<detectionValueArray.length; ii++) predictionsByQualityClfROC[ii]=detectionValueArray[ii][i]>=ROC.bestTHR1;
                            Log.d(TAG, String.format("with best ROC thr= %1.2f", ROC.bestTHR1));
                        }

                        else {
                            for (int ii=0; ii<detectionValueArray.length; ii++) predictionsByQualityClfROC[ii] =detectionValueArray[ii][i]>=ROC.bestTHR1 | detectionValueArray[ii][i]<=ROC.bestTHR2;
                            Log.d(TAG, String.format("with best ROC thr1= %1.2f and thr2= %1.2f", ROC.bestTHR1,ROC.bestTHR2));
                        }


                    }
                }
        // Logs the returned vector, not the per-feature ones.
        if (this.name.length()>0)writePredictionResultToLog("prediction_"+this.name,predictions);
        return predictions;
    }

    /**
     * ArrayUtils.toString wraps a row as {a,b,...}; stripping brackets and braces leaves one
     * comma-separated line per sample in a file named nonECG_ plus the name.
     */
    private void  writeExecutionResultToLog(String name, float[][] detectionValueArray) {
        DataLogger logger = new DataLogger(G.context, "nonECG_" + name);

        for (float[] line : detectionValueArray) {
            String strLine = ArrayUtils.toString(line);

            strLine = strLine.replace("[", "");
            strLine = strLine.replace("]", "");
            strLine = strLine.replace("{", "");
            strLine = strLine.replace("}", "");

            logger.write(strLine);
        }
        logger.release();


    }
    /**
     * Writes one line of 1 and 0 per sample, each followed by a comma, so true,false gives 1,0,.
     */
    private void  writePredictionResultToLog(String name, boolean[] preds) {
        String strLine="";
        for (boolean pred:preds) {
            strLine+= (pred)?"1":"0";
            strLine+=",";
        }

        DataLogger logger = new DataLogger(G.context, "nonECG_" + name);
        logger.write(strLine);
        logger.release();


    }
}
