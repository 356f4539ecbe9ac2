/*
 * Contract for both simulators: refresh or reset cached scroll geometry, step by arrow key code,
 * and move or drag either axis by pixel distance.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.simulator;

import java.awt.Point;

public interface ScrollSimulator
  {
    public void updateScrollParameters();
    public void resetScrollParameters();
    public void move(int keyCode);
    public boolean moveVertical(int distance);
    public boolean moveHorizontal(int distance);
    public void dragVertical(Point currentMousePosition, int thumbGrabPoint);
    public void dragHorizontal(Point currentMousePosition, int thumbGrabPoint);
  }
