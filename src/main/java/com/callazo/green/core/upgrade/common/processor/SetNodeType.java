/*
 * Converts the element's trimmed text to a node type code once, at construction, and writes it as
 * the NODE_TYPE integer attribute of each node the processor runs on.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Installable processor that sets the node type.
 *
 */
public class SetNodeType implements Processor	{
    private short nodeType;

    public SetNodeType(Element sourceElem)	{
		try	{
	        nodeType = NodeType.toNodeType(sourceElem.getTextTrim());
		}
		catch (NodeType.NodeTypeException e)	{
			throw new UpgradeFailedException("Unknown node type "+sourceElem.getTextTrim()+" specified in upgrade data.", e);
		}
	}

	public void execute(CoreNode node) {
		// Unless the node's session is in node type change mode, the type is not written and the
		// upgrade fails instead.
		if (!node.getSession().isInNodeTypeChangeMode())
			throw new UpgradeFailedException("SetNodeType processor must be run in node type change mode");

		node.setIntAttribute(CoreNode.NODE_TYPE, nodeType);
	}
}
