package com.callazo.logicbuilder.userinterface.graphical;

/**
 * Told when one of the arrow buttons of a scroll bar is pressed.
 */
public interface ScrollBarButtonListener {
  /**
   * Each press gives one call with no value, so the listener decides how far to move.
   */
  void increaseButtonPressed();

  void decreaseButtonPressed();
}
