package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

import org.jdom.Element;

public class ChildrenByAttribute implements Selector
{
    private NodeAttribute attr;
    private String value;
    private boolean ignoreCase = false;
    private boolean mustExist;

    public ChildrenByAttribute(Element sourceElem)
    {
        attr = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if (attr == null)
            throw new UpgradeFailedException("Unknown attribute " + sourceElem.getAttributeValue("name") + " specified in upgrade data.");

        value = sourceElem.getText();
        // Only the exact lowercase "false" keeps matching case-sensitive; any other value turns it
        // on.
        ignoreCase = !sourceElem.getAttributeValue("ignorecase", "false").equals("false");
        // Defaults to true, so finding no matching children is an error unless mustExist="false"
        // is given.
        mustExist = Boolean.valueOf(sourceElem.getAttributeValue("mustExist", "true"));
    }

    /**
     * Gets the list of all children of the given node and filters out the ones that do not have the attribute value given at creation
     * @param node The node whose children are tested for the attribute.
     * @return list of children who pass the test
     */
    @Override
    public List selectNodes(CoreNode node)
    {
        //noinspection unchecked
        List result = CoreNodeUtility.filterByAttribute(node.getChildren(), attr, value, ignoreCase);
        // Fails only when nothing matches; an empty list is returned only when mustExist is false.
        if (mustExist && result.isEmpty())
            throw new UpgradeFailedException(
                    "Cannot find any child of " + node.getFullPath() + " with attribute " + attr.toString() + "=\"" + value + "\"");
        return result;
    }
}
