/*
 * Inverts Speckled by passing its getPattern the foreground and background swapped, so the specks
 * and the ground trade colours; the result is registered under key "4".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class InverseSpeckled extends Speckled {
    public static final String key = "4";
    public BufferedImage getPattern(Color foreground, Color background){
        return super.getPattern(background, foreground);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return "inverse speckled";
    }
}
