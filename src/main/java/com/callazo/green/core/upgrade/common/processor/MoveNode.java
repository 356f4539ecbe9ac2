/*
 * Moves a node under a target parent, finding both by evaluating paths against the node the
 * processor runs on. The target comes from the element's trimmed text, which must not be empty,
 * and the node to move comes from an optional "path" attribute.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Installable processor that moves a node to a specified parent.
 *
 */
public class MoveNode implements Processor	{
	private static final CJTrace trace = new CJTrace(MoveNode.class);
	private String targetParent;
	private String nodePath;

	public MoveNode(Element sourceElem)	{
		targetParent = sourceElem.getTextTrim();
		
		nodePath = sourceElem.getAttributeValue("path");		//might be null

		if (targetParent.length() == 0)
			throw new UpgradeFailedException("Target parent not specified.");
	}

	public void execute(CoreNode node) {
		try	{
			CoreNode target = node.evalToNode(targetParent);

			CoreNode nodeToMove = node;
			// With no "path" attribute, the current node itself is moved.
			if (nodePath != null)	{
				nodeToMove = node.evalToNode(nodePath);
			}

			nodeToMove.setParent(target);
			if (trace.detail)	{ trace.info("Moved node to "+nodeToMove); }
		}
		catch (CJException e)	{
			throw new UpgradeFailedException("Error moving node", e);
		}
	}
}
