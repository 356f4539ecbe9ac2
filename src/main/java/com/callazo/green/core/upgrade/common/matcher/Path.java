/*
 * Matches when the string built by the valuators from the element content, for this node, equals
 * the node's full path with case ignored.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.ValuatorList;

import org.jdom.Element;

/**
 * Matcher implementation that tests whether the node path matches the specified path.
 */

public class Path implements Matcher {
    private ValuatorList valuators;

    public Path(Element sourceElem) {
        this.valuators = ProcessorFactory.createValuatorList(sourceElem);
    }

    public boolean isMatch(CoreNode node) {
        // The value is computed per node, so it can depend on the node being tested.
        String value = valuators.getValue(node);
        return value.equalsIgnoreCase(node.getFullPath());
    }
}
