package com.callazo.logicbuilder.foundation.pmt.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * Wraps an object instance field. When a value is set, the companion field records
 * whether a positive object instance was set without error.
 */
public class ObjectInstanceDisplayedField implements DisplayedField {

    private DisplayedField objectInstanceField;
    private DisplayedField isValueSetByUser;

    /**
     * @param objectInstanceField
     *            the field holding the object instance
     * @param isValueSetByUser
     *            the field recording whether the value was set; may be null
     */
    public ObjectInstanceDisplayedField(DisplayedField objectInstanceField, DisplayedField isValueSetByUser) {
        this.objectInstanceField = objectInstanceField;
        this.isValueSetByUser = isValueSetByUser;
    }

    /**
     * @param displayedFieldUIInteraction
     *            the UI interaction passed to the wrapped field
     */
    @Override
    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        // All other calls below go straight to the wrapped object instance field; only setValue
        // adds behaviour.
        objectInstanceField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
    }

    /**
     * This method is called by the dialog and table cell editors. It provides the expected type of
     * editor that a displayed field would like to have associated to do the actual editing
     * 
     * @return the desired type of editor or UNSPECIFIED if any will do
     */
    @Override
    public EditorType getEditorType() {
        return objectInstanceField.getEditorType();
    }

    /**
     * This method is called by the dialog and table cell editors. It provides a hint concerning how
     * to format the value for a particular standard editor type.
     * 
     * @return the hint specific to the editor type or null if no hint given
     */
    @Override
    public Object getEditorHint() {
        return objectInstanceField.getEditorHint();
    }

    /**
     * @return DisplayedFieldEditor
     */
    @Override
    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return objectInstanceField.getDisplayedFieldEditor();
    }

    /**
     * @return String
     */
    @Override
    public String getValue() {
        return objectInstanceField.getValue();
    }

    /**
     * @param value
     *            String
     * @return DisplayedFieldError
     * @see com.callazo.logicbuilder.foundation.displayedfields.DisplayedField#setValue(java.lang.String)
     */
    @Override
    public DisplayedFieldError setValue(String value) {

        int objectInstance;
        try {
            // A null, blank or non-numeric value parses to 0, which counts as not set by the user;
            // the raw value is still passed to the wrapped field unchanged.
            objectInstance = Integer.valueOf(value);
        }
        catch (Exception e) {
            objectInstance = 0;
        }
        // The wrapped field is written before the companion flag, so a rejected value clears the
        // flag rather than leaving it true.
        DisplayedFieldError error = objectInstanceField.setValue(value);

        // The flag is true only for a value above zero that the wrapped field accepted without
        // error; "0", "-5" and "abc" all record false.
        boolean autoAssign = objectInstance > 0 && error == null ? true : false;

        // With no companion field, setting a value only updates the wrapped field and records
        // nothing.
        if (isValueSetByUser != null) {
            // The companion field receives the text "true" or "false"; any error it returns is
            // dropped and only the wrapped field's error is returned.
            isValueSetByUser.setValue(Boolean.toString(autoAssign));
        }
        return error;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean hasChoices() {
        return objectInstanceField.hasChoices();
    }

    /**
     * @return Choices
     */
    @Override
    public Choices getChoices() {
        return objectInstanceField.getChoices();
    }

    /**
     * Allow the displayed field an opportunity to filter keys on the fly.
     * 
     * @param character
     *            the character typed in an intelligent field
     * @return the character that should remain after any filtering
     */
    @Override
    public char validate(char character) {
        return objectInstanceField.validate(character);
    }

    /**
     * This method is primarily created to validate Choice values. It is called by the Editor to ask
     * the field if a proposed value is acceptable in the field. Normally, this method is not used,
     * because the Editor handles the simpler cases and the firing of the validate() method will
     * reject a bad guess without the user even knowing that they are doing something wrong.<br>
     * <br>
     * In the case of a Choice, however, it is not possible to get what you want without issuing a
     * warning and showing complete information on the choices.
     * 
     * @param potentialValue
     *            String The "valid" string value of the proposed value
     * @param errorFormatEditorType
     *            EditorType type of edit for purposes of formatting
     * @return DisplayedFieldError the error found
     */
    @Override
    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        return objectInstanceField.validate(potentialValue, errorFormatEditorType);
    }

    /**
     * This method is called to validate the field in another context.
     */
    @Override
    public DisplayedFieldError validate() {
        return objectInstanceField.validate();
    }

    /**
     * The language this field belongs to
     */
    @Override
    public LanguageInfo getControlProgramLanguageInfo() {
        return objectInstanceField.getControlProgramLanguageInfo();
    }

    /**
     * This method is not directly part of the language, but it used by the default&set feature to
     * decide if a field should allow the default&set feature.
     */
    @Override
    public boolean isDefaultValueSetValue() {
        return objectInstanceField.isDefaultValueSetValue();
    }

    /**
     * This method is called to find out if the default&set overridable feature should be activated
     * for this field.
     */
    @Override
    public boolean isDefaultValueSetOverridden() {
        return objectInstanceField.isDefaultValueSetOverridden();
    }

    @Override
    public void notificationOfDisplayedFieldChange() {
        objectInstanceField.notificationOfDisplayedFieldChange();
    }

    @Override
    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return objectInstanceField.getDisplayedFieldPiece();
    }

    @Override
    public boolean isValueSetOverridable() {
        return objectInstanceField.isValueSetOverridable();
    }

    /**
     * Ensures that the value(s) set in all of the fields within this displayed field are acceptable to
     * each individual field
     * 
     * @return the error found, if any
     */
    @Override
    public DisplayedFieldError validateFieldStandAlone() {
        return objectInstanceField.validateFieldStandAlone();
    }

}
