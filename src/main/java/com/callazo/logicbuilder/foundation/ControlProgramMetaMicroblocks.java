/*
 * Stores meta microblock instances in a map from meta context ID to a list, so a whole context can
 * be fetched or dropped at once. It can also flatten every context into one fresh list for
 * iteration or bulk removal. It carries a flag, true by default, about warning on a blank prog ID.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Records all the meta microblock instances associated with this control program, grouped by their meta context.
 */
public class ControlProgramMetaMicroblocks {
	
	private Map<MetaContextID, List<MetaMicroblockInstance>> programMetaMicroblocks = new HashMap<MetaContextID, List<MetaMicroblockInstance>>();
	private boolean shouldWarnOnBlankProgID = true;
	
	public void add(MetaMicroblockInstance metaMicroblockInstance){
		ListUtil.putMapValueInListIfUnique(programMetaMicroblocks, metaMicroblockInstance.getMetaContextID(), metaMicroblockInstance);
	}
	
	public List<MetaMicroblockInstance> getMetaMicroblocks(MetaContextID contextID){
		// Returns the stored list itself, not a copy, or null for a context that has no entry.
		return programMetaMicroblocks.get(contextID);
	}
	
	public void remove(MetaMicroblockInstance metaMicroblockInstance){
		ListUtil.removeMapValueFromList(programMetaMicroblocks, metaMicroblockInstance.getMetaContextID(), metaMicroblockInstance);
	}
	
	public void removeAll(MetaContextID contextID){
		programMetaMicroblocks.remove(contextID);
	}
	
	/**
	 * Concatenates each context's list into a new list, in HashMap key order, which is
	 * unspecified.
	 */
	public List<MetaMicroblockInstance> getFlatList(){
		List<MetaMicroblockInstance> list = new ArrayList<MetaMicroblockInstance>();
		Iterator<MetaContextID> iterator = programMetaMicroblocks.keySet().iterator();
		while (iterator.hasNext()){
			MetaContextID contextID = iterator.next();
			list.addAll(programMetaMicroblocks.get(contextID));
		}
		return list;
	}
	
	public Iterator<MetaMicroblockInstance> iterator(){
		return getFlatList().iterator();
	}

	/** Removes all of the microblock instances in the given set from this.
	 */
	public void removeAll(ControlProgramMetaMicroblocks metaToDelete) {
		// Walks a snapshot built by getFlatList, so passing this object itself does not iterate a
		// list that is being changed.
		for (MetaMicroblockInstance microblockInstance : metaToDelete.getFlatList())
			this.remove(microblockInstance);
	}
	
	public boolean shouldWarnOnBlankProgID(){
		return shouldWarnOnBlankProgID;
	}
	
	public void shouldWarnOnBlankProgID(boolean shouldWarn){
		shouldWarnOnBlankProgID = shouldWarn;
	}
	
}
