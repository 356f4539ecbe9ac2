/*
 * Displayed field for a property path that could not be resolved, so the path can still be shown,
 * keyed and grouped. It reports EditorType.MISSING_PROPERTY, has no choices and is never
 * read-only. Every attempt to set or validate a value returns a new
 * UnknownPropertyCannotBeSetDisplayedFieldError instead of changing anything. Its displayed value
 * and its key are both the property path text, and correctPropertyPath replaces that path in both
 * this field and its piece.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PathableDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * A DisplayedField to represent a Unknown property.  A property may be unknown if the Property was not able to be found in the ControlProgram.
 */
public class UnknownPropertyDisplayedField implements DisplayedField, GroupedDisplayedField, PathableDisplayedFieldPiece
{
	private PropertyDisplayedFieldEditor displayedFieldEditor;
	private Path propertyPath;
	private EditorType editorType;
	private Object editorHint;
	private DisplayedFieldPiece displayedFieldPiece;
	/**
	 * Null until setDisplayedFieldUIInteraction is called; notificationOfDisplayedFieldChange and
	 * groupChangeOccurred dereference it without a check, so it must be set before either is
	 * called.
	 */
	private DisplayedFieldUIInteraction displayedFieldUIInteraction;
    private DisplayedFieldGroup displayedFieldGroup;	//may be null

	public UnknownPropertyDisplayedField(PropertyDisplayedFieldEditor displayedFieldEditor, Path propertyPath, EditorType editorType, Object editorHint, DisplayedFieldPiece displayedFieldPiece)
	{
		this.displayedFieldEditor = displayedFieldEditor;
		this.propertyPath = propertyPath;
		this.editorType = editorType;
		this.editorHint = editorHint;
		this.displayedFieldPiece = displayedFieldPiece;
	}

	@Override
	public Object getEditorHint()
	{
		return null;
	}

	@Override
	public DisplayedFieldEditor getDisplayedFieldEditor()
	{
		return displayedFieldEditor;
	}

	@Override
	public EditorType getEditorType()
	{
		return EditorType.MISSING_PROPERTY;
	}

	@Override
	public LanguageInfo getControlProgramLanguageInfo()
	{
		// The language is taken from the value set the editor works on, not from anything stored
		// in this field.
		return displayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
	}

	@Override
	public String getValue()
	{
		return propertyPath.toString();  //return something Human readable, a string representation of the property path
	}

	@Override
	public Choices getChoices()
	{
		return null;
	}

	@Override
	public boolean hasChoices()
	{
		return false;
	}

	@Override
	public boolean isDefaultValueSetOverridden()
	{
		return false;
	}

	@Override
	public boolean isDefaultValueSetValue()
	{
		return false;
	}

	@Override
	public void notificationOfDisplayedFieldChange()
	{
        displayedFieldUIInteraction.update();
	}

	@Override
	public DisplayedFieldPiece getDisplayedFieldPiece()
	{
		return displayedFieldPiece;
	}

	@Override
	public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction)
	{
		this.displayedFieldUIInteraction = displayedFieldUIInteraction;
	}

	@Override
	public DisplayedFieldError setValue(String value)
	{
		// The value argument is ignored and the path stays as it was; callers see the failure only
		// through the returned error.
		return new UnknownPropertyCannotBeSetDisplayedFieldError();
	}

    /**
     * The message is fixed English text; the LanguageInfo argument is not consulted.
     */
    private class UnknownPropertyCannotBeSetDisplayedFieldError implements DisplayedFieldError
    {
        @Override
        public String getMessage(LanguageInfo languageInfo)
        {
            return "This field cannot be set. Its unknown.";   //I18N
        }
    }

    @Override
    public DisplayedFieldError validate()
    {
        // Validation fails unconditionally, so an unknown field never passes validate,
        // validateFieldStandAlone or validate(String, EditorType).
        return new UnknownPropertyCannotBeSetDisplayedFieldError();
    }

    @Override
    public DisplayedFieldError validateFieldStandAlone()
    {
        return validate();
    }

    @Override
    public char validate(char ch)
    {
        return 0;
    }

    @Override
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType)
    {
        return new UnknownPropertyCannotBeSetDisplayedFieldError();
    }

    @Override
    public Path getPropertyPath()
    {
        return propertyPath;
    }

    /**
     * The piece must be a PathableDisplayedFieldPiece or the cast throws ClassCastException; the
     * piece is updated before this field, so if that call throws, the field keeps its old path.
     */
    @Override
    public void correctPropertyPath(Path properlyFormedPath)
	{
		((PathableDisplayedFieldPiece)displayedFieldPiece).correctPropertyPath(properlyFormedPath);
		// From here on getValue and getKey both return the corrected path text.
		this.propertyPath = properlyFormedPath;
	}

    @Override
    public String getKey()
    {
        return propertyPath.toString();
    }

    @Override
    public void setDisplayedFieldGroup(DisplayedFieldGroup displayedFieldGroup)
    {
        this.displayedFieldGroup = displayedFieldGroup;
    }

    /**
     * this is called when one of the displayed fields values in the group changes.
     * View Model displayed fields need to update available choices here.
     */
    @Override
    public void groupChangeOccurred()
    {
        displayedFieldUIInteraction.update();
    }

    /**
     * The value set of an unknown property can't be overridden.
     */
    @Override
    public boolean isValueSetOverridable()
    {
        return false;
    }
    
    /**
     * Always false, matching setReadOnly, which ignores its argument and leaves isReadOnly
     * returning false.
     */
    public boolean isReadOnlyMarkable()
    {
        return false;
    }
    
    public boolean isReadOnly()
    {
        return false;
    }
    
    public void setReadOnly(boolean isReadOnly)
    {
    	//can't mark a missing property as read only.  
    }
}
