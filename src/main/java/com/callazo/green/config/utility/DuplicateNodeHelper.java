/*
 * Duplicates a node in two steps. prepareCopy copies a source node through ProxyManager using the
 * copy rules from applyDuplicateNodeHelperRules and keeps the returned handle. Each executeCopy
 * call then pastes that stored handle under the parent it is given, so one prepareCopy can serve
 * several pastes. prepareCopy must come first, because every paste context is built from the
 * stored handle.
 */
package com.callazo.green.config.utility;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;

public class DuplicateNodeHelper {

	private CoreNode sourceNode;
	private ProxyHandle copyHandle;
	
	public void prepareCopy(CoreNode sourceNode) throws CJException {
		this.sourceNode = sourceNode;
		CopyRules rules = new CopyRules();
		rules.applyDuplicateNodeHelperRules();
		rules.addTopLevelNode(sourceNode, null);

		CopyContext copyContext = ProxyManager.createCopyContext(rules, null, null);
		
		copyHandle = ProxyManager.copy(copyContext);
		
	}
	
	public CoreNode getSourceNode() {
		return sourceNode;
	}
	
	public void executeCopy(CoreNode parentNode) throws CJException {
		executeCopy(parentNode, null, null, null, null);
	}
	
	public void executeCopy(CoreNode parentNode, ProxyConflict conflictHandler) throws CJException {
		executeCopy(parentNode, null, null, null, conflictHandler);
	}

	/**
	 * A null argument leaves the root name, display name or address as the paste produced it. The
	 * returned node is the parent's child found under the context's final root name.
	 */
	public CoreNode executeCopy(CoreNode parentNode, String nodeName,
			String referenceName, String address, ProxyConflict conflictHandler) throws CJException
	{
		PasteContext pasteContext = ProxyManager.createPasteContext(copyHandle, new PasteRules(), conflictHandler, null);
		if(referenceName != null )
			pasteContext.setNewRootName(referenceName);
  		ProxyManager.create(pasteContext, parentNode);

  		// The name is read back from the context instead of taking referenceName, so the lookup
  		// still works when no referenceName was given.
  		CoreNode newNode = parentNode.getChild(pasteContext.getNewRootName());

		if(nodeName != null )
			newNode.setDisplayName(nodeName);
		
		// The address is written to MAC_ADDRESS only when NodeType.isInCategory accepts the node
		// type for category 4096. For other node types the address argument has no effect.
		if(address != null && NodeType.isInCategory(newNode.getNodeType(), 4096))
  			newNode.setAttribute(CoreNode.MAC_ADDRESS, address);

  		// Nodes that are CoreBACnetHWDevice instances go to the cleanup handler's cleanupAfterCopy
  		// after naming and address are applied.
  		if (newNode instanceof CoreBACnetHWDevice){
  			CcnCoreNodeAdapter.getCleanupHandler().cleanupAfterCopy((CoreBACnetHWDevice) newNode);
  		}
  		
  		return newNode;
	}
	
}
