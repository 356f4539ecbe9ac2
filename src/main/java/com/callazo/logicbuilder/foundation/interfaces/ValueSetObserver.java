package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

/**
 * a class implementing this interface will be notified of any changes that affect the list of available value-sets, as well as of changes that 
 * affect the currently selected value-set.
 *
 **/
public interface ValueSetObserver
{
	/**
	 * 
	 * @param source the source which has the change.
	 * @param identifier the identifier of the current value-set.
	 * @param referenceObject an object (aka UserData) that was specified when the value-set was added.
	 */
	public void currentValueSetChanged(ValueSetIdentifierLord source, ValueSetIdentifier identifier, Object referenceObject);
	
	/**
	 * Called when value-sets are added or removed, as distinct from a change of which one is
	 * current.
	 */
	public void availableValueSetsChanged(ValueSetIdentifierLord source);
}
