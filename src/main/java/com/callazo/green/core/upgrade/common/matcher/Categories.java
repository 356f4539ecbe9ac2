/*
 * Builds a category bit mask from a comma-separated list in the element text and matches nodes
 * whose own category bits share any bit with it.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Matcher implementation that tests whether a node matches one of the specified categories.
 */

public class Categories implements Matcher {
    private int categories;

    public Categories(Element sourceElem) {
        String cats = sourceElem.getTextTrim();
        StringTokenizer strtok = new StringTokenizer(cats, ",");
        while (strtok.hasMoreTokens()) {
            String catName = strtok.nextToken().trim();
            try {
                // Unknown names stop construction; empty tokens are skipped by the tokenizer, and
                // an empty list leaves the mask at zero, so nothing matches.
                categories |= NodeType.toCategory(catName);
            } catch (NodeType.CategoryTypeException e) {
                throw new UpgradeFailedException("Unknown category " + catName + " specified in upgrade data.", e);
            }
        }
    }

    public boolean isMatch(CoreNode node) {
        return (node.getCategories() & categories) != 0;
    }
}
