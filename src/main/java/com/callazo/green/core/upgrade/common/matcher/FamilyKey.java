/*
 * Matches by comparing the element's trimmed text, ignoring case, with the running product's
 * family key; the node passed in is not looked at, so every node gets the same answer.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.Matcher;

import org.jdom.Element;

/**
 * Matches the supplied family key to the product's family key.
 */
public class FamilyKey implements Matcher {
    private String key;

    public FamilyKey(final Element sourceElem) {
        key = sourceElem.getTextTrim();
    }

    @Override
    public boolean isMatch(final CoreNode coreNode) {
        return key.equalsIgnoreCase(CoreProduct.getFamilyKey());
    }
}
