/*
 * Binds one property of an editor, addressed by a Path, to a displayed field. Values are read and
 * written through the editor, and a missing value reads as an empty string. Validation has two
 * stages: the field's DisplayedFieldRule checks the text against the editor type, then the editor
 * runs a global check for the path, but only if the first stage found no error. Read-only state
 * lives in the editor, keyed by path. The optional UI interaction is refreshed after read-only
 * changes and on change notifications.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * This class is a singular field associated with a property.
 */
public class PropertyDisplayedField implements DisplayedField {

    protected PropertyDisplayedFieldEditor displayedFieldEditor;//the Editor.
    protected EditorType editorType;// The type of the field. Edittype gives hint on how to render the field, edit it etc.
    protected Object editorHint;// The object of the field. This object will alow a more spesific interpritations if needed.
    /**
     * Typed as the interface, but isValueSetOverridable casts it to PropertyDisplayedFieldPiece,
     * so that call needs the concrete piece.
     */
    protected PropertyDisplayedFieldPieceInterface ourDisplayedFieldPiece;
    protected Path propertyPath; // the field name
    protected PropertyInfo propertyInfo;// the property in info class of this property instance
    /**
     * Stays null until setDisplayedFieldUIInteraction is called; update calls check for null, but
     * setEditable does not.
     */
    protected DisplayedFieldUIInteraction displayedFieldUIInteraction;
    /**
     * Used for both whole-value validation and per-character filtering.
     */
    protected DisplayedFieldRule rule;

    /**
     * Construction of the property
     */
    public PropertyDisplayedField(PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath, EditorType editorType, Object editorHint, PropertyDisplayedFieldPieceInterface displayedFieldPiece, DisplayedFieldRule rule) {
        initialize(displayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
    }

    /**
     * Lets subclasses construct first and call initialize later; all fields stay null until then.
     */
    protected PropertyDisplayedField() {
    }

    protected void initialize(PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath,
            EditorType editorType, Object editorHint, PropertyDisplayedFieldPieceInterface displayedFieldPiece, DisplayedFieldRule rule) {
        this.propertyPath = propertyPath;// assigns field name
        this.displayedFieldEditor = displayedFieldEditor; // The Editor.
        this.editorType = editorType;// Hint on syntax
        this.propertyInfo = propertyInfo;// the propertyInfo.
        this.editorHint = editorHint;
        this.ourDisplayedFieldPiece = displayedFieldPiece;
        this.rule = rule;
    }

    public EditorType getEditorType() {
        return editorType;
    }

    public LanguageInfo getControlProgramLanguageInfo() {
        return displayedFieldEditor.getValueSetIdentifier().getLanguageInfo();
    }

    /**
     * The editor receives this field, its property info, the path and the raw text, and its result
     * is returned as the error.
     */
    public DisplayedFieldError setValue(final String value) {
        return displayedFieldEditor.setPropertyValueFromUser(this, propertyInfo, propertyPath, value,1);
    }

    public String getValue() {
        String realValue;

        // Overriding subclasses call this through super, so they also see "" for a missing value.
        realValue = displayedFieldEditor.getPropertyValue(propertyPath);

        //noinspection ConstantConditions
        if (realValue == null)
            realValue = ""; // a missing value is shown as empty

        return realValue;
    }

    public boolean isDefaultValueSetValue() {
        return false;
    }

    public void notificationOfDisplayedFieldChange() {
        if (displayedFieldUIInteraction != null)
            displayedFieldUIInteraction.update();
    }

    /**
     * Returns the editor hint.
     *
     * @return Object The editor hint.
     */
    public Object getEditorHint() {
        return editorHint;
    }

    /**
     * Returns the display field editor.
     *
     * @return DisplayedFieldEditor The display field editor.
     */
    public DisplayedFieldEditor getDisplayedFieldEditor() {
        return displayedFieldEditor;
    }

    /**
     * Printing the field gives the displayed value, so a missing property prints as an empty
     * string.
     */
    public String toString() {
        return getValue();
    }

    public boolean hasChoices() {
        // Choices exist exactly when propertyInfo returns a non-null Choices object.
        return propertyInfo.getChoices() != null;
    }

    public Choices getChoices() {
        return propertyInfo.getChoices();
    }

    public DisplayedFieldError validate() {
        // The rule check runs before the editor's global check, so a locally invalid value reports
        // the rule's error.
        DisplayedFieldError error = validateFieldStandAlone();
        if (error != null)
            return error;
        return displayedFieldEditor.validateGlobalProperty(propertyPath);
    }

    public DisplayedFieldError validateFieldStandAlone() {
        // Validation uses the value as getValue returns it, so a subclass that reformats in
        // getValue is validated on its formatted text.
        String propertyValue = getValue();
        if (propertyValue == null)
            return null;
        return validateFieldStandAloneInternal(propertyValue, editorType);
    }

    /**
     * Subclasses can override this hook to change the rule check for both validate() and
     * validate(String, EditorType).
     */
    protected DisplayedFieldError validateFieldStandAloneInternal(String propertyValue, EditorType editorType) {
        return rule.validate(propertyValue, editorType);
    }

    public char validate(char character) {
        return rule.validateCharacter(character);
    }

    public DisplayedFieldError validate(String value, EditorType editorType) {
        // Checks the candidate text with the given editor type instead of the stored one, then
        // runs the editor's global check for this path.
        DisplayedFieldError error = validateFieldStandAloneInternal(value, editorType);
        if (error != null)
            return error;
        return displayedFieldEditor.validateGlobalProperty(propertyPath);
    }

    public boolean isDefaultValueSetOverridden() {
        return false;
    }

    public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {
        this.displayedFieldUIInteraction = displayedFieldUIInteraction;
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    public DisplayedFieldUIInteraction getDisplayedFieldUIInteraction() {
        return displayedFieldUIInteraction;
    }

    public DisplayedFieldPiece getDisplayedFieldPiece() {
        return ourDisplayedFieldPiece;
    }

    public boolean isValueSetOverridable() {
        // Throws ClassCastException if the piece is not a PropertyDisplayedFieldPiece.
        return ((PropertyDisplayedFieldPiece) ourDisplayedFieldPiece).isValueSetOverridable();
    }

    public boolean isReadOnlyMarkable() {
        return ourDisplayedFieldPiece.isReadOnlyMarkable();
    }

    public boolean isReadOnly() {
        return displayedFieldEditor.hasReadOnlyProperty(propertyPath);
    }

    public void setReadOnly(boolean readOnly) {
        // The editor records the flag by path, and an attached UI is refreshed so it shows the new
        // state.
        displayedFieldEditor.setReadOnlyProperty(propertyPath, readOnly);

        if (displayedFieldUIInteraction != null)
            displayedFieldUIInteraction.update();
    }

    public void overrideEditorType(EditorType editorType) {
        // Changes what getEditorType returns and which type validateFieldStandAlone passes to the
        // rule.
        this.editorType = editorType;
    }

    public void setEditable(boolean editable) {
        // Requires setDisplayedFieldUIInteraction to have been called first, since the interaction
        // is used without a null check.
        displayedFieldUIInteraction.setEditable(editable);
    }

    protected PropertyInfo getPropertyInfo() {
        return propertyInfo;
    }

    protected PropertyDisplayedFieldPieceInterface getOurDisplayedFieldPiece() {
        return ourDisplayedFieldPiece;
    }
}
