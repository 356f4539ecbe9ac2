package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * This is currently the interface that Components that can be displayed to the user as logical blocks or 
 * parts of logical blocks (such as Microblocks) have to implement. They have to be able to provide a short 
 * user-readable string describing what they represent. This does not have to be an I18N-compatible 
 * string.
 *
 **/
public interface UserDisplayable
{
	/**
	 *  Get a short description of this UserDisplayable. May be used by UserInterface elements.
	 *
	 *  @param identifier the identifier of the currently selected value-set. Implementations have to respect
	 *  the value-sets they are being passed and e.g. not try to access unknown value-sets of doing that could
	 *  result in information being decoded incompletely.
	 *  
	 * @return the short description.
	 */
	public String getShortDescription(ValueSetIdentifier identifier);

    /**
     * Get a really short description of this component. May be used by UserInterface elements.
     *
     * @param identifier the identifier of the currently selected value-set. Implementations have to respect
	 *  the value-sets they are being passed and e.g. not try to access unknown value-sets of doing that could
	 *  result in information being decoded incompletely.
     *
     * @return the short description.
     */
    public String getReallyShortDescription(ValueSetIdentifier identifier);

}
