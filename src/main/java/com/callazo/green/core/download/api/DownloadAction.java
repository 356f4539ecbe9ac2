/*
 * Base class for node actions used in download walks. Subclasses supply performAction for each
 * node and may override completedActions. The three walker overrides call the superclass and cast
 * any CJException it throws to IllegalNetworkTaskException, narrowing the declared exception type.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.walker.NodeActionComplete;
import com.callazo.green.core.data.walker.NodeActionRule;
import com.callazo.green.core.data.walker.NodeWalkerRule;

import java.util.Collection;

public abstract class DownloadAction extends NodeActionComplete
{
	public abstract boolean performAction(CoreNode node) throws IllegalNetworkTaskException;
	/**
	 * Does nothing by default; subclasses override it to act after the walk.
	 */
	public void completedActions() throws IllegalNetworkTaskException
	{
	}
	@Override
	public NodeActionComplete performActionSingly(CoreNode startNode, NodeActionRule single) throws IllegalNetworkTaskException
	{
		try {
			return super.performActionSingly(startNode, single);
		} catch (CJException e) {
			throw (IllegalNetworkTaskException)e;
		}
	}
	@Override
	public NodeActionComplete performActionRecursively(CoreNode startNode, NodeWalkerRule recursive) throws IllegalNetworkTaskException
	{
		try {
			return super.performActionRecursively(startNode, recursive);
		} catch (CJException e) {
			throw (IllegalNetworkTaskException)e;
		}
	}
	@Override
	public NodeActionComplete performActionIteratively(Collection<CoreNode> startNodes, NodeActionRule iterative) throws IllegalNetworkTaskException
	{
		try {
			return super.performActionIteratively(startNodes, iterative);
		} catch (CJException e) {
			throw (IllegalNetworkTaskException)e;
		}
	}

}
