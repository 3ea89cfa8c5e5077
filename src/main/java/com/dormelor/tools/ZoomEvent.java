package com.dormelor.tools;

/**
 * Zoom event.
 */
public class ZoomEvent {
  private boolean mZoomIn;
  private float mZoomRate;
  /**
   * action is stored as the zoom-in flag and curr as the zoom rate.
   */
  public ZoomEvent(boolean action, float curr) {
    mZoomIn = action;
    mZoomRate = curr;
  }

}
