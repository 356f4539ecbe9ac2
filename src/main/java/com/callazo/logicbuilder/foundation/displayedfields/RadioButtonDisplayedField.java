/*
 * Display field for a radio-button property that belongs to a DisplayedFieldGroup and keeps the
 * rest of the group in step. Setting a value or the read-only state first lets the superclass
 * apply it, then calls notifyDisplayedFieldGroupOfChange so the other members can react. When the
 * group reports a change back through groupChangeOccurred, the field refreshes its UI if one is
 * attached. setDisplayedFieldGroup must be called before setValue or setReadOnly, since both
 * dereference the group without a null check.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

public class RadioButtonDisplayedField extends PropertyDisplayedField implements GroupedDisplayedField
{
    private DisplayedFieldGroup displayedFieldGroup;

    public RadioButtonDisplayedField(PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath, EditorType editorType, Object editorHint, PropertyDisplayedFieldPieceInterface displayedFieldPiece, DisplayedFieldRule rule)
    {
        super(displayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
    }

    @Override
    public void setDisplayedFieldGroup(DisplayedFieldGroup displayedFieldGroup)
    {
        this.displayedFieldGroup = displayedFieldGroup;
    }

    @Override
    public void groupChangeOccurred()
    {
        // The UI interaction is only present once a UI has been attached; before that there is
        // nothing to refresh.
        if(displayedFieldUIInteraction != null)  //the option list may need to change
        {
            displayedFieldUIInteraction.update();
        }
    }

    @Override
    public DisplayedFieldError setValue(String value)
    {
        // The superclass result is kept and returned unchanged, so the group is notified even when
        // setting the value produced an error.
        DisplayedFieldError displayedFieldError = super.setValue(value);
        displayedFieldGroup.notifyDisplayedFieldGroupOfChange();  //since this displayed field value changed, set the other available options in the group.
        return displayedFieldError;  //return the error generated when setting this.
    }

    @Override
    public String getKey()
    {
        return propertyPath.toString();
    }

    @Override
    public boolean isValueSetOverridable()
    {
        // Assumes the piece passed to the constructor is a RadioButtonPiece; any other piece type
        // makes this cast throw ClassCastException.
        return ((RadioButtonPiece)ourDisplayedFieldPiece).isValueSetOverridable();
    }

    /**
     * Sets the read only state and notifies the group of the change.
     */
    @Override
    public void setReadOnly(boolean isReadOnly)
    {
        super.setReadOnly(isReadOnly);
        displayedFieldGroup.notifyDisplayedFieldGroupOfChange();
    }
}
