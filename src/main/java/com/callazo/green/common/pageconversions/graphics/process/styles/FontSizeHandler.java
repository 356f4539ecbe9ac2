/*
 * Converts a CSS font-size value into a whole pixel size, held as text in the element's font-size
 * attribute, with Size doing the arithmetic. Relative values are applied to the element's current
 * font-size, and all other values are converted on their own.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.DataConversionException;
import org.jdom.Element;

class FontSizeHandler implements CSSPropertyHandler {
    private final Size sizeConverter = new Size();

    @Override
    public void handle(Element cjvStyle, String propertyValue) {
        String cjvValue;
        // Trimming comes first, so the relative check and the unit conversion see no surrounding
        // spaces.
        propertyValue = propertyValue.trim();
        // Relative values (larger, smaller, the big/small markers, percentages) need the existing
        // font-size attribute as an integer; for example, 150% applied to 16 gives 24.
        if ( sizeConverter.isRelativeSizeInfo(propertyValue) ) {
            try {
                cjvValue = String.valueOf(sizeConverter.handleRelativeAdjustment(propertyValue,cjvStyle.getAttribute("font-size").getIntValue()));
            }
            catch ( DataConversionException e ) {
                throw new IllegalArgumentException("Element " + cjvStyle.getAttributeValue("id") + " is invalid");
            }
        }
        else {
            cjvValue = String.valueOf(sizeConverter.unitSizeConversion(propertyValue));
        }
        cjvStyle.setAttribute("font-size",cjvValue);
    }

    /**
     * A value is accepted when unit conversion succeeds; if it fails, only a trimmed value ending
     * in % is accepted.
     */
    boolean isFontSizeInfo(String propertyValue) {
        try {
            sizeConverter.unitSizeConversion(propertyValue);
            return true;
        }
        catch ( Exception e ) {
            return propertyValue.trim().endsWith("%");
        }
    }
}
