/*
 * Keeps plot samples in a 2000-slot float ring. addToBuffer writes at writePtr and getDataToDraw
 * reads sizePlot samples from readPtr. When asked, it first fills samples that lie in fake packets
 * from a neighbouring sample and median-filters them, then moves readPtr past what it read.
 * addToBuffer never checks readPtr, so writing more than the unread space overwrites older
 * samples.
 */
package com.dallatec.ecgproject.DeviceAlpha;

import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.MedianFilter;

import java.util.ArrayList;
import java.util.List;

public class GraphCircularBuffer {
    public String bufferName = "";
    public int readPtr = 0;
    public int writePtr = 0;
    public List<Integer> lastPlottingSize = new ArrayList<Integer>();
    float[] bufferPlot;
    public GraphCircularBuffer(String _bufferName){
        bufferName = _bufferName;
        initialParams();
    }
    public void initialParams(){
        // The size 2000 must match the modulus used in addToBuffer and getDataToDraw.
        bufferPlot = new float[2000];
        readPtr = 0;
        writePtr = 0;
    }
    public void resetBuffer(){
        // Drops every unread sample without clearing the array.
        readPtr = writePtr;
    }

    public int getBufferLen(){  return bufferPlot.length;}
    public float[] getBufferPlot(){  return bufferPlot;}

    public void addToBuffer(float[] values){
        for (int i = 0; i < values.length; i++){
            bufferPlot[writePtr] = values[i];
            // Wraps at the end, so a write at 1999 moves writePtr to 0.
            writePtr = (writePtr + 1) % 2000;
        }
    }
    public double[] getDataToDraw(int sizePlot, boolean filterFakeData){
            // sizePlot must be at most 2000. Slots past sizePlot stay 0 and still pass through the
            // forward fill and the median filter.
            int[] dataPlotTempValues = new int[2000];
            // copy the samples to draw, wrapping around the end of the circular buffer
            for (int i = 0; i < sizePlot; i++) {
                dataPlotTempValues[i] = (int) bufferPlot[(readPtr + i) % 2000];
            }

        if (filterFakeData) {
            // If the first sample is real, fake samples copy the one before them. Otherwise they
            // copy the one after them, working back from sizePlot - 2.
            boolean sampleInFakeData = HeartRateSensor.checkSampleIsInFakePacket(dataPlotTempValues, 0, 1);
            if (!sampleInFakeData) {
                for (int i = 1; i < dataPlotTempValues.length; i++){

                    if (HeartRateSensor.checkSampleIsInFakePacket(dataPlotTempValues, i, 1)){
                        dataPlotTempValues[i] = dataPlotTempValues[i-1];
                    }
                }
            } else {
                for (int i = (sizePlot - 2); i >= 0; i--){

                    if (HeartRateSensor.checkSampleIsInFakePacket(dataPlotTempValues, i, 1)){
                        dataPlotTempValues[i] = dataPlotTempValues[i+1];
                    }
                }
            }

            dataPlotTempValues = MedianFilter.execute(dataPlotTempValues, new int[2000]);
        }

            // For example, readPtr 1900 with sizePlot 200 gives 100.
            readPtr = (readPtr + sizePlot) % 2000;

            double[] valueDraw = new double[sizePlot];


            for (int i = 0; i < sizePlot; i++) {
                // Samples still detected as fake are set to Double.MAX_VALUE instead of their
                // value.
                if (HeartRateSensor.checkSampleIsInFakePacket(dataPlotTempValues, i, 1))
                    valueDraw[i] = Double.MAX_VALUE;
                else valueDraw[i] = (double) dataPlotTempValues[i];

            }
        return valueDraw;
    }

}
