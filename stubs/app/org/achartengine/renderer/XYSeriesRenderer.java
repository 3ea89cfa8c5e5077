/*
 * Stand-in for the chart library's per-series renderer (the library is not served): the colour
 * and width GraphicalView draws a series with; the other settings are kept for the API only.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setPointStrokeWidth(float width) {
    }

    public void setDisplayBoundingPoints(boolean display) {
    }

    public void setAnnotationsColor(int color) {
    }

    public void setAnnotationsTextSize(float size) {
    }
}
