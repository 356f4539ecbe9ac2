package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * A property editor for a microblock that also deals with reference names and serialization.
 */
public interface MicroblockDisplayedFieldEditor extends PropertyDisplayedFieldEditor
{
	/**
	 * Returns the Reference Name associated with this microblock if this logic block has a Reference Name. If this logic block doesn't support Reference Names, null is returned. Trying to set the Reference Name when there's supposed to be no such property will cause a class cast exception.
	 */
	public String getReferenceName();

	/**
	 * Sets the Reference Name associated with this microblock if this logic block has a Reference Name. If this logic block doesn't support Reference Names, null is returned. Trying to set the Reference Name when there's supposed to be no such property will cause a class cast exception.
	 */
	public DisplayedFieldError setReferenceName( String referenceName );

	/** This method is used for saving the reference name. */
	public DisplayedFieldError validateGlobalReferenceName();

	/**
	 * During load, it is actually not appropriate to warn if certain values are incorrect. For this reason, we have to turn off warnings during load. Please note there are other validations turned off during the load, title and global reference name being the biggest two of them.
	 */
	public void setSerializing( boolean isSerializing );
}
