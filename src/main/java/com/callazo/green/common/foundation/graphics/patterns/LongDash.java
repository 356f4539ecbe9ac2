/*
 * Supplies the stroke pattern keyed "1". getStroke builds a fresh one-unit BasicStroke on each
 * call, dashed according to the dash and gap fields.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class LongDash extends Dash {
    public static String key = "1";
    protected int dash = 18;
    protected int gap = 8;


    @Override public Stroke getStroke() {
        // Square caps add half a unit at each end of every dash, so the 18-on, 8-off array paints
        // about 19 units and leaves gaps of about 7.
        Stroke stroke = new java.awt.BasicStroke(1,
                                                 BasicStroke.CAP_SQUARE,
                                                 BasicStroke.JOIN_BEVEL,
                                                 0,
                                                 new float[] {dash,gap},
                                                 1);  
        return stroke;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return "long dash";
    }
}
