/*
 * Deletes either the node the processor runs on or a node reached from it by a path in the
 * element's trimmed text, and logs the deleted node's full path when detailed tracing is on.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Installable processor that deletes a node.
 *
 */
public class DeleteNode implements Processor	{
	private static final CJTrace trace = new CJTrace(DeleteNode.class);
	private String nodePath;

	public DeleteNode(Element sourceElem)	{
		nodePath = sourceElem.getTextTrim();
	}

	public void execute(CoreNode node) {
		try	{
			final String myPath;
			// Empty text means the current node is the target; its full path is read before
			// delete() so it can still be logged afterwards.
			if (nodePath.length() == 0)	{
				myPath = node.getFullPath();
				node.delete();
			} else {
				final CoreNode targetNode = node.evalToNode(nodePath);
				myPath = targetNode.getFullPath();
				targetNode.delete();
			}
			
			if (trace.detail)	{ trace.info("Deleted node "+myPath); }
		}
		catch (CoreExpressionException e)	{
			// ignore - if the path is not defined, then the node will not be deleted
		}
		catch (CoreDatabaseException e)	{
			throw new UpgradeFailedException("Error deleting node", e);
		}
	}
}
