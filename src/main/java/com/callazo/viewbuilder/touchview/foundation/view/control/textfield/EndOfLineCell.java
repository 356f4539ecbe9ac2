package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import java.awt.FontMetrics;

/**
 * Represents a EOL non-{@link java.lang.Character Character} in a TextField control.
 * <p/>
 * EndOfLine character is not displayable and is always empty and of zero width.
 */
public class EndOfLineCell extends Cell
{

  /**
   * The EOL character string.
   */
  public static final String EOL = "\n";

  /**
   * Object Construstor that initializes the object instance.
   *
   * @param fontMetrics Font information for the resolved font for the EOL character.
   *
   * @see java.awt.Font
   */
  public EndOfLineCell( FontMetrics fontMetrics )
  {
    // The newline is never measured, since the cell is non-displayable, so its width is 0 while
    // its height keeps the line tall.
    super( EOL, fontMetrics );
  }

  /**
   * EndOfLine is not displayable.
   * @return False.
   */
  @Override
  public boolean isDisplayable()
  {
    // This is consulted from the Cell constructor, which leaves the width at zero.
    return false;
  }

}
