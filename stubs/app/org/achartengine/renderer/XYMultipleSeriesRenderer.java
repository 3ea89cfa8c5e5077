/*
 * Stand-in for the chart library's chart renderer (the library is not served): the series
 * renderers, the axis ranges and the grid that GraphicalView draws; the other settings are kept
 * for the API only.
 */
package org.achartengine.renderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps only the series renderers, the axis limits and the grid settings. Every other setter
 * ignores its argument here, whereas AChartEngine's renderer stores titles, labels, margins,
 * legend, pan, zoom and click settings and uses them when drawing and handling touches.
 */
public class XYMultipleSeriesRenderer {
    private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private boolean showGrid;
    private float gridLineWidth = 1;

    public XYMultipleSeriesRenderer() {
    }

    public XYMultipleSeriesRenderer(Locale locale) {
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }
    public void setXAxisMin(double v) { xMin = v; }
    public void setXAxisMax(double v) { xMax = v; }
    public void setYAxisMin(double v) { yMin = v; }
    public void setYAxisMax(double v) { yMax = v; }

    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }
    public float getGridLineWidth() { return gridLineWidth; }
    public void setGridLineWidth(float width) { gridLineWidth = width; }

    public void setChartTitle(String title) { }
    public void setXTitle(String title) { }
    public void setYTitle(String title) { }
    public void setLabelsTextSize(float size) { }
    public void setMargins(int[] margins) { }
    public void setShowLabels(boolean show) { }
    public void setShowLegend(boolean show) { }
    public void setShowTickMarks(boolean show) { }
    public void setXLabelsAngle(float angle) { }
    public void setXLabelsPadding(float padding) { }
    public void setYLabelsPadding(float padding) { }
    public void setXLabelFormat(NumberFormat format) { }
    public void setYLabelFormat(NumberFormat format, int scale) { }
    public void setPanEnabled(boolean x, boolean y) { }
    public void setPanLimits(double[] limits) { }
    public void setZoomEnabled(boolean x, boolean y) { }
    public void setZoomButtonsVisible(boolean visible) { }
    public void setZoomInLimitX(double limit) { }
    public void setZoomInLimitY(double limit) { }
    public void setZoomLimits(double[] limits) { }
    public void setSelectableBuffer(int buffer) { }
    public void setClickEnabled(boolean enabled) { }
}
