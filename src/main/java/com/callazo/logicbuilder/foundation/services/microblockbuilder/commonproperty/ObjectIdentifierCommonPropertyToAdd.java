/*
 * Asks the user for an object type number and checks that it parses as an int. Only then does it
 * build an OBJID property whose object-type attribute holds that text and whose instance number
 * starts at 0. The property goes under the logic builder properties root. Its
 * object-instance-number attribute, not a value attribute, is registered as the object identifier
 * well-known property. A cancel or a non-number returns false before anything is added, so the
 * tree is left untouched.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public class ObjectIdentifierCommonPropertyToAdd implements CommonPropertyToAdd
{

	@Override
	public String getName()
	{
		return "Object ID";
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public String getDescription()
	{
		return "This adds an object identifier field. Due to how this is edited, you cannot use the field in Core (where it is ultimately stored). " +
			"You have to add this field which is completely under LogicBuilder's control (Core considers this a single field, but for LogicBuilder, it" +
			"s" +
			"actually 2 fields and only one is editable. It easier to edit this as two separate pieces).\n\nYou will need to know the object type number " +
			"when you add this. You will be prompted for it. \nThe object type is the first number in an object id (it is the X in X:Y).\n\n" +
			"This will also set the Object Identifier Well Known Property.";
	}

	@Override
	public String getPreview()
	{
		return "<OBJID value=\"\" reference-name=\"object-identifier\" control-program-validation-required-if-modified=\"true\" " +
			"object-type=\"5\" is-value-user-preset=\"false\" object-instance-number=\"0\" />";
	}

	@Override
	public boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction, final MicroblockDefinitionEditor editor)
	{
		// for LB, it is this
		// <OBJID value="" reference-name="object-identifier" control-program-validation-required-if-modified="true" object-type="5" is-value-user-preset="false" object-instance-number="0" />
		// Notice that it is actually 2 different fields in LB (the object type and the object instance number).

		String objectTypeAsString = interaction.promptUserForInput("Enter the Object Type value. This is the first number in the object ID. " +
			"Example: its the '1' in '1:45'. This is required.");

		// Null or an empty answer counts as a cancel: false is returned with no error shown,
		// unlike the non-number case below.
		if ((objectTypeAsString == null) || (objectTypeAsString.equals("")))
		{
			// user canceled
			return false;
		}

		try
		{
			// validate that we have a number
			Integer.parseInt(objectTypeAsString);
		}
		catch (NumberFormatException e)
		{
			interaction.reportError("The Object Type must be a number. '" + objectTypeAsString + "' is not valid.");
			return false;
		}

		Property objectIdentifierProperty = new Property();
		objectIdentifierProperty.setName(EditorType.OBJID.toString().toUpperCase());
		objectIdentifierProperty.setAttribute("reference-name", "object-identifier");
		objectIdentifierProperty.setAttribute("control-program-validation-required-if-modified", "true");
		// The string is stored exactly as typed, so an answer of 7 becomes object-type="7" in
		// place of the 5 shown in the preview.
		objectIdentifierProperty.setAttribute("object-type", objectTypeAsString);
		objectIdentifierProperty.setAttribute("is-value-user-preset", "false");
		objectIdentifierProperty.setAttribute("object-instance-number", "0");

		logicBuilderPropertiesRoot.addChild(objectIdentifierProperty);

		editor.addWellKnownProperty(objectIdentifierProperty, "object-instance-number", WellKnownPropertyConstants.OBJECT_ID);

		return true;
	}
}
