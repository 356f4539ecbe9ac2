/*
 * Text field for a rule's parent microblock reference name, tied to the shared
 * DataTargetTypeField. For INTEROP the parent must be blank, and the field is disabled while it
 * is. For other types the name is checked by a validator that accepts underscore, hyphen and
 * slash. It observes the type field between initialize and cleanup, revalidating and re-evaluating
 * its enabled state when the type changes.
 */
package com.callazo.green.config.foundation.services.sourcetree;

import com.callazo.green.core.utility.sourcetree.RuleType;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class ParentMicroblockReferenceNameField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver {
    private static ReferenceNameValidator referenceNameValidator = new ReferenceNameValidator("Parent Microblock Reference Name", false) {
        @Override
        protected String getValidSymbolCharacters() {
            return "_-/";
        }
    };

    private DataTargetTypeField dataTargetTypeField;

    public ParentMicroblockReferenceNameField(DataTargetTypeField dataTargetTypeField) {
        super(true);
        this.dataTargetTypeField = dataTargetTypeField;
    }

    public void initialize(String originalValue, PropertiesEditor propertiesEditor) {
        super.initialize(originalValue, propertiesEditor);
        // Runs before registering, so the first enabled state matches the type already set on the
        // type field.
        enableAppropriately();
        dataTargetTypeField.addEditorFieldValueChangeObserver(this);
    }

    public void cleanup() {
        super.cleanup();
        dataTargetTypeField.removeEditorFieldValueChangeObserver(this);
    }

    public void valueChanged() {
        revalidate();
        enableAppropriately();
    }

    private void enableAppropriately() {
        boolean isEnabled = true;

        if (dataTargetTypeField.getValueOfCurrentChoice() == RuleType.INTEROP) {
            // A non-blank value under INTEROP keeps the field enabled, so the value that validate
            // rejects can still be cleared; whitespace-only counts as blank.
            if (getValue().trim().equals("")) {
                isEnabled = false;
            }
        }
        setEnabled(isEnabled);
    }

    public EditorFieldError validate(String value) {
        return validate(value, dataTargetTypeField.getValueOfCurrentChoice());
    }

    public static EditorFieldError validate(String value, RuleType ruleType) {
        if (ruleType == RuleType.INTEROP) {
            // Blank INTEROP values fall through to the final return null.
            if (!value.trim().equals("")) {
                return new BasicEditorFieldError("For InterOp, the Parent Microblock should be blank");
            }
        } else {
            return referenceNameValidator.validateReferenceNameContent(value);
        }
        return null;
    }

    /**
     * Unlike the child field, the allowed characters here do not depend on the rule type.
     */
    public boolean isValidCharacter(char ch) {
        return referenceNameValidator.isValidCharacter(ch);
    }

}
