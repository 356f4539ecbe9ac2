/*
 * Sets one node attribute, chosen by the "name" attribute, to a value computed by a valuator list
 * built from the same element. The value is written to the node the processor runs on, or to a
 * node reached by the optional "path". An unknown attribute name fails at construction.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.ValuatorList;

import org.jdom.Element;

/**
 * Installable processor that sets the value of a specific attribute.
 *
 */
public class SetAttribute implements Processor	{
    private NodeAttribute attr;
    private String path;
    private ValuatorList valuators;


    public SetAttribute(Element sourceElem)	{
        attr = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if (attr == null)
            throw new UpgradeFailedException("Invalid attribute "+sourceElem.getAttributeValue("name")+" specified in upgrade XML.");

        path = sourceElem.getAttributeValue("path");

        valuators = ProcessorFactory.createValuatorList(sourceElem);
    }

    public void execute(CoreNode node) {
        CoreNode useNode = node;
        if (path != null) {		//A path was declared so evaluate it
            try {
                useNode = node.evalToNode(path);
            } catch (CoreExpressionException e) {
                throw new UpgradeFailedException("Failed to evalute path \"" + path + "\"", e);
            }
        }


        // The value is computed from the original node, not from useNode, so the valuators see the
        // node the processor was run on even when "path" redirects the write.
        String attrValue = valuators.getValue(node);
		try	{
			if (attr == CoreNode.REFERENCE_NAME)    //Check for a ref name. This needs to be done separately because
                useNode.setReferenceName(attrValue);      //refname is not an attribute
			else if (useNode.getIsMomentary() && attr == CoreNode.VALUE)
				useNode.setValueString(attrValue, 2);
			else
				useNode.setAttribute(attr, attrValue);
		} catch (CJDataValueException e)	{
			throw new UpgradeFailedException("Failed to set attribute "+attr+" to \""+attrValue+"\"", e);
		}

	}
}
