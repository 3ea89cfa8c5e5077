/*
 * Stand-in for the chart library's point styles (the library is not served).
 */
package com.dormelor.chart;

public enum PointStyle {
    POINT
}
