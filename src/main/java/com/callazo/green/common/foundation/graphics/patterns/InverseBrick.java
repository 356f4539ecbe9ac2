/*
 * Inverts Brick's colours by calling its getPattern with foreground and background swapped, and
 * registers the result under its own key "30".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class InverseBrick extends Brick {
    public static final String key = "30";
    public BufferedImage getPattern(Color foreground, Color background){
        return super.getPattern(background, foreground);
    }
    public String getKey() {
        return key;
    }
    public String getName() {
        return "inverse brick";
    }
}
