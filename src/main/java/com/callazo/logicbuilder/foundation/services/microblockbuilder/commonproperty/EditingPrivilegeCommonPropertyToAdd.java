/*
 * Builds one ENUM property for the edit privilege choice and appends it under the logic builder
 * properties root. It then registers the property's value attribute with the editor as the edit
 * privilege well-known property. add never prompts the user and always returns true.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public class EditingPrivilegeCommonPropertyToAdd implements CommonPropertyToAdd
{

	@Override
	public String getName()
	{
		return "Editing Privilege";
	}

	@Override
	public String toString()
	{
		// Delegates to getName so any list that renders this object through toString shows the
		// same label.
		return getName();
	}

	@Override
	public String getDescription()
	{
		return "Adds the editing privilege field. This will also set the Editing Privilege Well Known Property.";
	}

	@Override
	public String getPreview()
	{
		return "<ENUM value=\"\" reference-name=\"editpriv\" definition=\"edit-privileges\" />";
	}

	@Override
	public boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction, final MicroblockDefinitionEditor editor)
	{
		Property privilegeProperty = new Property();
		// The element name is the ENUM editor type upper-cased, which matches the tag shown in
		// getPreview.
		privilegeProperty.setName(EditorType.ENUM.toString().toUpperCase());
		privilegeProperty.setAttribute("reference-name", "editpriv");
		privilegeProperty.setAttribute("value", "");
		privilegeProperty.setAttribute("definition", "edit-privileges");

		logicBuilderPropertiesRoot.addChild(privilegeProperty);

		editor.addWellKnownProperty(privilegeProperty, "value", WellKnownPropertyConstants.EDIT_PRIVILEGE);

		return true;
	}
}
