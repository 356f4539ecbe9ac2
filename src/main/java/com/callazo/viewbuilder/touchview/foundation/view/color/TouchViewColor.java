package com.callazo.viewbuilder.touchview.foundation.view.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Colors available to touch views.
 */
public enum TouchViewColor implements ColorSwatchProvider {
    /**
     * Every constant is Foreground, so getForegroundColors returns all of them in declaration
     * order. Black and Equipment5InchTouchBackground share the same RGB value.
     */
    EquipmentTouchBackground(0x1A, 0x1A, 0x1A, ColorType.Foreground),
    Equipment5InchTouchBackground(0x00,0x00,0x00, ColorType.Foreground),
    // Slate Colors
    SlateRed(0x34,0x1A,0x1A, ColorType.Foreground),
    SlateGreen(0x1A,0x34,0x1A, ColorType.Foreground),
    SlateBrown(0x34,0x34,0x1A, ColorType.Foreground),
    SlateBlue(0x1A,0x1A,0x34, ColorType.Foreground),
    SlateMagenta(0x34,0x1A,0x34, ColorType.Foreground),
    SlateCyan(0x1A,0x34,0x34, ColorType.Foreground),
    Black(0X00, 0X00, 0X00, ColorType.Foreground),
    DarkGrey(0X80, 0X80,0X80, ColorType.Foreground),
    Red(0XB8, 0X00, 0X00, ColorType.Foreground),
    Green(0X00, 0XBC, 0X00, ColorType.Foreground),
    Brown(0XB8, 0XBC, 0X00, ColorType.Foreground),
    Blue(0X00, 0X00, 0XB8, ColorType.Foreground),
    Magenta(0XB8, 0X00, 0XB8, ColorType.Foreground),
    Cyan(0X00, 0XBC, 0XB8, ColorType.Foreground),
    DefaultTextWhite(0XF8, 0XFC, 0XF8, ColorType.Foreground),
    LightGrey(0XC0, 0XC0, 0XC0, ColorType.Foreground),
    LightRed(0XF8, 0X00, 0X00, ColorType.Foreground),
    LightGreen(0X00, 0XFC, 0X00, ColorType.Foreground),
    Yellow(0XF8, 0XFC, 0X00, ColorType.Foreground),
    LightBlue(0X00, 0X00, 0XF8, ColorType.Foreground),
    LightMagenta(0XF8, 0X00, 0XF8, ColorType.Foreground),
    LightCyan(0X00, 0XFC, 0XF8, ColorType.Foreground),
    Orange(0XF8, 0X80, 0X00, ColorType.Foreground)
    ;

    private enum ColorType {
        Foreground, Background
    }

    private Color color;
    private ColorType type;
    private String displayName;

    /**
     * name() is already set when the enum constructor body runs, so the display name can be built
     * here.
     */
    TouchViewColor(int r, int g, int b, ColorType type) {
        this.color = new Color(r, g, b);
        this.type = type;
        this.displayName = createDisplayName(this);
    }

    /**
     * This overloads equals(Object) rather than overriding it. Color.equals compares ARGB, and
     * these colors are opaque, so a translucent color never matches.
     */
    public boolean equals(Color equalColor) {
        return this.color.equals(equalColor);
    }

    /**
     * Retrieves the equivalent color for an enum.
     *
     * @return color.
     */
    @Override
    public Color getColor() {
        return this.color;
    }

    /**
     * Retrieves the equivalent color for an enum if found.
     *
     * @param color target color.
     * @return color found or null.
     */
    public Color getColor(Color color) {
        // This ignores the receiver and checks the argument against all constants. On a match it
        // returns the argument itself, e.g. new Color(0xB8,0,0) comes back unchanged; otherwise it
        // returns null.
        TouchViewColor[] colors = values();
        for (TouchViewColor tvColor : colors) {
            if (tvColor.getColor().equals(color)) {
                return color;
            }
        }
        return null;
    }

    /**
     * Provides the colors of foreground type.
     *
     * @return a list.
     */
    public static List<ColorSwatchProvider> getForegroundColors() {
        // A new list is built on each call, so callers may modify it.
        List<ColorSwatchProvider> foregroundColors = new ArrayList<ColorSwatchProvider>();
        TouchViewColor[] colors = values();
        for (TouchViewColor tvColor : colors) {
            if (tvColor.type == ColorType.Foreground) {
                foregroundColors.add(tvColor);
            }
        }
        return foregroundColors;
    }

    /**
     * Provides a meaningful name to a color.
     *
     * @return a display name.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Utilitarian function that creates a more readable version of a color
     * that splits the capitalized words.
     *
     * @param touchviewColor enum of our color.
     * @return seperated words based on capitalization.
     */
    private static String createDisplayName(TouchViewColor touchviewColor) {
        StringBuffer stringBuffer = new StringBuffer();
        String name = touchviewColor.name();
        int startingIndex = 0;
        // The loop starts at index 1 so the leading capital does not split off an empty word.
        // "Equipment5InchTouchBackground" becomes "Equipment5 Inch Touch Background", with digits
        // staying attached.
        for (int index = 1; index < name.length(); ++index) {
            if (Character.isUpperCase(name.charAt(index))) {
                stringBuffer.append(name.substring(startingIndex, index));
                // A capital in the last position gets no space before it, so a name like "AbC"
                // stays "AbC".
                if (index < name.length() - 1) {
                    stringBuffer.append(' ');
                }
                startingIndex = index;
            }
        }
        stringBuffer.append(name.substring(startingIndex));
        return stringBuffer.toString();
    }
}
