/*
 * A Metal scroll bar UI that reports presses on its arrow buttons to registered
 * ScrollBarButtonListener objects. The overridden button factories wrap the superclass buttons
 * with a mouse listener that calls notifyButtonPress, false for the decrease button and true for
 * the increase button. notifyButtonPress then calls decreaseButtonPressed or increaseButtonPressed
 * on each listener in the order the listeners were added.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class WindowsScrollBarUIEx extends MetalScrollBarUI implements ListenableScrollBar {
  /**
   * Raw list in registration order; a listener added twice is notified twice, and removal drops
   * only one occurrence.
   */
  private List listeners = new ArrayList();

  public void addScrollBarButtonListener(ScrollBarButtonListener scrollBarButtonListener) {
    listeners.add(scrollBarButtonListener);
  }
  public void removeScrollBarButtonListener(ScrollBarButtonListener scrollBarButtonListener) {
    listeners.remove(scrollBarButtonListener);
  }

  protected JButton createDecreaseButton(int orientation) {
    final JButton button = super.createDecreaseButton(orientation);
    button.addMouseListener(new MouseAdapter() {
      // Fires on mouse press, so listeners hear once per press even if the button is held down.
      public void mousePressed(MouseEvent e) {
        notifyButtonPress(false);
      }
    });
    return button;
  }

  protected JButton createIncreaseButton(int orientation) {
    final JButton button = super.createIncreaseButton(orientation);
    button.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        notifyButtonPress(true);
      }
    });
    return button;
  }

  private void notifyButtonPress(boolean increase) {
    for (Object object : listeners) {
      ScrollBarButtonListener scrollBarButtonListener = (ScrollBarButtonListener) object;
      if (increase) {
        scrollBarButtonListener.increaseButtonPressed();
      }
      else {
        scrollBarButtonListener.decreaseButtonPressed();
      }
    }
  }

}
