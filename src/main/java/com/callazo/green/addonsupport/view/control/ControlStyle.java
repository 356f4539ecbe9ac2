package com.callazo.green.addonsupport.view.control;

import java.awt.Color;
import java.awt.Font;

/**
 * Provides a preferred background color, text foreground color and font for a control.
 * You are not required to use these.
 */
public interface ControlStyle
{
    /**
     * Get the preferred foreground color to be used by the control. This value may be {@code null} to indicate
     * no preference is conveyed.
     * @return color value or {@code null} for no preference
     */
    Color getForegroundColor();

    /**
     * Get the preferred background color to be used by the control. This value may be {@code null} to indicate
     * no preference is conveyed.
     * @return color value or {@code null} for no preference
     */
    Color getBackgroundColor();

    /**
     * Get the preferred font to be used by the control. This value may be {@code null} to indicate
     * no preference is conveyed.
     * @return font or {@code null} for no preference
     */
    Font getFont();

    /**
     * Get the preferred font size to be used by the control.
     * @return font size
     */
    int getFontSize();

    /**
     * Whether the preferred font is underlined.
     * @return {@code true} if the font should be underlined; {@code false} if it should be undecorated
     */
    boolean isUnderlined();

    /**
     * Whether the preferred font is bold.
     * @return {@code true} if the font should be bold; {@code false} if it should be plain
     */
    boolean isBold();

    /**
     * Whether the preferred font is italic.
     * @return {@code true} if the font should be italic; {@code false} if it should be plain
     */
    boolean isItalic();
}
