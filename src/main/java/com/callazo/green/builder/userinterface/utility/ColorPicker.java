/*
 * Contract for reading, titling and applying a color from a chooser dialog.
 */
package com.callazo.green.builder.userinterface.utility;

import java.awt.Color;

public interface ColorPicker {
    Color getCurrentColor();

    String getTitle();

    void changeColor(Color selectedColor);
}
