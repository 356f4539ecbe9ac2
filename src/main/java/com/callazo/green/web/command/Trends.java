/*
 * Resolves the command argument as a node expression relative to the context node and queues a
 * script that jumps to a trends view. A resolved node of type 35 opens its grandparent's trends
 * view in view mode, with the node's action category and reference name selected. Any other node
 * opens its own trends view. Returns 0 once a jump is queued and 2 otherwise; an empty argument
 * raises a CJException.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Trends extends AbstractCommand
{
	
	public int execute() throws Exception
	{
		ManualCommandContext thisContext = (ManualCommandContext)commandContext;
		
		if (thisContext.node != null)
		{
			try
			{
				if (thisContext.args == null || "".equals(thisContext.args))
				{
					throw new CJException("No Arguments for Trend");
				}
				String newNodeName = thisContext.args;
				// An unresolvable name or a bad expression ends in the catch blocks below, which
				// return 2.
				CoreNode newNode = thisContext.node.evalToNode(newNodeName);
				String graphNodePathName = null;
				// trend sample node: jump to its grandparent with the trend selected
				if( newNode.getNodeType() == 35)
				{
					graphNodePathName = newNode.getParent().getParent().getFullPath();
					if(graphNodePathName != null)
					{
						JscriptSimple jumpMessage = Go.createJumpFunction(graphNodePathName,"trends", newNode.getAttribute(CoreNodeConstants.ACTION_CATEGORY),newNode.getReferenceName(), "view");
						thisContext.list.addItem(jumpMessage);
						return 0;
					}
					return 2;
				}
				graphNodePathName = newNode.getFullPath(); 
				if(graphNodePathName == null)
				{
					return 2;
				}
				JscriptSimple jumpMessage = Go.createJumpFunction(graphNodePathName,"trends", null,null, null);
				thisContext.list.addItem(jumpMessage);
			}
			catch (CoreNotFoundException e)
			{
				return 2;
			}
			catch (CoreExpressionException e)
			{
				return 2;			
			}
			return 0;
		}
		return 2;
	}
	
}
