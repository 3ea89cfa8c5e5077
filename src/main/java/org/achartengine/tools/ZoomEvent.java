/*
 * Holds a zoom direction flag and a rate, both set only by the constructor.
 */
package org.achartengine.tools;

/**
 * Zoom event.
 */
public class ZoomEvent {
  private boolean mZoomIn;
  private float mZoomRate;

  public ZoomEvent(boolean zoomIn, float zoomRate) {
    mZoomIn = zoomIn;
    mZoomRate = zoomRate;
  }

}
