package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.Element;

/**
 * Writes one CSS property as the matching attribute(s) of an output style element.
 */
interface CSSPropertyHandler {

    /**
     * StylePropertyHandler passes the value trimmed; the property name is not passed.
     */
    void handle(Element cjvStyle, String propertyValue);
}
