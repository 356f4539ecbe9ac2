package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class will find all properties that are likely to be 'object-identifier' properties, and will then allow them to be chosen.
 * <p>It will then add all fields that should be setable for the object id to be specified
 */
public class ObjectIDDisplayedFieldsToAdd implements CommonDisplayedFieldsToAdd {
	/** get the name of this {@link CommonDisplayedFieldsToAdd}
	 * @see com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd#getName()
	 */
	@Override
	public String getName() {
		// This name is also what toString returns, so it is the text shown wherever these options
		// are listed.
		return "Object ID Information";
	}

	/** See {@link CommonDisplayedFieldsToAdd#getName()} */
	@Override
	public String toString() {
		return getName();
	}

	/** get the description of this {@link CommonDisplayedFieldsToAdd} */
	@Override
	public String getDescription() {
		return "This adds the Object ID radio buttons as well as the 'specific value' field.\n" +
			   "\n" +
			   "This information will be appended to the end of the current tab.\n" +
			   "\n" +
			   "Note: This DOES NOT use the core fields!!! This only uses Object ID fields underneath " +
			   "LogicBuilder's properties." +
			   "If you don't have these yet, add them via the 'Add Common...' button under the property tree. "+
			   "This will find any LogicBuilder properties that contain the text 'object-identifier'.\n" +
			   "\n" +
			   "Note: if you have multiple object ID fields," +
			   "they must contain 'object-identifier' in the reference name.";
	}

	/** add the fields to the panel described by tabOrPanelPiece
	 * @see com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd#add(EditorDefinitionPiece, MicroblockDefinitionEditor, MicroblockDefinitionDisplayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction)
	 */
	@Override
	public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor, MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction) {
		// Make sure we have a property to work off of
		List<Property> properties = new ArrayList<Property>();
		// get the root property (this is the DIR node of the properties that's the parent
		// of <property reference-name="logic-builder" .../>
		Property rootProperty = (Property) editor.getDefaultProperties();
		// Only the "logic-builder" DIR child of the default properties is searched; object ID
		// fields elsewhere in the tree are never offered.
		Property logicBuilderProperty = (Property)rootProperty.getChild("DIR",
				"reference-name", "logic-builder");
		if (logicBuilderProperty != null) {
			// this will only ever find object id fields under this property
			getAllObjectIDProperties(logicBuilderProperty, properties);
		}
		// Reached both when the logic-builder node is absent and when it holds no matching
		// property, and both cases give the same message.
		if (properties.isEmpty()) {
			// no properties were found, so report the error
			commonFieldsInteraction.reportError("No 'object-identifier' element found. Note: if you have multiple " +
					"object ID fields, they must contain 'object-identifier' in the reference name.");
			return false;
		}

		// There's likely only 1 property, however there could be multiple.
		// the user needs to select which one they want
		Property objectID = displayedFieldEditor.getStartingPropertyForCommonFields("Select an " +
					"'object-identifier' object", properties, commonFieldsInteraction);
		// Null means the selection was cancelled, and nothing has been built yet, so false leaves
		// the tab as it was.
		if (objectID == null) {
			return false;
		}
		List<EditorDefinitionPiece>rows = new ArrayList<EditorDefinitionPiece>();

		// first add the static text
		rows.add(new RowPiece(null, new StaticTextEditorPiece("Object_ID", true, false, null)));

		// get the xpath
		Path isAutoAssignedXPath = editor.getXPath(objectID, "is-value-user-preset");

		// the auto assign object ID radio button
		rows.add(new RadioButtonPiece("auto-assign-object-id", isAutoAssignedXPath, "false", new ArrayList<EditorDefinitionPiece>(),
				"object-identifier", false,  true, false, "Auto Assign Object Instance"));

		// the specific object ID radio button
		ArrayList<EditorDefinitionPiece> subComponents = new ArrayList<EditorDefinitionPiece>();
		// Both radio buttons share one xpath: "false" selects auto-assign and "true" selects a
		// user preset, so the two options stay mutually exclusive on is-value-user-preset.
		rows.add(new RadioButtonPiece("use-specific-object-id", isAutoAssignedXPath, "true", subComponents,
				"object-identifier", false,  true, false, "Specify Object Instance"));

		// now add the sub component of the specific radio button object id (the number)
		Path instanceNumberXPath = editor.getXPath(objectID, "object-instance-number");
		// this adds the actual field to the radio button's sub components, not to the rows
		subComponents.add(new PropertyDisplayedFieldPiece(instanceNumberXPath, EditorType.OBJID, null, "object-identifier",
				false,  true,
				false, null, null, null, "Object Instance"));

		// add a blank line for spacing
		subComponents.add(new VerticalSpacerEditorPiece());
		
		// Only the rows are attached; the instance number field travels inside the second radio
		// button's sub components, so it only applies with the specific-value choice.
		displayedFieldEditor.addEditorDisplayedFields(tabOrPanelPiece, rows);

		return true;
	}
	
	/**
	 * This method gets all properties that contain 'object-identifier' in their reference name.
	 * 
	 * @param parent  the parent to start looking for properties
	 * @param properties  the properties to add to
	 */
	private void getAllObjectIDProperties(Property parent, List<Property> properties) {
		// A property without a reference name is not a match, but its children are still searched.
		String attribute = parent.getAttribute("reference-name");
		if (attribute != null) {
			// This is a substring match, so "my-object-identifier-2" also qualifies; the node
			// passed in is tested too, not only its descendants.
			if (attribute.indexOf("object-identifier") != -1) {
				properties.add(parent);
			}
		}

        // Recursion is depth first, so matches are returned in tree order with parents before
        // their children.
        Iterator iterator = parent.getChildren().iterator();
        while (iterator.hasNext()) {
            Property child = (Property) iterator.next();
            getAllObjectIDProperties(child, properties);
        }
	}
}
