package com.callazo.green.web.data;

import com.callazo.green.common.CJException;

/**
 * A Data Entry provides the access to an object used by a Data Access Layer.
 */
public interface DataEntry {

	DataAccessLayer getDataAccessLayer();

	/** Returns the id for this object. The meaning of this object will depend on the DataAccessLayer implementation. */
    Object getId();
	
	
	Object getAttribute(DataAttribute attribute);
	boolean hasAttribute(DataAttribute attribute);
	void setAttribute(DataAttribute attribute, Object value) throws CJException;

	/**
	 * A virtual entry stands for a linked node. getVirtualEntry returns the entry that refers to
	 * it, or null when the entry is not virtual.
	 */
	boolean isVirtual();
	DataEntry getVirtualEntry();

	/** Returns the path for the DataEntry. the meaning of this object will depend on the DataAccessLayer implementation. */
	String getPath();



}
