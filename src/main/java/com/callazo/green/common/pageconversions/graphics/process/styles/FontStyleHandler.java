/*
 * Maps CSS font-style values to a true/false italic attribute on a style element.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

class FontStyleHandler implements CSSPropertyHandler {
    private final static String NORMAL = "normal";
    private final static String ITALIC = "italic";

    private final static List values = Collections.unmodifiableList(Arrays.asList(
          NORMAL, ITALIC, "oblique"));

    @Override
    public void handle(Element cjvStyle, String propertyValue) {
        // Matching is exact and case-sensitive, and only normal and italic change the element;
        // oblique passes isFontStyleInfo but leaves the italic attribute as it was.
        if ( NORMAL.equals(propertyValue) || ITALIC.equals(propertyValue) ) {
            cjvStyle.setAttribute("italic", String.valueOf(ITALIC.equals(propertyValue)));
        }
    }

    boolean isFontStyleInfo(String propertyValue) {
        return values.contains(propertyValue);
    }
}
