/*
 * Appends one CHRSTR property, reference name SHOWPROP_L, under the logic builder properties root;
 * its value is the text true rather than a boolean type. Unlike the sibling additions it makes no
 * call on the editor, so no well-known property is set. add always returns true.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public class ShowOnPropertyPageCommonPropertyToAdd implements CommonPropertyToAdd
{
	@Override
	public String getName()
	{
		return "Show On Property Page Text";
	}

	@Override
	public String toString()
	{
		// Delegates to getName so lists that render through toString show the same label.
		return getName();
	}

	@Override
	public String getDescription()
	{
		return "This adds a boolean field for whether or not the user wants this microblock to show up on the property page. This also adds 2 unused but " +
			"required properties (for backward compatibility) for medium and small screens.";
	}

	@Override
	public String getPreview()
	{
		return "<CHRSTR value=\"true\" reference-name=\"SHOWPROP_L\" />";
	}

	@Override
	public boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction,
					final MicroblockDefinitionEditor editor)
	{
		Property showOnPropertyPageProperty = new Property();
		showOnPropertyPageProperty.setName(EditorType.CHRSTR.toString().toUpperCase());
		showOnPropertyPageProperty.setAttribute("reference-name", "SHOWPROP_L");
		// The flag defaults to the text true, matching the preview string.
		showOnPropertyPageProperty.setAttribute("value", "true");

		logicBuilderPropertiesRoot.addChild(showOnPropertyPageProperty);

		return true;
	}
}
