package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Checks if this script block contains "processLightingValue" indicating
 * a lighting value
 */
public class ScriptColorMapCondition extends AbstractConversionCondition {
    /**
     * Met only for an element that has a preceding sibling named colormap (in any namespace) and
     * whose own text contains "processLightingValue"; an XPath failure counts as not met.
     */
    public boolean isMet(Content source) {
        if (!(source instanceof Element)) {
            return false;
        }
        Element sourceElement = (Element) source;
        try {
            // Check if this script block is associated with a colormap
            Object oNode = XPath.selectSingleNode(sourceElement, "preceding-sibling::*[local-name()='colormap']");
            if (oNode == null) {
                return false;
            }
            // Check if this script block contains the "processLightingValue" method
            String sValue = sourceElement.getText();
            if (sValue != null && sValue.indexOf("processLightingValue") > -1) {
                return true;
            }
            return false;
        }
        catch (JDOMException e) {
            return false;
        }
    }
}
