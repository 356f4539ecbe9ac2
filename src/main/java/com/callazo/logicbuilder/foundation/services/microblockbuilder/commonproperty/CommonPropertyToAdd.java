package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

/**
 * Common microblock properties that can be added to a microblock
 */
public interface CommonPropertyToAdd
{
	/**
	 * @return Name used to display this an option
	 */
	String getName();

	/**
	 * @return A text description of the field being added
	 */
	String getDescription();

	/**
	 * @return Text that represents the XML that will be added
	 */
	String getPreview();

	/**
	 * Adds the field to the logic builder properties section
	 * @param logicBuilderPropertiesRoot Root property item for the logic builder properties directory
	 * @param interaction Interaction that allows this to interact with the user when adding
	 * @param editor Current microblock definition editor
	 * @return true if the properties were added successfully
	 */
	boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction, final MicroblockDefinitionEditor editor);
}
