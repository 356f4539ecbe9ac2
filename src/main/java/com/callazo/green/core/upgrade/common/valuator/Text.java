/*
 * Valuator that returns a fixed string whatever node it is given; the string comes either straight
 * from the caller or from an element's text.
 */
package com.callazo.green.core.upgrade.common.valuator;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Valuator;

import org.jdom.Element;

public class Text implements Valuator {
    private String value;

    public Text(String value) {
        this.value = value;
    }

    public Text(Element elem) {
        value = elem.getText();
    }

    public String getValue(CoreNode node) {
        return value;
    }
}
