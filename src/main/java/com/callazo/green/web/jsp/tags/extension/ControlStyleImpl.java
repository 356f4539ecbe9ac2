/*
 * Mutable style for a control, built by chaining setters that each return this. The defaults are
 * Arial at size 12, with no colours and with bold, italic and underline all off. getFont builds a
 * new AWT Font from the current name, flags and size on every call.
 */
package com.callazo.green.web.jsp.tags.extension;

import com.callazo.green.addonsupport.view.control.ControlStyle;

import java.awt.Color;
import java.awt.Font;

public class ControlStyleImpl implements ControlStyle {
    String fontName = "Arial";
    int size = 12;
    /**
     * Both colours stay null until a setter is called, and either setter makes its colour null
     * again when given null.
     */
    Color color;
    Color bgColor;
    boolean underlined;
    boolean italic;
    boolean bold;

    @Override
    public Font getFont() {
        return new Font(fontName, getStyle(), getFontSize());
    }

    @Override
    public int getFontSize() {
        return size;
    }

    @Override
    public Color getForegroundColor() {
        return color;
    }

    public Color getBackgroundColor() {
        return bgColor;
    }

    @Override
    public boolean isUnderlined() {
        return underlined;
    }

    @Override
    public boolean isItalic() {
        return italic;
    }

    @Override
    public boolean isBold() {
        return bold;
    }

    public ControlStyleImpl setFontName(String fontName) {
        this.fontName = fontName;
        return this;
    }

    /**
     * Combines the flags into the AWT style bitmask, so bold and italic together give Font.BOLD |
     * Font.ITALIC. Font.PLAIN is zero, so OR-ing it in for the non-italic case leaves the value
     * unchanged.
     */
    private int getStyle() {
        int style = 0;
        if (isBold())
            style |= Font.BOLD;
        if (isItalic())
            style |= Font.ITALIC;
        else
            style |= Font.PLAIN;
        return style;
    }

    public ControlStyleImpl setFontSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * Parses the string with Color.decode, which reads decimal, octal or hex forms such as
     * #FF8800. It throws NumberFormatException for text it cannot parse, and a null string clears
     * the colour.
     */
    public ControlStyleImpl setForegroundColor(String color) {
        if (color == null)
            this.color = null;
        else
            this.color = Color.decode(color);
        return this;
    }

    public ControlStyleImpl setForegroundColor(Color color) {
        this.color = color;
        return this;
    }

    /**
     * Uses the same parsing and null handling as the string foreground setter, applied to the
     * background colour.
     */
    public ControlStyleImpl setBackgroundColor(String color) {
        if (color == null)
            this.bgColor= null;
        else
            this.bgColor = Color.decode(color);
        return this;
    }

    public ControlStyleImpl setBackgroundColor(Color color) {
        this.bgColor = color;
        return this;
    }

    public ControlStyleImpl setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public ControlStyleImpl setItalic(boolean italic) {
        this.italic = italic;
        return this;
    }

    public ControlStyleImpl setBold(boolean bold) {
        this.bold = bold;
        return this;
    }
}
