/*
 * Provides the editor field for the display-name template of replicated nodes, where '*' wildcards
 * are filled in per copy. validate checks the template itself. getReplicatedResult fills the
 * current value's wildcards with the number or letter from a StartingCharacterFieldValue and
 * validates the resulting name.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

public class ReplicationDisplayNameField extends AbstractTextEditorField {

    private DisplayNameValidator displayNameValidator = new DisplayNameValidator("Display Name", true);

    public ReplicationDisplayNameField() {
        super(true);
    }

    @Override
    public EditorFieldError validate(String value) {
        // A template without '*' gets only a Warning and skips content validation entirely, since
        // it can still be replicated.
        if (value.indexOf('*') == -1) {
            return new BasicEditorFieldError("Are you sure you don't want a wildcard (*) here? Wildcards will be replaced with a unique number.", ErrorLevel.Warning);
        }
        // Wildcards are replaced with 1 so the display-name validator judges a concrete sample
        // name rather than the '*' characters.
        String cleanedValue = ReplicateNodeService.replaceWildcards(value, 1);
        return displayNameValidator.validate(cleanedValue);
    }

    @Override
    public boolean isValidCharacter(char value) {
        // '*' is let through explicitly so wildcards can be typed; every other character follows
        // the display-name validator's rules.
        if (value == '*') {
            return true;
        } else {
            return displayNameValidator.isValidCharacter(value);
        }
    }

    /**
     * Numeric values fill wildcards with the number and letter values with the letter exactly as
     * given, keeping its case. The filled name is always fully validated, with no separate preview
     * path.
     */
    public ValueAndError getReplicatedResult(StartingCharacterFieldValue fieldValue) {
        String finalValue;
        if (fieldValue.isNumericValue().booleanValue()) {
            finalValue = ReplicateNodeService.replaceWildcards(getValue(), fieldValue.getNumericValue().intValue());
        } else {
            finalValue = ReplicateNodeService.replaceWildcards(getValue(), fieldValue.getLetterValue().charValue());
        }
        EditorFieldError error = displayNameValidator.validate(finalValue);
        return new ValueAndError(finalValue, error);
    }
}
