package com.callazo.logicbuilder.foundation.pmt.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * Wraps the SNVT type field from the editor and keeps the SNVT map in step with it: setting a type
 * maps or unmaps the SNVT depending on the network variable name.
 */
public class SnvtTypeDisplayedField extends PropertyDisplayedField {

    private DisplayedField networkVariableNameField;
    private DisplayedField snvtTypeField;
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;
    private SnvtMetaPropertiesEditor editor;

    public SnvtTypeDisplayedField(SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
            SnvtMetaPropertiesEditor editor) {
        // Setup is in a public init so the same fields can be rebound to another container and
        // editor after construction.
        init(snvtMetaMicroblockContainer, editor);
    }

    public void init(SnvtMetaMicroblockContainer snvtMetaMicroblockContainer, SnvtMetaPropertiesEditor editor) {
        // Both fields are read from the editor at init time; the name field is only read, never
        // written, by this class.
        networkVariableNameField = editor.getNetworkVariableName();
        snvtTypeField = editor.getSnvtType();
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        this.editor = editor;
    }

    /**
     * @param displayedFieldUIInteraction
     *            the UI interaction passed to the wrapped field
     */
    @Override
    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        // The remaining calls go straight to the wrapped SNVT type field.
        snvtTypeField.setDisplayedFieldUIInteraction(displayedFieldUIInteraction);
    }

    /**
     * This method is called by the dialog and table cell editors. It provides the expected type of
     * editor that a displayed field would like to have associated to do the actual editing
     * 
     * @return the desired type of editor or UNSPECIFIED if any will do
     */
    @Override
    public EditorType getEditorType() {
        return snvtTypeField.getEditorType();
    }

    /**
     * This method is called by the dialog and table cell editors. It provides a hint concerning how
     * to format the value for a particular standard editor type.
     * 
     * @return the hint specific to the editor type or null if no hint given
     */
    @Override
    public Object getEditorHint() {
        return snvtTypeField.getEditorHint();
    }

    /**
     * @return DisplayedFieldEditor
     */
    @Override
    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return snvtTypeField.getDisplayedFieldEditor();
    }

    /**
     * @return String
     */
    @Override
    public String getValue() {
        return snvtTypeField.getValue();
    }

    /**
     * @param value
     *            String
     * @return DisplayedFieldError
     */
    @Override
    public DisplayedFieldError setValue(String value) {

        int snvtType;
        try {
            // A null, blank or non-numeric type becomes -1, so it always leads to unmapping.
            snvtType = Integer.valueOf(value);
        }
        catch (Exception e) {
            snvtType = -1;
        }
        // The type is stored before the name is checked, so an invalid type still reaches the
        // wrapped field and its error is what is returned.
        DisplayedFieldError error = snvtTypeField.setValue(value);

        // The name is read after storing the type, so the current name decides the mapping.
        String nvName = networkVariableNameField.getValue();
        // Here the type must be strictly above zero, whereas the name field maps a type of zero; a
        // type of 0 set here unmaps even when a name is present.
        if (snvtType > 0 && error == null && nvName != null && nvName.trim().length() > 0) {
            snvtMetaMicroblockContainer.mapSnvt(editor);
        }
        else {
            snvtMetaMicroblockContainer.unmapSnvt(editor);
        }

        return error;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean hasChoices() {
        return snvtTypeField.hasChoices();
    }

    /**
     * @return Choices
     */
    @Override
    public Choices getChoices() {
        return snvtTypeField.getChoices();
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
        return snvtTypeField.validate(character);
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
        return snvtTypeField.validate(potentialValue, errorFormatEditorType);
    }

    /**
     * This method is called to validate the field in another context.
     */
    @Override
    public DisplayedFieldError validate() {
        return snvtTypeField.validate();
    }

    /**
     * The language this field belongs to
     */
    @Override
    public LanguageInfo getControlProgramLanguageInfo() {
        return snvtTypeField.getControlProgramLanguageInfo();
    }

    /**
     * This method is not directly part of the language, but it used by the default&set feature to
     * decide if a field should allow the default&set feature.
     */
    @Override
    public boolean isDefaultValueSetValue() {
        return snvtTypeField.isDefaultValueSetValue();
    }

    /**
     * This method is called to find out if the default&set overridable feature should be activated
     * for this field.
     */
    @Override
    public boolean isDefaultValueSetOverridden() {
        return snvtTypeField.isDefaultValueSetOverridden();
    }

    @Override
    public void notificationOfDisplayedFieldChange() {
        snvtTypeField.notificationOfDisplayedFieldChange();
    }

    @Override
    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return snvtTypeField.getDisplayedFieldPiece();
    }

    @Override
    public boolean isValueSetOverridable() {
        return snvtTypeField.isValueSetOverridable();
    }

    /**
     * Ensures that the value(s) set in all of the fields within this displayed field are acceptable to
     * each individual field
     * 
     * @return the error found, if any
     */
    @Override
    public DisplayedFieldError validateFieldStandAlone() {
        return snvtTypeField.validateFieldStandAlone();
    }

}
