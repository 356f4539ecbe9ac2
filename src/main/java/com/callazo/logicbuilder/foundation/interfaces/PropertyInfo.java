package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * Various microblocks and links have properties that programmers will want to
 * get and set. Give the microblock path (see microblockdefinition) to a
 * microblockeditor and it will come back with a propertyinfo. Program to this
 * interface.
 */
public interface PropertyInfo
{
	/**
	 * Whether changing this property needs a refresh of the item that owns it.
	 */
	public boolean requiresUpdateUponChange();

	/**
	 * Whether the value must be validated again after it is changed.
	 */
	public boolean requiresValidationAfterChange();

	public EditorType getEditorType();

	public String getReferenceName();

	public Choices getChoices();

	public DisplayedFieldRule getDisplayedFieldRule();
}
