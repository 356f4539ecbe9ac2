package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Point;

/**
 * Responsible for creating TextEntryAssistant instances.
 */

public class TextEntryAssistantFactory
{
  /**
   * Returns a text entry assistant for managing text entry and visual representation for the given control.
   *
   * @param controlAdapter The given controlAdapter to know how to access the TouchViewControl.
   * @param touchView The touchView to know how to process the TouchViewControl.
   *
   * @return The text entry assistant.
   */
  public TextEntryAssistant create( TouchViewControlAdapter controlAdapter,
      TouchView touchView )
  {
    // The assistant starts at the origin, and callers position it afterwards.
    return new TextEntryAssistant(controlAdapter, touchView, new Point());
  }
}
