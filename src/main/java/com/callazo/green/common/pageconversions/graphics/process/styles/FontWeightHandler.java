/*
 * Maps CSS font-weight keywords and numeric weights to a true/false bold attribute on a style
 * element.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

class FontWeightHandler implements CSSPropertyHandler {
    private static List boldValues = Arrays.asList("bold","bolder","600","700","800","900");
    private static List normalValues = Arrays.asList("normal","lighter","100","200","300","400","500");

    @Override
    public void handle(Element cjvStyle, String propertyValue) {
        String cjvBoldValue;
        // Weights 600 to 900, bold and bolder give true; every other string, including
        // unrecognised ones, gives false.
        if ( boldValues.contains(propertyValue)) { cjvBoldValue = "true"; }
        else { cjvBoldValue = "false";}
        cjvStyle.setAttribute("bold", cjvBoldValue);
    }

    boolean isValueFontWeight(String property) {
        // Matching is exact, so BOLD or a value with spaces around it is rejected.
        return boldValues.contains(property) || normalValues.contains(property);
    }
}
