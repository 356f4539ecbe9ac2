/*
 * Adds a CHRSTR property with reference name name and default text point name under the logic
 * builder properties root. It then binds the property's value attribute to the display name
 * well-known property through the editor. No input is asked for, and add always reports success.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public class NameCommonPropertyToAdd implements CommonPropertyToAdd
{
	@Override
	public String getName()
	{
		return "Name";
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public String getDescription()
	{
		return "This adds the name field. This field is intended to show up on the microblock face. This will also set the Display Name Well Known Property.";
	}

	@Override
	public String getPreview()
	{
		return "<CHRSTR value=\"point name\" reference-name=\"name\" />";
	}

	@Override
	public boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction, final MicroblockDefinitionEditor editor)
	{
		Property nameProperty = new Property();
		nameProperty.setName(EditorType.CHRSTR.toString().toUpperCase());
		nameProperty.setAttribute("reference-name", "name");
		// The value starts as the placeholder point name rather than empty, as the preview shows.
		nameProperty.setAttribute("value", "point name");

		logicBuilderPropertiesRoot.addChild(nameProperty);

		// Registration names the value attribute, so the display name well-known property follows
		// this property's value.
		editor.addWellKnownProperty(nameProperty, "value", WellKnownPropertyConstants.DISPLAY_NAME);

		return true;
	}
}
