/*
 * Shows one error tip at a time, shared by every caller through static state. popupValidationTip
 * clears any previous tip, puts a tooltip-styled component in a Popup just below the target and
 * starts a one-shot timer. hideValidationTip removes the tip; the timer, focus loss and a later
 * valid edit all call it.
 */
package com.callazo.green.apploader.ipconfig;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class ValidationPopup {
  public static void popupValidationTip(JComponent validatedComponent, String validationTipText) {
    hideValidationTip();
    // getLocationOnScreen needs a showing component. A null or empty text shows nothing, so only
    // the earlier hide takes effect.
    if (validatedComponent.isShowing() && validationTipText != null && validationTipText.length() > 0) {
      validationTip = validatedComponent.createToolTip();
      validationTip.setTipText(validationTipText);
      validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);
      Point componentLocation = validatedComponent.getLocationOnScreen();
      // Ten pixels to the right of the component's left edge and ten below its bottom edge.
      Point offsetFromComponent = new Point(componentLocation.x + 10, validatedComponent.getHeight() + componentLocation.y + 10);
      // show the tool tip in a Popup placed just below the component
      PopupFactory popupFactory = PopupFactory.getSharedInstance();
      validationPopup = popupFactory.getPopup(validatedComponent, validationTip, offsetFromComponent.x, offsetFromComponent.y);
      validationPopup.show();
      timer.start();
    }
  }

  public static void hideValidationTip() {
    if (validationPopup != null) {
      validationPopup.hide();
      validationPopup = null;
      if (validationTip != null) validationTip.getUI().uninstallUI(validationTip); // release the JComponent from the ToolTip object.
    }
    if (timer.isRunning()) timer.stop();
  }

  protected static class TimerAction implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      hideValidationTip();
    }
  }

  private static Popup validationPopup = null;
  private static JToolTip validationTip = null; // the tool tip shown inside the popup
  /**
   * Fires once after 4000 ms, since repeats are turned off below, to hide the tip.
   */
  private static Timer timer = new Timer(4000, new TimerAction());

  static {
    timer.setRepeats(false);
  }

  protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);
}
