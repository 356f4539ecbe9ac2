/*
 * Valuator that gives the node's tree type as a decimal string, so type 3 becomes "3".
 */
package com.callazo.green.core.upgrade.common.valuator;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Valuator;

public class TreeType implements Valuator {
    public String getValue(CoreNode node) {
        return Integer.toString(node.getTreeType());
    }
}
