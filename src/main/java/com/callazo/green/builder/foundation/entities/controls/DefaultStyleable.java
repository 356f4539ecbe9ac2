package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Color;

/**
 * Home of default constants and to for determining default style on a control
 */
public interface DefaultStyleable
{
    /**
     * The default grey text color
     */
    public static final java.awt.Color DEFAULT_TEXT_COLOR = new Color(0x92, 0x92, 0x92);


    /**
     * The default color to use when attemping to draw on yellow
     */
    public static final java.awt.Color DEFAULT_YELLOW_TEXT_COLOR = new Color(0xFF, 0xF6, 0x60);

    /**
     * In most cases, subclasses will return the parent's default style if no adjustments are necessary
     *
     * @param defaultStyle The styles default font and color (passed in from the view).
     *
     * @return the adjusted style which may be based on the parent's default style or may be a
     * totally different style
     */
    public Style getDefaultStyle(Style defaultStyle);
}
