package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for the protocol mapping tool
 */
public class PMTUtility
{
	/**
	 * XPath-like property locations inside the meta microblock definitions; they must match the
	 * definition structure exactly.
	 */
	private final static String ELEMENT_SNVT_ID = "DIR[@reference-name='core']/BLKD[@reference-name='m$lon_element']/DIR[@reference-name='data']/PGRP[@reference-name='structure']/DIR" +
			"[@reference-name='lon_element']/DIR[@reference-name='context_body']/ULONG[@reference-name='snvt_identifier']";
	
	private final static String SNVT_NV_INDEX = "DIR[@reference-name='core']/BLKD[@reference-name='m$lon_snvt']/DIR[@reference-name='data']/PGRP[@reference-name='structure']/DIR" +
			"[@reference-name='lon_snvt']/DIR[@reference-name='context_body']/DIR[@reference-name='sltanvpars']/UINT[@reference-name='nv_index']";
	
	private final static String ELEMENT_INDEX = "DIR[@reference-name='core']/BLKD[@reference-name='m$lon_element']/DIR[@reference-name='data']/PGRP[@reference-name='structure']" +
			"/DIR[@reference-name='lon_element']/DIR[@reference-name='context_body']/UINT[@reference-name='element_index']";		

	public static final Path ELEMENT_SNVT_ID_PATH = new PathInstance(ELEMENT_SNVT_ID, "value");
	public final static Path SNVT_NV_INDEX_PATH = new PathInstance(SNVT_NV_INDEX, "value");

	
	public final static Path ELEMENT_SNVT_INDEX_PATH = new PathInstance(ELEMENT_INDEX, "value");

	
	/**
	 * Keeps only microblocks whose definitions expose at least one protocol-mappable BACnet
	 * object; null and empty lists both exclude the microblock.
	 */
	public static List<MicroblockWithLogicList> getMappableMicroblocks(LogicList logicList, List<Microblock> allMicroblocks)
	{
		List<MicroblockWithLogicList> mappableMicroblocks = new ArrayList<MicroblockWithLogicList>();
		for (Microblock microblock : allMicroblocks)
		{
			// This cast assumes every microblock's definition is a MicroblockDefinition; any other
			// kind throws ClassCastException.
			List<BACnetObject> bacnetObjects = ((MicroblockDefinition) microblock.getDefinition()).getProtocolMappableBACnetObjects();
			if (bacnetObjects == null || bacnetObjects.isEmpty())
			{
				continue;
			}
			mappableMicroblocks.add(new MicroblockWithLogicList(microblock, logicList));
		}
		
		return mappableMicroblocks;
	}
	
	
	/**
	 * Returns null when the librarian has no definition registered under the context name.
	 */
	public static MetaMicroblockInstance createMetaMicroblock(Foundation foundation, ValueSetIdentifier valueSetIdentifier, MetaContextID contextID)
	{
		MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(contextID.getName());
		return definition != null ? (MetaMicroblockInstance) definition.createMicroblock(valueSetIdentifier) : null;
	}
	

	//Return a map for the program from each SNVT's unique ID to the elements attached to it
	public static Map<Long, List<MetaMicroblockInstance>> createSnvtElementMap(ControlProgramMetaMicroblocks programMetaMicroblocks, LogicList logicList, ValueSetIdentifier valueSetIdentifier)
	{
		Map<Long, List<MetaMicroblockInstance>> snvtElementMap = new HashMap<>();
		
		//Go fetch the SNVTs for this program
		List<MetaMicroblockInstance> snvtMetaMicroblocks = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);
		if (snvtMetaMicroblocks == null || snvtMetaMicroblocks.isEmpty())
		{
			return snvtElementMap;
		}
		
		//Populate the hashmap with SNVTs...
		for (MetaMicroblockInstance snvtMetaMicroblock : snvtMetaMicroblocks)
		{
			// Every SNVT gets an entry even if no element points to it, so callers see empty lists
			// rather than missing keys.
			snvtElementMap.put(snvtMetaMicroblock.getUniqueID(), new ArrayList<MetaMicroblockInstance>());
		}
		
		//Flatten the logic list (including multiblocks) so each element can be traced back to the microblock it is attached to
		List<Microblock> allMicroblocks = getMicroblocksAsFlatList(logicList);
		
		//Iterate through all the elements, and populate the correct places in the hashmap
		for (Microblock microblock : allMicroblocks)
		{
			List<MetaMicroblockInstance> elementMetas = microblock.getMetaMicroblocks(MetaContextID.LON_ELEMENT);
			if (elementMetas.isEmpty())
			{
				continue;
			}
			
			//A microblock can have several elements 
			for (MetaMicroblockInstance elementMeta : elementMetas)
			{		
				//Get the identifier for the element's SNVT and search the hash
				List<MetaMicroblockInstance> elements = snvtElementMap.get(getSnvtIdentifier(elementMeta, valueSetIdentifier));
				
				if (elements == null)
				{
					//The element is illegal because it's not attached to any SNVT!
					microblock.removeMetaMicroblock(elementMeta);
					continue;
				}
				
				elements.add(elementMeta);
			}
		}
		
		return snvtElementMap;
	}

	//Return the SNVT identifier for the supplied element context
	private static Long getSnvtIdentifier(MetaMicroblockInstance elementMeta, ValueSetIdentifier valueSetIdentifier)
	{
		//Get the SNVT ID for this element
		String snvtIndexStr = elementMeta.getPropertyValue(ELEMENT_SNVT_ID_PATH, valueSetIdentifier);
		return Long.parseLong(snvtIndexStr);
	}

	//Return the SNVT meta microblocks indexed by their unique ID
	public static Map<Long, MetaMicroblockInstance> createSnvtMap(ControlProgramMetaMicroblocks programMetaMicroblocks)
	{
		Map<Long, MetaMicroblockInstance> snvtMap = new HashMap<Long, MetaMicroblockInstance>();
		List<MetaMicroblockInstance> snvtMetaMicroblocks = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);
		// Unlike createSnvtElementMap, an empty list falls through and gives an empty map too.
		if (snvtMetaMicroblocks == null)
		{
			return snvtMap;		
		}
		
		for (MetaMicroblockInstance snvtMetaMicroblock : snvtMetaMicroblocks)
		{
			snvtMap.put(snvtMetaMicroblock.getUniqueID(), snvtMetaMicroblock);
		}
		
		return snvtMap;	
	}
	
	//This method is used to flatten the microblock logic list, which is actually a tree structure; this should return the entire flat logic list
	public static List<Microblock> getMicroblocksAsFlatList(LogicList logicList)
	{
		List<Microblock> microblockList = new ArrayList<Microblock>();
		for (Microblock microblock : logicList.getMicroblocks())
		{
			if (microblock.isMultiblock())
			{
				// Recurses into nested multiblocks; the multiblock itself is left out of the
				// result.
				microblockList.addAll(getMicroblocksAsFlatList(((Multiblock) microblock).getLogicBlock().getLogicList()));
				continue;
			}
			
			microblockList.add(microblock);
		}
		
		return microblockList;
	}

	public static List<MetaMicroblockInstance> getMetaMicroblocks(List<MetaMicroblockInstance> metaMicroblockList, MetaContextID contextID)
	{
		List<MetaMicroblockInstance> result = new ArrayList<>();
		for (MetaMicroblockInstance microblockInstance : metaMicroblockList)
		{
			// Identity comparison, which works because MetaContextID values are compared as
			// constants.
			if (microblockInstance.getMetaContextID() == contextID)
			{
				result.add(microblockInstance);
			}
		}
		
		return result;
	}

	public static boolean hasMetaMicroblocks(LogicBlock logicBlock)
	{
		//First look at all the microblocks, including those inside multiblocks
		for (Microblock microblock : logicBlock.getLogicList().getMicroblocksAsFlatList())
		{
			if (!microblock.getMetaMicroblocks().isEmpty())
			{
				return true;
			}
		}
		
		//If no microblocks have metas, let's then look if the control program itself has meta microblocks
		ControlProgramMetaMicroblocks programMetaMicroblocks = logicBlock.getProgramMetaMicroblocks();
		return !programMetaMicroblocks.getFlatList().isEmpty();		
	}


	
	/**
	 * Returns 0 when there are no SNVTs. For example, with nv_index values 3, 7 and 5 it returns
	 * 7.
	 */
	public static Integer getLastSnvtIndexNumber(ControlProgramMetaMicroblocks programMetaMicroblocks, ValueSetIdentifier valueSetIdentifier)
	{
		int largestIndex = 0;
		
		List<MetaMicroblockInstance> snvtMetaMicroblocks = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);
		// A null list here throws, unlike the null checks in the map builders.
		for (MetaMicroblockInstance snvtMetaMicroblock : snvtMetaMicroblocks)
		{
			String nvIndexStr = snvtMetaMicroblock.getPropertyValue(SNVT_NV_INDEX_PATH, valueSetIdentifier);
			Integer nvIndex = Integer.parseInt(nvIndexStr);
			largestIndex = Math.max(largestIndex, nvIndex);
		}
		
		return largestIndex;
	}
}
