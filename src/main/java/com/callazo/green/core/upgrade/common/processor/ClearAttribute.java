package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Installable processor that clears any values being stored in specific attribute. If the attribute is {@link CoreNode#VALUE}
 * and the node is a momentary, then the value cleared will be the current value (not the default value).
 *
 */
public class ClearAttribute implements Processor	{
    private NodeAttribute attr;
    /**
     * Null unless the attribute is extensible; when set, execute clears every extension in it
     * instead of the attribute itself.
     */
    private List extendedAttrs;


    public ClearAttribute(Element sourceElem)	{
        attr = NodeAttribute.lookup(sourceElem.getTextTrim());
        if (attr == null)
            throw new UpgradeFailedException("Invalid attribute "+sourceElem.getTextTrim()+" specified in upgrade XML.");

        if (attr.isExtensible())	{
            extendedAttrs = NodeAttribute.findAllExtensions(attr);
        }
    }


    /**
     * Momentary VALUE is cleared through setValueString so the current value is reset rather than
     * the stored default; that check runs before the extension list, so it wins even if VALUE were
     * extensible.
     */
    public void execute(CoreNode node) {
        if (node.getIsMomentary() && attr == CoreNode.VALUE)
            node.setValueString(null, 2);
        else if (extendedAttrs != null)	{
            for (Iterator it = extendedAttrs.iterator(); it.hasNext();)	{
                NodeAttribute extendedAttr = (NodeAttribute)it.next();
                node.clearAttribute(extendedAttr);
            }
        } else	{
            node.clearAttribute(attr);
        }
    }
}
