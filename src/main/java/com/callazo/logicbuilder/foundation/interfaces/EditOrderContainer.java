/*
 * Offers microblocks in edit order, lookup by numeric reference ID, and the backing logic list.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.List;

public interface EditOrderContainer
{
	public List<Microblock> getEditOrder();
	public Microblock getMicroblock( long referenceID );
	public LogicList getLogicList();
}
