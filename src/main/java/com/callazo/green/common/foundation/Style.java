package com.callazo.green.common.foundation;

import java.awt.Color;
import java.awt.Font;

/**
 * The text style a character cell of a display matrix is drawn with: colours, font and
 * underlining.
 */
public interface Style
{
    /**
     * The foreground colour is for the characters, and the background colour is for the cell
     * behind them.
     */
    Color getForegroundColor();

    Color getBackgroundColor();

    Font getFont();

    boolean isUnderlined();
}
