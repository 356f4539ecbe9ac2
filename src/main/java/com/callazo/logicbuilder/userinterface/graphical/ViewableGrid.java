package com.callazo.logicbuilder.userinterface.graphical;

/**
 * An interface that provides an abstract way for ControlProgram Views to 
 * toggle whether the grid is visible in the view, without 
 * needing to specifically know the type of view that's showing.
 */
public interface ViewableGrid {
  /**
   * Sets whether the grid is drawn; the no-argument overload reports the current state.
   */
  public void showGrid(boolean showGrid);
  public boolean showGrid();
}
