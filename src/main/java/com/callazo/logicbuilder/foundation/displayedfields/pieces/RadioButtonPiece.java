/*
 * Describes a radio button bound to a property path and carrying a trigger value, with optional
 * child pieces, and builds its displayed field and UI object for an editor.
 * getGroupedDisplayedField resolves the property through the editor. It yields a
 * RadioButtonDisplayedField fixed to the INT editor type, or an UnknownPropertyDisplayedField
 * placeholder, with the rule from PropertyDisplayedFieldPiece.determineRule and no override.
 * buildUIObject builds the children and registers the field in the caller's list and the editor's
 * button group. It then asks the interaction for the button and applies lock and design-time
 * editability. isEquivalent and copy also cover the trigger value and the children.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.GroupedDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.RadioButtonDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * A radio button bound to a property path, identified by its trigger value.
 */
public class RadioButtonPiece extends AbstractDisplayedFieldPiece implements NamedPiece, Helpable, PathableDisplayedFieldPiece, PropertyDisplayedFieldPieceInterface
{
	/**
	 * The children list is stored by reference, and getChildPieces returns that same list.
	 */
	public RadioButtonPiece(String displayNameKey, Path propertyPath, String triggerValue, List<EditorDefinitionPiece> subComponents, String helpID, boolean isDesignTimeEditableOnly, boolean isValueSetOverridable, boolean isReadOnlyMarkable, String externalName)
	{
		this.helpID = helpID;
		this.displayNameKey = displayNameKey;
		this.propertyPath = propertyPath;
		this.triggerValue = triggerValue;
		this.subComponents = subComponents;
		this.isDesignTimeEditableOnly = isDesignTimeEditableOnly;
		this.isValueSetOverridable = isValueSetOverridable;
		this.isReadOnlyMarkable = isReadOnlyMarkable;
		this.externalName = externalName;
	}

	private String displayNameKey;
	private Path propertyPath;
	private String triggerValue;
	/**
	 * Pieces nested under the button; buildUIObject builds them through createChildUIObjects, and
	 * isEquivalent compares them.
	 */
	private List<EditorDefinitionPiece> subComponents;
	private String helpID;
	private boolean isDesignTimeEditableOnly;
	private boolean isValueSetOverridable;
	private boolean isReadOnlyMarkable;
	private String externalName;

	public Path getPropertyPath()
	{
		return propertyPath;
	}

	public String getTriggerValue()
	{
		return triggerValue;
	}

	public String getExternalName()
	{
		return externalName;
	}

	public void setExternalName(String externalName)
	{
		this.externalName = externalName;
	}

	/**
	 * Radio buttons are never offered for search, whatever their property or trigger value.
	 */
	public boolean isSearchable()
	{
		return false;
	}

	public void correctPropertyPath(Path path)
	{
		propertyPath = path;
	}

	public EditorDefinitionPiece copy(boolean deepCopy)
	{
		// Unlike PropertyDisplayedFieldPiece, the children go through EditorDefinitionPieceUtility
		// with the deepCopy flag, while the path object is shared.
		return new RadioButtonPiece(displayNameKey, propertyPath, triggerValue, EditorDefinitionPieceUtility.copyEditorDefinitionPiece(getChildPieces(), deepCopy), helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, externalName);
	}

	public List<EditorDefinitionPiece> getChildPieces()
	{
		return subComponents;
	}

	public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp)
	{
		if (!(obj instanceof RadioButtonPiece))
			return false;

		RadioButtonPiece otherRadioButton = (RadioButtonPiece) obj;

		// Display name keys are compared null-safely, so two null keys count as equal.
		// triggerValue below has no such check, so it must be non-null on this piece.
		if (displayNameKey == null)
		{
			if (otherRadioButton.displayNameKey != null)
				return false;
		}
		else if (!displayNameKey.equals(otherRadioButton.displayNameKey))
			return false;

		// For help, the full path must be equal; otherwise only the last node's reference name and
		// the attribute must match.
		if (forHelp)
		{
			if (!propertyPath.equals(otherRadioButton.propertyPath))
				return false;
		}
		else
		{
			String ourProperty = PathInstance.getLastNodeReferenceName(propertyPath);
			String otherProperty = PathInstance.getLastNodeReferenceName(otherRadioButton.propertyPath);
			// if the property name does not match it's clearly not OK
			if(!ourProperty.equals(otherProperty))
				return false;
			
			if(!propertyPath.getAttribute().equals(otherRadioButton.propertyPath.getAttribute()))
				return false;
		}

		if (!triggerValue.equals(otherRadioButton.triggerValue))
			return false;

		// Child pieces must also have equivalents, checked in the same forHelp mode.
		return EditorDefinitionPieceUtility.areEquivalentChildrenPresent(this, otherRadioButton, forHelp);
	}

	public String getDisplayNameKey()
	{
		return displayNameKey;
	}

	public DisplayedField getDisplayedField(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier)
	{
		return getGroupedDisplayedField(editor, valueSetIdentifier);
	}

	public GroupedDisplayedField getGroupedDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier)
	{
		// Both results use EditorType.INT and a null hint whatever the property. Passing null as
		// the override makes the rule depend only on the path attribute and the property info.
		PropertyDisplayedFieldEditor propertyDisplayedFieldEditor = (PropertyDisplayedFieldEditor) displayedFieldEditor;
		PropertyInfo propertyInfo = propertyDisplayedFieldEditor.getPropertyInfo(propertyPath);
		if (propertyInfo == null)
			return new UnknownPropertyDisplayedField(propertyDisplayedFieldEditor, propertyPath, EditorType.INT, null, this);

		return new RadioButtonDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, EditorType.INT, null, this, PropertyDisplayedFieldPiece.determineRule(propertyInfo, propertyPath, null));
	}

	public String getHelpID()
	{
		return helpID;
	}

	public void setHelpID(String helpID)
	{
		this.helpID = helpID;
	}

	public boolean isDesignTimeEditableOnly()
	{
		return isDesignTimeEditableOnly;
	}

	public Object buildUIObject(DisplayedFieldEditor editor, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled, EquipmentClassification equipmentClassification)
	{
		// Fields are built against the true editor for this piece, while the child UI objects
		// below are built with the editor that was passed in.
		DisplayedFieldEditor trueEditor = editor.getTrueEditor(this);
		GroupedDisplayedField displayedField = getGroupedDisplayedField(trueEditor, valueSetIdentifier);
		if (displayedField == null)
		{
			System.out.println("Failed to create radio button displayed field.");
			return null;
		}

		List childUIObjects = DisplayedFieldFactory.createChildUIObjects(editor, this, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, equipmentClassification);
		// An exact class comparison, so it is false for the unknown-property placeholder and for
		// any subclass. It tells createRadioButton whether a real RadioButtonDisplayedField was
		// built.
		boolean isValidDisplayedField = (displayedField.getClass() == RadioButtonDisplayedField.class);
		// Registration in the caller's list and the true editor's button group happens before the
		// UI interaction exists, so it stays in place even when createRadioButton returns null
		// below.
		allDisplayedFields.add(displayedField);
		trueEditor.getDisplayedFieldLinker().addToButtonGroup(displayedField);
		DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction = interaction.createRadioButton(this, displayedField, childUIObjects, isValidDisplayedField);

		if (displayedFieldUIInteraction == null)
			return null;

		// Either a user lock, or a design-time-only piece outside design time, makes the button
		// read-only; neither check makes it editable again.
		if (lockedFromUser.isLockedFromUser())
			displayedFieldUIInteraction.setEditable(false);

		if (isDesignTimeEditableOnly() && !designTimeEnabled.isDesignTime())
			displayedFieldUIInteraction.setEditable(false);

		// The interaction is attached only after editability is settled, and the method returns
		// the interaction's underlying UI object rather than the interaction itself.
		displayedField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
		return displayedFieldUIInteraction.getActualUIObject();
	}

	public boolean isValueSetOverridable()
	{
		return isValueSetOverridable;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("PropertyDisplayedFieldPiece: '").append(propertyPath).append("'");
		buffer.append("Trigger Value: '").append(triggerValue).append("' ");
		buffer.append("  Help ID: ").append(helpID).append(" ");
		return buffer.toString();
	}

	public boolean isReadOnlyMarkable()
	{
		return isReadOnlyMarkable;
	}

	public void TOOLS_ONLY_setReadOnlyMarkable(boolean isReadOnlyMarkable)
	{
		this.isReadOnlyMarkable = isReadOnlyMarkable;
	}
}
