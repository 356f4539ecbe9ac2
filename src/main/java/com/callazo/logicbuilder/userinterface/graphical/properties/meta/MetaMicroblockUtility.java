/*
 * Holds a fixed set of definition names that count as meta microblocks, and collects microblocks
 * whose definitions are marked network visible. The name list is filled once in a static
 * initializer. The lookup reads it, and the accessor returns it as it is. getMappableMicroblocks
 * walks a list depth first. It keeps each block whose definition carries the network-visible
 * well-known property, and it recurses into multiblocks that do not carry it.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.meta;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

import java.util.ArrayList;
import java.util.List;

public class MetaMicroblockUtility 
{
	/**
	 * Names are matched exactly and case-sensitively; this list is mutable and is the same object
	 * callers of getMetaMicroblockDefinitionNames get.
	 */
	private static List<String> metaMicroblockDefinitions;
	
	static
	{
		metaMicroblockDefinitions = new ArrayList<String>();
		metaMicroblockDefinitions.add("m$jumper");
		metaMicroblockDefinitions.add("m$lon_program_id");
		metaMicroblockDefinitions.add("m$lon_self_describ_string");
		metaMicroblockDefinitions.add("m$lon_snvt");
		metaMicroblockDefinitions.add("m$mbmeta");
		metaMicroblockDefinitions.add("m$modbus");
		metaMicroblockDefinitions.add("m$n2");
		metaMicroblockDefinitions.add("m$pm_index");
		metaMicroblockDefinitions.add("m$reinit");		
	}
	
   public static Boolean isMetaMicroblock(String definitionName)
   {
      // Matching uses String.equals, so a null or differently cased name gives false; the
      // primitive result is autoboxed to Boolean.
      return metaMicroblockDefinitions.contains(definitionName);
   }

   public static List<String> getMetaMicroblockDefinitionNames()
   {
      // Returns the backing list itself, so adding or removing through the result changes what
      // isMetaMicroblock accepts.
      return metaMicroblockDefinitions;
   }
   
   public static List<Microblock> getMappableMicroblocks(List<Microblock> allMicroblocks)
   {
      List<Microblock> mappableMicroblocks = new ArrayList<Microblock>();
      for(Microblock microblock : allMicroblocks)
      {
         // The definition is cast to MicroblockDefinition, so each block in the list must have
         // one; a null property set is allowed and simply fails the test below.
         WellKnownProperties wellKnownProperties = ((MicroblockDefinition)microblock.getDefinition()).getWellKnownProperties();
         // Any value for the network-visible entry qualifies; a multiblock that qualifies is added
         // whole and its inner blocks are not visited, while a non-qualifying multiblock is
         // searched recursively.
         if ( wellKnownProperties != null && 
        		wellKnownProperties.get(WellKnownPropertyConstants.NETWORK_VISIBLE) != null)
         {
            mappableMicroblocks.add(microblock);
         }
         else if ( microblock.isMultiblock() )
            mappableMicroblocks.addAll(MetaMicroblockUtility.getMappableMicroblocks(((Multiblock) microblock).getLogicBlock().getLogicList().getMicroblocks()));
      }
      // Order follows the depth-first walk: for A, M(B, C), D where only A, B and D qualify, the
      // result is A, B, D.
      return mappableMicroblocks;
   }
}
