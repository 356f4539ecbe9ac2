package com.callazo.logicbuilder.foundation.pmt.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * Displayed field for a variable sized string; setting the string also updates its length field.
 */
public class VariableStringDisplayedField implements DisplayedField {

    private DisplayedField stringField;
    private DisplayedField lengthField;

    /**
     * @param stringField
     *            the field holding the string
     * @param lengthField
     *            the field receiving the computed length
     */
    public VariableStringDisplayedField(DisplayedField stringField, DisplayedField lengthField) {
        this.stringField = stringField;
        this.lengthField = lengthField;
    }

    /**
     * @param displayedFieldUIInteraction
     *            the UI interaction passed to the wrapped field
     */
    @Override
    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        // The remaining calls go straight to the wrapped string field; the length field is only
        // touched by setValue.
        stringField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
    }

    /**
     * This method is called by the dialog and table cell editors. It provides the expected type of
     * editor that a displayed field would like to have associated to do the actual editing
     * 
     * @return the desired type of editor or UNSPECIFIED if any will do
     */
    @Override
    public EditorType getEditorType() {
        return stringField.getEditorType();
    }

    /**
     * This method is called by the dialog and table cell editors. It provides a hint concerning how
     * to format the value for a particular standard editor type.
     * 
     * @return the hint specific to the editor type or null if no hint given
     */
    @Override
    public Object getEditorHint() {
        return stringField.getEditorHint();
    }

    /**
     * @return DisplayedFieldEditor
     */
    @Override
    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return stringField.getDisplayedFieldEditor();
    }

    /**
     * @return String
     */
    @Override
    public String getValue() {
        return stringField.getValue();
    }

    /**
     * @param value
     *            String
     * @return DisplayedFieldError
     */
    @Override
    public DisplayedFieldError setValue(String value) {

        // The string is stored first, but the length is written even when the store returns an
        // error, so the length field can describe a rejected value.
        DisplayedFieldError error = stringField.setValue(value);

        // The length comes from the value passed in, not from what the string field holds after
        // storing it.
        int intLength = computeLength(value);
        // Any error from the length field is dropped; only the string field's error is returned.
        lengthField.setValue(Integer.toString(intLength));
        
        return error;

    }

    /**
     * Compute the length from string value. Length is the number of byte to hold the variable
     * sized string which includes the length of the string, any padding (one byte of padding if
     * needed) and the length field. 
     * 
     * @param value
     *            the string, may be null
     * @return the length, or 0 for a null string
     */
    public static int computeLength(String value) {

        // A null string gives a length of 0, with no length byte and no padding.
        if (value == null) {
            return 0;
        }

        //length of string plus length field
        int length = value.length() + 1;
        
        //add byte of padding if odd length
        if (length % 2 != 0){
            // Example: "abc" gives 3 + 1 = 4, already even; "abcd" gives 4 + 1 = 5, padded to 6;
            // "" gives 1, padded to 2.
            length++;
        }
        
        // The result is always even and, for a non-null string, at least 2. It counts chars, so it
        // matches the byte size only when each char is stored in one byte.
        return length;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean hasChoices() {
        return stringField.hasChoices();
    }

    /**
     * @return Choices
     */
    @Override
    public Choices getChoices() {
        return stringField.getChoices();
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
        return stringField.validate(character);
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
        return stringField.validate(potentialValue, errorFormatEditorType);
    }

    /**
     * This method is called to validate the field in another context.
     */
    @Override
    public DisplayedFieldError validate() {
        return stringField.validate();
    }

    /**
     * The language this field belongs to
     */
    @Override
    public LanguageInfo getControlProgramLanguageInfo() {
        return stringField.getControlProgramLanguageInfo();
    }

    /**
     * This method is not directly part of the language, but it used by the default&set feature to
     * decide if a field should allow the default&set feature.
     */
    @Override
    public boolean isDefaultValueSetValue() {
        return stringField.isDefaultValueSetValue();
    }

    /**
     * This method is called to find out if the default&set overridable feature should be activated
     * for this field.
     */
    @Override
    public boolean isDefaultValueSetOverridden() {
        return stringField.isDefaultValueSetOverridden();
    }

    @Override
    public void notificationOfDisplayedFieldChange() {
        stringField.notificationOfDisplayedFieldChange();
    }

    @Override
    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return stringField.getDisplayedFieldPiece();
    }

    @Override
    public boolean isValueSetOverridable() {
        return stringField.isValueSetOverridable();
    }

    /**
     * Ensures that the value(s) set in all of the fields within this displayed field are acceptable to
     * each individual field
     * 
     * @return the error found, if any
     */
    @Override
    public DisplayedFieldError validateFieldStandAlone() {
        return stringField.validateFieldStandAlone();
    }

}
