/*
 * Parses one palette-remap request: the key names either a palette index from 0 to 255 or an old
 * color in hex, and the value names the replacement color as a CSS name, a hex string or a small
 * numeric code. Image processors ask match whether a palette entry, by its position or its RGB
 * value, should take newColor.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import com.callazo.green.datatable.util.CssColorMapping;

import java.awt.Color;

public class ColorChange {
    /**
     * Value held by index when a change was built from a color key; hasIndex treats any negative
     * index as having none.
     */
    public static final int NO_INDEX = -1;

    int index = -1;
    Color oldColor;
    Color newColor;

    public ColorChange(String indexColor, String updateColor) {
        setIndexOrOldColor(indexColor);
        newColor = getColorFromString(updateColor);
    }

    private void setIndexOrOldColor(String indexOrColor) {
        // A leading "_" or "#" means the rest is base-16 RGB, so "#FF8800" becomes an old color of
        // 0xFF8800 and index stays -1.
        if (indexOrColor.charAt(0) == '_' || indexOrColor.charAt(0) == '#') {
            oldColor = new Color(Integer.parseInt(indexOrColor.substring(1), 16));
        } else if (indexOrColor.startsWith("0x")) {
            oldColor = new Color(Integer.parseInt(indexOrColor.substring(2), 16));
        } else {
            // Anything else must be a decimal palette position; values outside 0 to 255 throw
            // NumberFormatException, which ColorMapImageUpdater catches so that one parameter is
            // skipped.
            int paletteIndex = Integer.parseInt(indexOrColor);
            if (paletteIndex > 255 || paletteIndex < 0) {
                throw new NumberFormatException("ColorChange given an invalid index of: " + paletteIndex);
            }
            index = paletteIndex;
        }
    }

    public Color getColorFromString(String colorStringArg){

       String colorString = colorStringArg;

        if(colorString == null){
            return null;
        }

        // A CSS color name is swapped for its mapped string first, and that string then goes
        // through the same prefix rules below.
        String webName = CssColorMapping.mapCssColorToRgb(colorString);
        if(webName != null){
            colorString = webName;
        }

        if (colorString.charAt(0) == '_' || colorString.charAt(0) == '#') {
            return new Color(Integer.parseInt(colorString.substring(1), 16));
        } else if (colorString.startsWith("0x")) {
            return new Color(Integer.parseInt(colorString.substring(2), 16));
        } else {
            int paletteIndex = Integer.parseInt(colorString);
            // Bare numbers are fixed color codes, not palette positions; 2 and 9 both give red, 0
            // and 15 both give magenta, and unlisted codes such as 11, 12 or 20 give black.
            switch(paletteIndex){
                case -1: return new Color(0xAA, 0xAA, 0x57);  // VERY DARK YELLOW/BROWN

                case 0: return Color.magenta;

                case 1:return Color.lightGray;

                case 2: return Color.red;

                case 3: return Color.blue;

                case 4: return Color.cyan;

                case 5: return Color.green;

                case 6: return new Color(0x5A, 0xEE, 0x5A);  //Light Green

                case 7: return Color.yellow;

                case 8: return new Color(0xFF, 0x88, 0x00);

                case 9: return Color.red;

                case 10: return Color.white;

                case 13: return new Color(0xFF, 0x82, 0x72);

                case 14: return new Color(0x33, 0x33, 0x33);

                case 15: return Color.magenta;

                default: return Color.black;

            }
        }
    }

    /**
     * Takes the values as given, with no range check on index.
     */
    public ColorChange(int index, Color oldColor, Color newColor) {
        this.index = index;
        this.oldColor = oldColor;
        this.newColor = newColor;
    }

    /**
     * Matches on either test, so a change built from "#FF0000" (index -1) only ever matches by
     * color when called with real palette positions.
     */
    public boolean match(int index, Color color) {
        return (this.index == index || (oldColor != null && oldColor.equals(color)));
    }

    /**
     * Matches by RGB only; a change with no old color never matches.
     */
    public boolean match(Color color) {
        return (oldColor != null && oldColor.equals(color));
    }

    public boolean hasIndex() { return (index >= 0); }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Color getOldColor() {
        return oldColor;
    }

    public void setOldColor(Color oldColor) {
        this.oldColor = oldColor;
    }

    public Color getNewColor() {
        return newColor;
    }

    public void setNewColor(Color newColor) {
        this.newColor = newColor;
    }
}
