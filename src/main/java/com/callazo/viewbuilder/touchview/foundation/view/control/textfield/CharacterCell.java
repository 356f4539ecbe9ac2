package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import java.awt.FontMetrics;

/**
 * Represents a displayable {@link java.lang.Character Character} ({@link Cell Cell}) in a TextField control.
 */
public class CharacterCell extends Cell
{

  /**
   * Object constructor that sets up the CharacterCell instance.
   *
   * @param characterString The cell string that represents this cell.
   * @param fontMetrics     The {@link java.awt.Font Font} / resolved Font / styles for the cell characters.
   */
  public CharacterCell( String characterString , FontMetrics fontMetrics )
  {
    // Width comes from stringWidth of the whole string, so a multi-character string yields one
    // combined cell.
    super( characterString, fontMetrics );
  }

}
