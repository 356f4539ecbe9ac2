/*
 * Base for upgrade tasks that decide whether they apply to a node by using the matcher list built
 * from the source element's match child.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

public abstract class AbstractTask implements Task {
    private MatcherList matchers;

    public AbstractTask(Element sourceElem) {
        matchers = ProcessorFactory.createMatcherList(sourceElem.getChild("match"));

        // A match element that is present but yields no matchers fails construction; an absent
        // match element is allowed.
        if(matchers.isEmpty() && sourceElem.getChild("match") != null)
            throw new UpgradeFailedException("Tasks with a <match> element defined must have at least one matcher.");
    }

    public boolean isMatch(CoreNode node) {
        return matchers.isMatch(node);
    }
}
