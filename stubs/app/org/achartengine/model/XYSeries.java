/*
 * Stand-in for the chart library's XYSeries (the library is not served): a list of (x, y)
 * points, added in increasing x; the title is not drawn.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYSeries implements Serializable {
    private final ArrayList<Double> xs = new ArrayList<>();
    private final ArrayList<Double> ys = new ArrayList<>();

    public XYSeries(String title) {
    }

    public synchronized void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public synchronized void clear() {
        xs.clear();
        ys.clear();
    }

    public synchronized int getItemCount() {
        return xs.size();
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }

    /** The points with start <= x <= stop; the flag is kept for the library's signature. */
    public synchronized SortedMap<Double, Double> getRange(double start, double stop, boolean beforeAfterPoints) {
        TreeMap<Double, Double> range = new TreeMap<>();
        for (int i = 0; i < xs.size(); i++)
            if (xs.get(i) >= start && xs.get(i) <= stop)
                range.put(xs.get(i), ys.get(i));
        return range;
    }

    public double getMinX() {
        return extreme(xs, true);
    }

    public double getMaxX() {
        return extreme(xs, false);
    }

    public double getMinY() {
        return extreme(ys, true);
    }

    public double getMaxY() {
        return extreme(ys, false);
    }

    private synchronized double extreme(ArrayList<Double> values, boolean min) {
        double result = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (double v : values)
            result = min ? Math.min(result, v) : Math.max(result, v);
        return result;
    }
}
