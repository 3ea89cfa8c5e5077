/*
 * Stand-in for the chart library's SeriesSelection (the library is not served): the point of a
 * series nearest to a touch.
 */
package org.achartengine.model;

public class SeriesSelection {
    private final double xValue, value;

    public SeriesSelection(double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
