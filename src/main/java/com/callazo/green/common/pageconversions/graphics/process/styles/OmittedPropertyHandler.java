/*
 * Implements CSSPropertyHandler with a handle that ignores the value, so the property it is built
 * for never changes the style element.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.Element;

class OmittedPropertyHandler implements CSSPropertyHandler {
    private final String cssProperty;

    OmittedPropertyHandler(String cssProperty) { this.cssProperty = cssProperty; }

    @Override
    public void handle(Element cjvStyle, String propertyValue) {
        // Do nothing
    }
}
