/*
 * Entry for a node reached through a link; it reports itself as virtual, exposes the linking
 * entry, and reads sort from that entry while every other attribute comes from the linked node.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;

public class CoreLinkedNodeDataEntry extends CoreDataEntry {
	private static final CJTrace trace = new CJTrace(CoreLinkedNodeDataEntry.class);
	
	private CoreDataEntry virtualEntry;
	/**
	 * Uses the cached instance so the identity-based equals in getAttribute matches callers' sort
	 * attribute.
	 */
	private DataAttribute sort = CoreDataAttribute.create(CoreNode.SORT);

	public CoreLinkedNodeDataEntry(CoreNode linkedNode, CoreDataAccessLayer accessLayer, CoreDataEntry virtualEntry) {
		super(linkedNode, accessLayer);

		this.virtualEntry = virtualEntry;
	}
	
	@Override
	public Object getAttribute(DataAttribute attribute) {
		// The sort attribute is taken from the virtual entry rather than the linked node.
		if(attribute.equals(sort)) {
			// Relies on a non-null virtual entry supplied at construction.
			return getVirtualEntry().getAttribute(attribute);
		} else {
			return super.getAttribute(attribute);
		}
			
	}

	public boolean isVirtual() {
		return true;
	}

	public DataEntry getVirtualEntry() {
		return virtualEntry;
	}
}
