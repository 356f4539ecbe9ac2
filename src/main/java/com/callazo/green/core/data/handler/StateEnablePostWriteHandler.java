/*
 * When a state's enable flag is written under the state-enable key, this rewrites the matching
 * state-text node's value so that its display name is recomputed.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public class StateEnablePostWriteHandler implements PostWriteHandler
{
	private static final CJTrace trace = new CJTrace(StateEnablePostWriteHandler.class);

	public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
	{
		if (handlerKey.equalsIgnoreCase("state-enable"))
			handleEnableChange(node);
	}

	private void handleEnableChange(CoreNode node)
	{
		try
		{
			CoreNode myMb = node.findMyMicroblock();
			CoreNode stateTextList = myMb.getExpectedChild("state_text");

			// figure out where we are:
			String refName = node.getReferenceName();
			// The index is the last character of the reference name, so state_2 gives 2. A
			// non-digit throws, and the Throwable catch below traces it.
			int index = Integer.parseInt(refName.substring(refName.length()-1));

			// find associated state text node: like state_text_2 for state_2:
			CoreNode stateTextNode = null;
			for (CoreNode child : stateTextList.getSortedChildren())
			{
				// Keys are compared after subtracting one, so index 2 matches the child with KEY
				// 3. A missing key defaults to 0, which gives -1 and never matches.
				int key = child.getIntAttribute(CoreNode.KEY, 0)  - 1;
				if (key == index)
				{
					// found it
					stateTextNode = child;
					break;
				}
			}

			if (stateTextNode != null)
			{
				String oldValue = stateTextNode.getValueString();
				stateTextNode.setValueString("");    // clear it
				stateTextNode.setValueString(oldValue); // re-set it to trigger display_name update
			}
		}
		catch (Throwable e)
		{
			trace.error("could not process change in state enable", e);
		}
	}
}
