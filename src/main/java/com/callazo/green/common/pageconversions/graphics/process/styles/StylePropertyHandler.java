/*
 * Looks up a CSS property name in a shared handler table built once in the private constructor.
 * appendCjvProperty is the entry point: it normalises the name, finds the handler and passes it
 * the trimmed value, and the handler sets attributes on the given style element. The handlers hold
 * no state beyond the attribute name they write, so the single instance can be shared.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Turns CSS properties into attributes of output style elements: font-size, font-weight and
 * font-style have their own handlers; colors are normalised; font-family, text-align and
 * text-decoration (underline) are carried over; every other property is left out.
 */
class StylePropertyHandler {
    /**
     * Created eagerly. The handler table is filled only in the constructor and never modified
     * afterwards, so all callers share it read-only.
     */
    private static final StylePropertyHandler instance = new StylePropertyHandler();

    private final Map handlers = new HashMap();

    private StylePropertyHandler() {
        handlers.put("font-size", new FontSizeHandler());
        handlers.put("font-weight", new FontWeightHandler());
        handlers.put("font-style", new FontStyleHandler());
        handlers.put("color", new ColorHandler("color"));
        handlers.put("background-color", new ColorHandler("background-color"));
        handlers.put("font-family", new CopyHandler("font-family"));
        handlers.put("text-align", new CopyHandler("text-align"));
        handlers.put("text-decoration", new CSSPropertyHandler() {
            public void handle(Element cjvStyle, String propertyValue) {
                // Any value containing "underline", in any case, writes "true", so "underline
                // overline" gives true and "none" gives false.
                cjvStyle.setAttribute("underline", String.valueOf(propertyValue.toLowerCase().indexOf("underline") >= 0));
            }
        });
    }

    static StylePropertyHandler getInstance() {
        return instance;
    }

    void appendCjvProperty(Element cjvStyle, String propertyName, String propertyValue) {
        // A null name or value writes nothing.
        if (propertyName == null || propertyValue == null) {
            return;
        }
        // The name is trimmed and lower-cased, so " Font-Size " still finds the font-size handler.
        String name = propertyName.trim().toLowerCase();
        CSSPropertyHandler handler = (CSSPropertyHandler) handlers.get(name);
        if (handler == null) {
            // For each unmatched property, a new handler holding its name is created.
            handler = new OmittedPropertyHandler(name);
        }
        handler.handle(cjvStyle, propertyValue.trim());
    }

    private static class CopyHandler implements CSSPropertyHandler {
        private final String attributeName;

        CopyHandler(String attributeName) {
            this.attributeName = attributeName;
        }

        public void handle(Element cjvStyle, String propertyValue) {
            cjvStyle.setAttribute(attributeName, propertyValue);
        }
    }

    private static class ColorHandler implements CSSPropertyHandler {
        private final String attributeName;

        ColorHandler(String attributeName) {
            this.attributeName = attributeName;
        }

        public void handle(Element cjvStyle, String propertyValue) {
            // The value goes through findColorValue, so "red" becomes "#ff0000" and "#abc" becomes
            // "#aabbcc".
            cjvStyle.setAttribute(attributeName, StyleUtilities.findColorValue(propertyValue));
        }
    }
}
