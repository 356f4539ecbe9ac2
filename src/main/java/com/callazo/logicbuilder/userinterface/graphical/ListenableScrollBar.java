package com.callazo.logicbuilder.userinterface.graphical;

/**
 * A scroll bar whose arrow-button presses can be listened to.
 */
public interface ListenableScrollBar {
  /**
   * Pair each add with a remove so the bar does not keep the listener.
   */
  void addScrollBarButtonListener(ScrollBarButtonListener scrollBarButtonListener);

  void removeScrollBarButtonListener(ScrollBarButtonListener scrollBarButtonListener);
}
