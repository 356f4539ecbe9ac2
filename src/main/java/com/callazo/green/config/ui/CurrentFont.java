/*
 * Gets and sets the font applied to node property dialogs.
 */
package com.callazo.green.config.ui;

import java.awt.Font;

public interface CurrentFont
{
    Font getFont();
    void setFont(Font theFont);
}
