/*
 * Builds an HTML-escaped display path for the equipment that owns a node. When the geographic tree
 * is enabled, it uses the equipment's own display path. Otherwise it assembles a network-tree path
 * from the node's device upward, limited by the session's display depth. Any CJException gives
 * null.
 */
package com.callazo.green.web.global;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;

public class GlobalDisplayPathCreator
{	
	/**
	 * returns the HTML-escaped display path of the node's equipment
	 */
	public String getDisplayPath(CoreNode node)
	{
		String path = null;
		try
		{
			path = node.evalToNode("~equipment").getDisplayPath();
			if(CJProduct.doesGeoTree() == false) path = buildNetworkTreePath(node);
			
			path = CJIO.html(path);
		}
		catch(CJException e) { path = null; }
		
		return path;
	}
		
	/**
	 * Walks up from the device, prepending one-level names while skipping type 105 and category
	 * 32768, until type 5 is reached or depth runs out. For example, display depth 2 allows two
	 * names; any shortfall is filled with the geographic tree's name. The equipment name is
	 * appended last.
	 */
	private String buildNetworkTreePath(CoreNode node) throws CJException {
		StringBuffer buff = new StringBuffer();
		CoreNode currentNode = node.findMyDevice();
		int nodeDepth = node.getSession().getDisplayDepth()+1;
		int currentDepth = 0;
		
		while (currentNode.getNodeType() != 5 && (currentDepth < (nodeDepth-1))) { 
			
			if((currentNode.getNodeType() != 105) && (!currentNode.isInCategory(32768))) {
				buff.insert(0, currentNode.getDisplayPath(1));
				currentDepth++;
				if (currentDepth < (nodeDepth-1)) {
					buff.insert(0, " / ");	
				}
			}
			currentNode = currentNode.getParent();
		}
		
		if (currentDepth < (nodeDepth-1)) {
			buff.insert(0, node.evalToNode("/trees/geographic").getDisplayPath(1));
		}
		buff.append(" / ");
		buff.append(node.evalToNode("~equipment").getDisplayPath(1));				
			
		return buff.toString();
	}
}
