/*
 * Stand-in for the chart library's point styles (the library is not served).
 */
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
