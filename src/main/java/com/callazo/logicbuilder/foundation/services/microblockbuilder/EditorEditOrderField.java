package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.editorder.CustomTextPropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.EnumeratedPropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.PropertyEditOrderField;
import com.callazo.logicbuilder.userinterface.microblockbuilder.RenameInteractionUI;

/**
 * This class is the UI's way of working with an EditOrderField. It hooks to the
 * MicroblockDefinitionEditor and consolidates all info that the UI needs to display
 * and work with an EditOrderField.
 */
public class EditorEditOrderField {

    private MicroblockDefinitionEditor editor;
    private String displayNameKey;
    private Path propertyPath;  // The actual property. This can be an enumerated Property.
    private String useTextBelowDefinitionValue;  // Used only if this is a custom Text field
    private Type type;  // Whether this is a Property, Enumerated Property, or Custom Text Property.
    private boolean isValidPath; // true if the property path is valid.
    private boolean isValidDisplayNameKey; // true if the displayNameKey is valid.

    private static enum Type {Property, Enumerated, Custom}

    private boolean hasDuplicate = false;
    private boolean isMissingCorrespondingDisplayedField = false;
    private String toString; // Cached result of toString

    /**
     * The three instanceof branches fix the type once; createEditOrderField later rebuilds the
     * same subclass from it. Any other EditOrderField subclass is rejected here.
     */
    public EditorEditOrderField(MicroblockDefinitionEditor editor, EditOrderField editOrderField) {
        this.editor = editor;
        displayNameKey = editOrderField.getDisplayNameKey();

        if (editOrderField instanceof PropertyEditOrderField) {
            propertyPath = ((PropertyEditOrderField) editOrderField).getPropertyPath();
            type = Type.Property;
        } else if (editOrderField instanceof EnumeratedPropertyEditOrderField) {
            propertyPath = ((EnumeratedPropertyEditOrderField) editOrderField).getPropertyPath();
            type = Type.Enumerated;
        } else if (editOrderField instanceof CustomTextPropertyEditOrderField) {
            // For a Custom field the stored path comes from getEnumeratedPropertyPath, so
            // propertyPath is the enumerated property's path.
            propertyPath = ((CustomTextPropertyEditOrderField) editOrderField).getEnumeratedPropertyPath();
            useTextBelowDefinitionValue = ((CustomTextPropertyEditOrderField) editOrderField).getUseTextBelowDefinitionValue();
            type = Type.Custom;
        } else {
            throw new RuntimeException("Unknown Edit Order Field type " + editOrderField);
        }

        // Validation runs last because it reads propertyPath and type and also builds the cached
        // toString; before this call toString would return null.
        validateThisSingly();
    }

    /**
     * The string is cached, so every change to a flag, key or path must be followed by a call to
     * this or validateThisSingly, or toString goes stale.
     */
    private void updateToString() {
        StringBuffer result = new StringBuffer();

        if (hasDuplicate)
            result.append("[Duplicate] ");
        if (!isValidPath)
            result.append("[Invalid Path] ");
        if (!isValidDisplayNameKey)
            result.append("[Invalid Display Name Key] ");
        if (isMissingCorrespondingDisplayedField)
            result.append("[Missing corresponding Property Page Text field. You must add this field to the Property Editor!]");

        if (type == Type.Enumerated)
            result.append("Enumerated: ");
        if (type == Type.Property)
            result.append("Property: ");
        if (type == Type.Custom)
            result.append("Custom: ");

        result.append("\"");
        // A display name key with no text appends "null" here, which is the same case
        // validateThisSingly flags as an invalid key.
        result.append(editor.getLanguageInfo().getText(displayNameKey));
        result.append("\" ");

        result.append(propertyPath);

        if (type == Type.Custom) {
            result.append("   useText: ");
            result.append(useTextBelowDefinitionValue);
        }

        toString = result.toString();
    }

    public String toString() {
        return toString;
    }

    /**
     * Returns the full path.
     * @return The full path in String.
     */
    public String getPropertyPath() {
        return propertyPath.toString();
    }

    /**
     * Returns the full path.
     * @return The full path in a Path object
     */
    public Path getPropertyPathAsPath() {
        return propertyPath;
    }

    EditOrderField createEditOrderField() {
        if (type == Type.Enumerated) {
            return new EnumeratedPropertyEditOrderField(displayNameKey, propertyPath);
        } else if (type == Type.Property) {
            return new PropertyEditOrderField(displayNameKey, propertyPath);
        } else if (type == Type.Custom) {
            return new CustomTextPropertyEditOrderField(displayNameKey, propertyPath, useTextBelowDefinitionValue);
        } else {
            throw new RuntimeException("Unknown type! " + type);
        }
    }

    /**
     * Validates the display name key, the path and the corresponding
     * Displayed Field of this object alone, then refreshes the cached toString.
     */
    void validateThisSingly() {
        // A key counts as valid only when the language info returns text for it.
        isValidDisplayNameKey = (editor.getLanguageInfo().getText(displayNameKey) != null);
        isValidPath = editor.isValidPath(propertyPath);
        validateCorrespondingDisplayedField();
        updateToString();
    }

    /*
     * Checks to see if there is a corresponding Displayed Field.
     * The Displayed Field is the condition in the Property Editor, like
     * such: "@[property:Value] > 70"
     * For a Property type whose path ends in "property-page-text", the error
     * is set if the corresponding Property Displayed Field is missing.
     */
    private void validateCorrespondingDisplayedField() {
        // The flag is reset first so a field whose type or path no longer needs the check does not
        // keep an old error.
        isMissingCorrespondingDisplayedField = false;

        if (type != Type.Property)
            return;  // Only need to do this for Property Types.

        // If the property name of the propertyPath is "property-page-text", then
        // look through the Displayed Fields; if the corresponding Displayed Field
        // cannot be found, then show an error to the user.

        String lastNodeReference = PathInstance.getLastNodeReferenceName(propertyPath);
        // Only paths whose last node is named "property-page-text" need a matching Displayed
        // Field; any other Property path passes.
        if (lastNodeReference.equals("property-page-text")) {
            isMissingCorrespondingDisplayedField =
                    !editor.getMicroblockDefinitionDisplayedFieldEditor().hasPropertyDisplayedField(propertyPath);
        }
    }

    /**
     * Returns the result of the last validation via validateThisSingly and
     * checkForDuplicates. This method is not very expensive.
     *
     * @return true if the display name key and path are valid, there are no
     * duplicates and no corresponding Displayed Field is missing.
     */
    public boolean isValid() {
        // Reads cached flags only; the duplicate flag reflects the last checkForDuplicates pass
        // and stays set until clearDuplicateFlags.
        return isValidDisplayNameKey && isValidPath && !hasDuplicate &&
                !isMissingCorrespondingDisplayedField;
    }

    /**
     * This method is only to be used by the MicroblockDefinitionEditor
     */
    void clearDuplicateFlags() {
        hasDuplicate = false;
    }

    /**
     * This method checks otherEditOrderField against this EditOrderField
     * and marks duplicates.
     * @param otherEditOrderField The other EditOrderField to test against this one.
     */
    void checkForDuplicates(EditorEditOrderField otherEditOrderField) {
        // Comparing a field with itself would always mark it as a duplicate.
        if (otherEditOrderField == this)
            return;

        // A match on either the display name key or the property path marks both fields, so a pair
        // can be duplicates for either reason.
        if (MicroblockDefinitionEditor.areEqual(otherEditOrderField.displayNameKey, this.displayNameKey)) {
            otherEditOrderField.hasDuplicate = true;
            this.hasDuplicate = true;
        }
        // The null check keeps a field without a path from matching another field without a path.
        if (this.propertyPath != null && this.propertyPath.equals(otherEditOrderField.propertyPath)) {
            otherEditOrderField.hasDuplicate = true;
            this.hasDuplicate = true;
        }

        // Both strings are rebuilt because this call can change the flags of both objects.
        otherEditOrderField.updateToString();
        updateToString();
    }

    /**
     * This method returns true if this EditOrderField has duplicates
     * @return true if has duplicates
     */
    public boolean hasDuplicates() {
        return hasDuplicate;
    }

    /**
     * Returns true if has missing corresponding Displayed Field. This
     * happens only for Property Types.
     * @return true if has a missing corresponding Displayed Field.
     */
    public boolean isMissingCorrespondingDisplayedField() {
        return isMissingCorrespondingDisplayedField;
    }


    /**
     * This displays a dialog allowing the user to edit this displayNameKey.
     * The language info is loaded from the editor.
     * @param renameInteractionUI A RenameInteractionUI to do the actual
     * renaming, and which will verify that the new displayNameKey name
     * is valid.
     */
    public void editDisplayNameKey(RenameInteractionUI renameInteractionUI) {

        String newDisplayNameKey = renameInteractionUI.promptForNewDisplayNameKey("Enter a display name:",
                displayNameKey, editor.getResourceEditor());

        // A cancelled prompt (null) or an unchanged key leaves the field and the editor untouched.
        if ((newDisplayNameKey == null) || (newDisplayNameKey.equals(displayNameKey)))
            return;

        displayNameKey = newDisplayNameKey;
        // validateThisSingly also rebuilds the string, so this first rebuild only refreshes it
        // before validation.
        updateToString();
        validateThisSingly();

        // Notify the editor
        editor.setIsModified();
        // Renaming can add or remove duplicates among all fields, so the whole edit order is
        // checked again after this field's own check.
        editor.validateEditOrder();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }
}
