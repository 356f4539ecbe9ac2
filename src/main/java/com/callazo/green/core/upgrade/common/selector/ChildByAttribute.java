package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class ChildByAttribute implements Selector
{
    private NodeAttribute attr;
    private String value;
    private boolean ignoreCase = false;
    private boolean mustExist;

    public ChildByAttribute(Element sourceElem)
    {
        // <childByAttribute name="NAME" ignorecase="bool" mustExist="bool">attributeValue</childByAttribute>
        attr = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        // Fails while the upgrade data is being loaded, not later when nodes are being selected.
        if (attr == null)
            throw new UpgradeFailedException("Unknown attribute " + sourceElem.getAttributeValue("name") + " specified in upgrade data.");

        value = sourceElem.getText();
        // Any value other than the exact lowercase "false" turns case-insensitive matching on, so
        // "False" or "no" both enable it.
        ignoreCase = !sourceElem.getAttributeValue("ignorecase", "false").equals("false");
        // Defaults to true, so a missing child is an error unless the data says mustExist="false";
        // any value other than "true" (ignoring case) counts as false.
        mustExist = Boolean.valueOf(sourceElem.getAttributeValue("mustExist", "true"));
    }

    /**
     * Gets the child of the given node that has the attribute value specified at creation and
     * returns it in a list.
     * @param node node whose child is looked up
     * @return list holding the matching child, or an empty list if none is found and it is not required
     */
    @Override
    public List selectNodes(CoreNode node)
    {
        try
        {
            return Collections.singletonList(node.getChildByAttribute(attr, value, ignoreCase));
        }
        catch (CoreNotFoundException e)
        {
            // With mustExist off, a missing child yields an empty list so later tasks run on
            // nothing.
            if (mustExist)  // the node must be there, so anything else is an error
                throw new UpgradeFailedException(
                        "Error finding child of " + node.getFullPath() + " with attribute " + attr.toString() + "=\"" + value + "\"", e);
            else
                return Collections.EMPTY_LIST;
        }
    }
}
