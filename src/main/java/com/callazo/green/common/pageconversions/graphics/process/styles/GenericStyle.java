package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Map;

/**
 * A named style rule: its CSS properties by name.
 */
public interface GenericStyle {

    /**
     * The lower-case rule name; for a multipart style, the part before the dash, e.g.
     * "widgettextinput".
     */
    String getName();

    /**
     * @return CSS property name to value
     */
    Map getOutputPropertyMap();

    /**
     * Drops the properties this style shares unchanged with the given base style, so only the
     * differences to it are written.
     */
    void compareToBase(GenericStyle style);
}
