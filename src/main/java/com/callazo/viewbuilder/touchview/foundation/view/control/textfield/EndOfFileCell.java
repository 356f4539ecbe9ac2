package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import java.awt.FontMetrics;

/**
 * Represents a EOF non-{@link java.lang.Character Character} in a TextField control.
 * <p/>
 * EndOfFile character is not displayable and is always empty and of zero width.
 */
public class EndOfFileCell extends Cell
{

  /**
   * The EOF character string.
   */
  public static final String EOF = "" + (char) 22;

  /**
   * Object Construstor that initializes the object instance.
   *
   * @param fontMetrics Font information for the resolved font for the EOF character.
   */
  public EndOfFileCell( FontMetrics fontMetrics )
  {
    // The marker is only a stored string. Because isDisplayable is false, the width stays 0 but
    // the height still follows the font.
    super( EOF, fontMetrics );
  }

  /**
   * EOF is not displayable.
   * @return False.
   */
  @Override
  public boolean isDisplayable()
  {
    // This is consulted during construction by Cell.init, which skips measuring the width.
    return false;
  }

}
