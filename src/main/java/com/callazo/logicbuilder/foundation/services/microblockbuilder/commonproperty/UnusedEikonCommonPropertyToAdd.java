/*
 * Places four CHRSTR placeholder properties, SHOWPROP_S, SHOWPROP_M, CVDNAME and REFNAME, inside a
 * DIR group with reference name unused-properties below the logic builder properties root. The
 * group is looked up first and created only when missing, so several additions share one group.
 * The helper addProperty builds each child from the given element name, reference name and value.
 * No prompt or well-known property is involved, and add always returns true.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public class UnusedEikonCommonPropertyToAdd implements CommonPropertyToAdd
{
	@Override
	public String getName()
	{
		return "Unused Eikon Properties";
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public String getDescription()
	{
		return "This adds several unused properties to the definition. " +
			"These are properties that Eikon uses but LogicBuilder does not. They carried over for 2 reasons:\n\n" +
			"1. Our conversion mechanism is mostly blind. It doesn't know these aren't used. We could fix it, but see the next reason.\n" +
			"2. We'd rather carry everything over so that if we ever find out we were wrong about it being not used, we can easily correct it.\n\n" +
			"If you're making a microblock that has an Eikon equivalent you probably need these. " +
			"If not, you do not need these.";
	}

	@Override
	public String getPreview()
	{
		return "<DIR reference-name=\"unused-properties\">\n" +
			"   <CHRSTR value=\"true\" reference-name=\"SHOWPROP_S\" />\n" +
			"   <CHRSTR value=\"true\" reference-name=\"SHOWPROP_M\" />\n" +
			"   <CHRSTR value=\"\" reference-name=\"CVDNAME\" />\n" +
			"   <CHRSTR value=\"\" reference-name=\"REFNAME\" />\n" +
			"   <CHRSTR value=\"true\" reference-name=\"SHOWPROP_S\" />\n" +
			"   <CHRSTR value=\"true\" reference-name=\"SHOWPROP_M\" />";
	}

	@Override
	public boolean add(Property logicBuilderPropertiesRoot, MicroblockDefinitionEditor.AddCommonPropertyInteraction interaction,
					final MicroblockDefinitionEditor editor)
	{
		// we need to put those in the unused group. See if it exists

		Property unusedPropertiesGroup = (Property) logicBuilderPropertiesRoot.getChild("DIR", "reference-name", "unused-properties");

		// A null lookup means no matching DIR exists yet. The new group is appended to the root
		// before children are added to it, so it is reachable from the tree.
		if (unusedPropertiesGroup == null)
		{
			unusedPropertiesGroup = new Property();
			unusedPropertiesGroup.setName("DIR");
			unusedPropertiesGroup.setAttribute("reference-name", "unused-properties");
			// The group itself carries value false; its children keep their own values.
			unusedPropertiesGroup.setAttribute("value", "false");

			logicBuilderPropertiesRoot.addChild(unusedPropertiesGroup);
		}

		// Each call appends a fresh child without checking the group for an existing entry, so
		// running add twice leaves two copies of each of the four properties.
		addProperty(unusedPropertiesGroup, EditorType.CHRSTR.toString().toUpperCase(), "SHOWPROP_S", "true");
		addProperty(unusedPropertiesGroup, EditorType.CHRSTR.toString().toUpperCase(), "SHOWPROP_M", "true");
		addProperty(unusedPropertiesGroup, EditorType.CHRSTR.toString().toUpperCase(), "CVDNAME", "");
		addProperty(unusedPropertiesGroup, EditorType.CHRSTR.toString().toUpperCase(), "REFNAME", "");

		return true;
	}

	private void addProperty(Property parent, String name, String referenceName, String value)
	{
		Property newProperty = new Property();
		newProperty.setName(name);
		newProperty.setAttribute("reference-name", referenceName);
		newProperty.setAttribute("value", value);

		parent.addChild(newProperty);
	}
}
