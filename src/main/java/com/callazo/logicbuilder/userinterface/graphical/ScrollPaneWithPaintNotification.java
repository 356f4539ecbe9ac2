package com.callazo.logicbuilder.userinterface.graphical;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JScrollPane;

/**
 * Simple subclass of {@link javax.swing.JScrollPane} that provides a notification when the component is
 * painted.
 *
 */
public class ScrollPaneWithPaintNotification extends JScrollPane {

  /**
   * Callback run after each paint of the scroll pane.
   */
  public interface PaintNotification {

    /**
     * A paint has occured.
     */
    public void paintOccurred();
  }

  private PaintNotification paintNotification;

  /**
   * Create the scroll pane the same as {@link JScrollPane}, with the additional
   * interface that is notified of paints.
   *
   * @param view              the Component to add to the scrollpane's viewport
   * @param vsbPolicy         an integer that specifies the vertical scrollbar policy
   * @param hsbPolicy         an integer that specifies the horizontal scrollbar policy
   * @param paintNotification the interface to call after the view has been painted.
   */
  public ScrollPaneWithPaintNotification( Component view, int vsbPolicy, int hsbPolicy, PaintNotification paintNotification )
  {
    // The scroll bar policies are the JScrollPane constants, passed through unchanged.
    super( view, vsbPolicy, hsbPolicy );
    this.paintNotification = paintNotification;
  }

  // ===================================== Overrides ==========================================

  /**
   * Paints the component as usual, then notifies the paint listener.
   */
  @Override
  protected void paintComponent( Graphics g )
  {
    super.paintComponent( g );

    // This runs after the normal paint so the listener sees the finished frame. A null
    // notification given to the constructor would fail here on every paint.
    paintNotification.paintOccurred();
  }

}
