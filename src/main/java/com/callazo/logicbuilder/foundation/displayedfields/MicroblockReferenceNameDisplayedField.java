/*
 * Adapts a microblock editor's reference name to the displayed-field contract. Reads and writes go
 * straight through to the editor. Validation runs the shared ReferenceNameRule on the text and
 * asks the editor for its global reference-name check only when that rule passes. The field offers
 * no choices, no value-set override and no read-only state, and it refreshes the UI only once an
 * interaction has been attached.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ReferenceNameRule;

/**
 * This is used to display the reference name for a microblock.
 */
public class MicroblockReferenceNameDisplayedField implements DisplayedField {
    private MicroblockDisplayedFieldEditor editor;
    private DisplayedFieldPiece displayedFieldPiece;
    private DisplayedFieldUIInteraction displayedFieldUIInteraction;
    /**
     * One static rule instance is shared by every field of this class; each call here passes null
     * as its second argument.
     */
    public static final ReferenceNameRule referenceNameRule = new ReferenceNameRule();

    public MicroblockReferenceNameDisplayedField(MicroblockDisplayedFieldEditor editor, DisplayedFieldPiece displayedFieldPiece) {
        this.editor = editor;
        this.displayedFieldPiece = displayedFieldPiece;
    }

    public Choices getChoices() {
        return null;
    }

    public Object getEditorHint() {
        return null;
    }


    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return editor;
    }

    public EditorType getEditorType() {
        return EditorType.REFERENCE_NAME;
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return editor.getValueSetIdentifier().getLanguageInfo();
    }

    public String getValue() {
        return editor.getReferenceName();
    }

    public boolean hasChoices() {
        return false;
    }

    public boolean isDefaultValueSetOverridden() {
        return false;
    }

    public boolean isDefaultValueSetValue() {
        return true;
    }

    /**
     * No local rule check happens before the write; the error, if any, comes from the editor's
     * setReferenceName.
     */
    public DisplayedFieldError setValue(String referenceName) {
        return editor.setReferenceName(referenceName);
    }

    /**
     * The local rule runs first, and the editor's global check runs only when the name passes it,
     * so a malformed name reports the rule's error.
     */
    public DisplayedFieldError validate() {
        DisplayedFieldError error = validateFieldStandAlone();
        if (error != null)
            return error;

        return editor.validateGlobalReferenceName();
    }

    public DisplayedFieldError validateFieldStandAlone() {
        return referenceNameRule.validate(editor.getReferenceName(), null);
    }

    /**
     * Delegates the per-character check to the shared rule and returns whatever character the rule
     * gives back.
     */
    public char validate(char character) {
        return referenceNameRule.validateCharacter(character);
    }

    public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
        // The rule gets null rather than errorFormatEditorType, the same as in
        // validateFieldStandAlone.
        DisplayedFieldError error = referenceNameRule.validate(potentialValue, null);
        if (error != null)
            return error;

        return editor.validateGlobalReferenceName();
    }

    public boolean isValueSetOverridable() {
        return false;
    }

    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    /**
     * Until setDisplayedFieldUIInteraction has been called, a change notification does nothing.
     */
    public void notificationOfDisplayedFieldChange() {
        if (displayedFieldUIInteraction != null) {
            displayedFieldUIInteraction.update();
        }
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return displayedFieldPiece;
    }

    public boolean isReadOnlyMarkable() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Read-only state is not kept here, so isReadOnly stays false whatever is passed.
     */
    public void setReadOnly(boolean readOnly) {

    }
}
