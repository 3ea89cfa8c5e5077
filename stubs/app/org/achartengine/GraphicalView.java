/*
 * Stand-in for the chart library's chart view (the library is not served): draws the grid and
 * each series of the dataset as a line in its renderer's colour and width, within the axis
 * ranges (or the data's own range where an axis limit is unset).
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gridDivisions = 5;
    private int lastPlotPointsCount;
    private SeriesSelection selection;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Returns the view itself in this stub, unlike achartengine, where getChart gives the chart
     * object the view draws.
     */
    public GraphicalView getChart() {
        return this;
    }

    /** How many points the last drawing plotted. */
    public int getLastPlotPointsCount() {
        return lastPlotPointsCount;
    }

    public void setGridConstant(boolean constant, int divisions) {
        gridDivisions = Math.max(1, divisions);
    }

    public void setHRGraph(boolean hrGraph) {
    }

    public void repaint() {
        postInvalidate();
    }

    public SeriesSelection getCurrentSeriesAndPoint() {
        return selection;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stub picks only the first series' point nearest in x to where the touch lifts,
        // however far away it is. achartengine's view also pans and zooms on touch, which this
        // stub does not.
        if (event.getAction() == MotionEvent.ACTION_UP && dataset.getSeriesCount() > 0) {
            XYSeries series = dataset.getSeriesAt(0);
            double[] range = range(true);
            double x = range[0] + (range[1] - range[0]) * event.getX() / Math.max(1, getWidth());
            int best = -1;
            for (int i = 0; i < series.getItemCount(); i++)
                if (best < 0 || Math.abs(series.getX(i) - x) < Math.abs(series.getX(best) - x))
                    best = i;
            selection = best < 0 ? null : new SeriesSelection(series.getX(best), series.getY(best));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** [min, max] of the x (or y) axis: the renderer's limits, else the data's. */
    private double[] range(boolean x) {
        double min = x ? renderer.getXAxisMin() : renderer.getYAxisMin();
        double max = x ? renderer.getXAxisMax() : renderer.getYAxisMax();
        double dataMin = Double.MAX_VALUE, dataMax = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double v = x ? series.getX(i) : series.getY(i);
                dataMin = Math.min(dataMin, v);
                dataMax = Math.max(dataMax, v);
            }
        }
        if (Double.isNaN(min)) min = dataMin == Double.MAX_VALUE ? 0 : dataMin;
        if (Double.isNaN(max)) max = dataMax == -Double.MAX_VALUE ? 1 : dataMax;
        if (max <= min) max = min + 1;
        return new double[]{min, max};
    }

    /**
     * Draws no axis labels, titles or legend, unlike achartengine's charts, which draw them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Color.WHITE);
        if (renderer.isShowGrid()) {
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(renderer.getGridLineWidth());
            for (int i = 0; i <= gridDivisions; i++) {
                canvas.drawLine(w * i / (float) gridDivisions, 0, w * i / (float) gridDivisions, h, paint);
                canvas.drawLine(0, h * i / (float) gridDivisions, w, h * i / (float) gridDivisions, paint);
            }
        }
        double[] xr = range(true), yr = range(false);
        int count = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            if (s < renderer.getSeriesRendererCount()) {
                XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
                paint.setColor(r.getColor());
                paint.setStrokeWidth(r.getLineWidth());
            }
            float px = 0, py = 0;
            boolean started = false;
            for (int i = 0; i < series.getItemCount(); i++) {
                double xv = series.getX(i);
                if (xv < xr[0] || xv > xr[1])
                    continue;
                float cx = (float) ((xv - xr[0]) / (xr[1] - xr[0]) * w);
                float cy = (float) (h - (series.getY(i) - yr[0]) / (yr[1] - yr[0]) * h);
                if (started)
                    canvas.drawLine(px, py, cx, cy, paint);
                px = cx;
                py = cy;
                started = true;
                count++;
            }
        }
        lastPlotPointsCount = count;
    }
}
