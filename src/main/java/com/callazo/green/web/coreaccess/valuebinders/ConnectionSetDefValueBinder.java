package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides getChildren from SetDefValueBinder to filter out ccn devices.
 * Looks at CoreNode.DEFINITION and if the substring "ccn"
 * exists in the string the child is left out.
 */
public class ConnectionSetDefValueBinder extends SetDefValueBinder{

	/**
	 * Returns the children of the super class with all ccn devices filtered out.
	 */
	@Override
	protected final List<CoreNode> getChildren(SetDefinitionAssociation assoc) {

		List<CoreNode> children =  super.getChildren(assoc);
		List<CoreNode> newChildren = new ArrayList<CoreNode>(children);
		filterCcn(children, newChildren);
		return newChildren;
	}

	/**
	 * Filters out ccn devices and places all remaining devices into the
	 * newList
	 * @param list The original list of devices
	 * @param newList A list filtered of all ccn devices
	 */
	private void filterCcn(List<CoreNode> list, List<CoreNode> newList) {
		// new_i tracks the position of the same element in newList, which shrinks as entries are
		// removed. With a list of [a, ccnB, c], ccnB is removed at index 1, and c then sits at
		// index 1 as well.
		int new_i = 0;
		for (int i = 0; i < list.size(); i++) {
			CoreNode connectionDef = list.get(i);
			// The match is a plain substring test, so any definition containing "ccn" anywhere is
			// dropped.
			if (connectionDef.getAttribute(CoreNode.DEFINITION).indexOf("ccn") >= 0)
				newList.remove(new_i);
			else 
				new_i++;
		}
	}
}
