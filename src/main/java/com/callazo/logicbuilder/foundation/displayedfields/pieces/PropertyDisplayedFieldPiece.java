/*
 * Describes one property field of an editor definition and turns it into a live DisplayedField
 * when an editor asks for one. getDisplayedField looks the path up through the editor. An
 * unresolved property gives an UnknownPropertyDisplayedField; otherwise createKnownDisplayedField
 * builds either the standard PropertyDisplayedField or an instance of a configured custom class.
 * Both routes take their validation rule from determineRule, and subclasses can reuse both
 * protected hooks. isEquivalent and copy compare and duplicate pieces, while correctPropertyPath
 * and the setters change the piece in place.
 */
package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.hardcoded.HardCodedPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.NoRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ObjectIDRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Represents a primitive property of the specified path.
 */
public class PropertyDisplayedFieldPiece extends AbstractDisplayedFieldPiece implements PathableDisplayedFieldPiece, PropertyDisplayedFieldPieceInterface
{
	/**
	 * Create a new field to display the given property.
	 *
	 * @param propertyPath the path to the property
	 * @param editorType   the kind of editor to use to expose the property to the user
	 * @param editorHint   the thing that customizes the editor. For numbers, this is
	 *                     typically a NumericDataRange.  Can be null.
	 */
	public PropertyDisplayedFieldPiece(Path propertyPath, EditorType editorType, Object editorHint, String helpID, boolean isDesignTimeEditableOnly, boolean isValueSetOverridable, boolean isReadOnlyMarkable, DisplayedFieldRule overriddenRule, EditorType overrideRuleEditorType, String customDisplayedFieldClass, String externalName)
	{
		// Only assignment happens here and nothing is checked, so a null path or editor type is
		// stored as given and fails later where it is dereferenced, for example in isSearchable or
		// isEquivalent.
		this.helpID = helpID;
		this.propertyPath = propertyPath;
		this.editorType = editorType;
		this.editorHint = editorHint;
		this.isDesignTimeEditableOnly = isDesignTimeEditableOnly;
		this.isValueSetOverridable = isValueSetOverridable;
		this.isReadOnlyMarkable = isReadOnlyMarkable;
		this.overriddenRule = overriddenRule;
		this.overrideRuleEditorType = overrideRuleEditorType;
		this.customDisplayedFieldClass = customDisplayedFieldClass;
		this.externalName = externalName;
	}

	/**
	 * The path's attribute selects the rule in determineRule, and correctPropertyPath can replace
	 * the path after construction.
	 */
	protected Path propertyPath;
	protected EditorType editorType;
	protected Object editorHint;
	protected boolean isDesignTimeEditableOnly;
	protected String helpID;
	protected boolean isValueSetOverridable;
	protected boolean isReadOnlyMarkable;
	/**
	 * When non-null, determineRule returns this rule in place of any rule derived from the
	 * property or path.
	 */
	protected DisplayedFieldRule overriddenRule;
	protected EditorType overrideRuleEditorType;
	/**
	 * Fully qualified name of a HardCodedPropertyDisplayedField subclass to instantiate instead of
	 * PropertyDisplayedField; null selects the standard field.
	 */
	private String customDisplayedFieldClass;
	protected String externalName;

	public List<EditorDefinitionPiece> getChildPieces()
	{
		return Collections.emptyList();
	}

	public void setEditorType(EditorType editorType)
	{
		this.editorType = editorType;
	}

	public EditorType getEditorType()
	{
		return editorType;
	}

	public Object getEditorHint()
	{
		return editorHint;
	}

	public void setEditorHint(Object editorHint)
	{
		this.editorHint = editorHint;
	}

	public boolean isDesignTimeEditableOnly()
	{
		return isDesignTimeEditableOnly;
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
	 * Searchability is decided by the editor type alone, so editorType must be non-null here.
	 */
	public boolean isSearchable()
	{
		return editorType.isSearchable();
	}

	public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier)
	{
		// The cast assumes a PropertyDisplayedFieldEditor; any other editor raises
		// ClassCastException here.
		PropertyDisplayedFieldEditor propertyDisplayedFieldEditor = (PropertyDisplayedFieldEditor) displayedFieldEditor;

		PropertyInfo propertyInfo = propertyDisplayedFieldEditor.getPropertyInfo(propertyPath);
		// A path the editor cannot resolve still gets a field, an UnknownPropertyDisplayedField
		// placeholder carrying this piece, so this branch never yields null.
		if (propertyInfo == null)
			return new UnknownPropertyDisplayedField(propertyDisplayedFieldEditor, propertyPath, editorType, editorHint, this);

        return createKnownDisplayedField(propertyDisplayedFieldEditor, propertyInfo);
	}

	protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo)
	{
		if (customDisplayedFieldClass == null)
			return new PropertyDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, this, determineRule(propertyInfo));

        try
        {
	        // Loads through this object's class loader, so the named class must be visible to it.
	        // newInstance needs an accessible no-argument constructor, and the cast needs a
	        // HardCodedPropertyDisplayedField.
	        Class loadedClass = getClass().getClassLoader().loadClass(customDisplayedFieldClass);
	        Object o = loadedClass.newInstance();
	        HardCodedPropertyDisplayedField displayedField = (HardCodedPropertyDisplayedField) o;
	        displayedField.initialize(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, this, determineRule(propertyInfo));

	        return displayedField;
        } catch (Throwable e)
        {
	        //noinspection CallToPrintStackTrace
	        e.printStackTrace();
        }

        // Reached after any Throwable in the block above, such as a missing class, failed
        // construction, wrong type or failing initialize, so callers get null only when a custom
        // class is configured.
        return null;
	}

	protected DisplayedFieldRule determineRule(PropertyInfo propertyInfo)
	{
		return determineRule(propertyInfo, propertyPath, overriddenRule);
	}

    /**
     * @param propertyInfo the property description
     * @param propertyPath the path to the property that defines this piece
     * @return the rule to use for the given property if overriddenRule is not null, return overriddenRule, otherwise
     * if path is to the value, use the one in propertyInfo, if the path is to the object instance number,
     * return an ObjectIDRule, otherwise return NoRule.SINGLETON
     */
	public static DisplayedFieldRule determineRule(PropertyInfo propertyInfo, Path propertyPath, DisplayedFieldRule overriddenRule)
	{
		// An explicit override wins first; then the path attribute decides. Attribute "value"
		// takes the PropertyInfo rule, and if that is null the method returns NoRule.SINGLETON.
		// Attribute "object-instance-number" gives a new ObjectIDRule. Any other attribute ends at
		// NoRule.SINGLETON.
		if (overriddenRule != null)
			return overriddenRule;

		DisplayedFieldRule rule = null;

		if ("value".equals(propertyPath.getAttribute()))
			rule = propertyInfo.getDisplayedFieldRule();

		else if ("object-instance-number".equals(propertyPath.getAttribute()))
			rule = new ObjectIDRule();

		if (rule == null)
			return NoRule.SINGLETON;

        return rule;
    }

	public Path getPropertyPath()
	{
		return propertyPath;
	}

	/**
	 * Replaces the reference in place, so displayed fields already built keep the Path object they
	 * were given.
	 */
	public void correctPropertyPath(Path path)
	{
		propertyPath = path;
	}

	public EditorDefinitionPiece copy(boolean deepCopy)
	{
		// deepCopy has no effect because the piece has no children, and the path, hint and rule
		// objects are shared with the copy rather than duplicated.
		return new PropertyDisplayedFieldPiece(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType, customDisplayedFieldClass, externalName);
	}

	public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp)
	{
		if (!(obj instanceof PropertyDisplayedFieldPiece))
			return false;

		PropertyDisplayedFieldPiece otherPiece = (PropertyDisplayedFieldPiece) obj;

		// Editor types are compared by reference identity.
		if (editorType != otherPiece.editorType)
			return false;

		if (forHelp)
		{
			// For help, the whole path must be equal and the hint is ignored. Otherwise only the
			// last node's reference name and the attribute must match, so one property reached by
			// different paths counts as equivalent, and the hints must be equal or both null.
			if (!propertyPath.equals(otherPiece.propertyPath))
				return false;
		}
		else
		{
			String ourProperty = PathInstance.getLastNodeReferenceName(propertyPath);
			String otherProperty = PathInstance.getLastNodeReferenceName(otherPiece.propertyPath);
			// if the property name does not match it's clearly not OK
			if(!ourProperty.equals(otherProperty))
				return false;
			
			if(!propertyPath.getAttribute().equals(otherPiece.propertyPath.getAttribute()))
				return false;
			
			if (editorHint == null)
				return otherPiece.editorHint == null;

			return editorHint.equals(otherPiece.editorHint);
		}

		return true;
	}

	public String getHelpID()
	{
		return helpID;
	}

	public void setHelpID(String helpID)
	{
		this.helpID = helpID;
	}

	public boolean isValueSetOverridable()
	{
		return isValueSetOverridable;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		String referenceName = PathInstance.getLastNodeReferenceName(propertyPath);
		// Output has the form PropertyDisplayedFieldPiece: 'name.attribute' followed by the help
		// ID, with the hint shown only when it is non-null.
		buffer.append("PropertyDisplayedFieldPiece: '").append(referenceName).append('.').append(propertyPath.getAttribute()).append('\'');
		if (editorHint != null)
			buffer.append("  Editor Hint: '").append(editorHint).append('\'');
		buffer.append("  Help ID: '").append(helpID).append("' ");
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

	public EditorType getOverrideRuleEditorType()
	{
		return overrideRuleEditorType;
	}

	public String getCustomDisplayedFieldClass()
	{
		return customDisplayedFieldClass;
	}
}
