/*
 * Adds the element's trimmed text to the upgrade reporter's messages, in red or blue when the
 * "color" attribute names one of those, matched case-insensitively.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;

import org.jdom.Element;

/**
 * Installable processor that shows a message in the event log at the end of the upgrade
 */
public class ReportMessage implements Processor {
    String message;
    Color color;

    public ReportMessage(Element sourceElem) {
        this.message = sourceElem.getTextTrim();
        String colorVal = sourceElem.getAttributeValue("color");
        // Any other color value leaves color null, so execute uses the plain reportMessage
        // overload.
        if (colorVal != null) {
            if (colorVal.equalsIgnoreCase("red")) {
                color = Color.RED;
            } else if (colorVal.equalsIgnoreCase("blue")) {
                color = Color.BLUE;
            }

        }
    }

    public void execute(CoreNode node) {
        // The node argument is not used, so every node gets the same message.
        if (color != null) {
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(message, color);
        } else {
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(message);
        }
    }
}
