/*
 * Appends an empty CHRSTR property with reference name property-page-text under the logic builder
 * properties root. It then registers the property's value attribute with the editor as the
 * property page text well-known property. The user is never prompted, and add always returns true.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public class PropertyPageTextCommonPropertyToAdd implements CommonPropertyToAdd
{
	@Override
	public String getName()
	{
		return "Property Page Text";
	}

	@Override
	public String toString()
	{
		// Returns the display name so list controls that call toString show it.
		return getName();
	}

	@Override
	public String getDescription()
	{
		return "This adds a property that stores the property page text. This will also set the Property Page Text Well Known Property.";
	}

	@Override
	public String getPreview()
	{
		return "<CHRSTR value=\"\" reference-name=\"property-page-text\" />";
	}

	@Override
	public boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction, final MicroblockDefinitionEditor editor)
	{
		Property propertyPageTextProperty = new Property();
		propertyPageTextProperty.setName(EditorType.CHRSTR.toString().toUpperCase());
		propertyPageTextProperty.setAttribute("reference-name", "property-page-text");
		// The value starts empty; the well-known property registered below reads from this
		// attribute.
		propertyPageTextProperty.setAttribute("value", "");

		logicBuilderPropertiesRoot.addChild(propertyPageTextProperty);

		editor.addWellKnownProperty(propertyPageTextProperty, "value", WellKnownPropertyConstants.PROPERTY_PAGE_TEXT);

		return true;
	}
}
