/*
 * Provides the editor field for the starting value of the replication counter, which may be a
 * number or a single letter. validate enforces the 0 to 1000 range for numbers and the
 * one-character rule for letters. getWildcardReplacementValue offsets the start by a copy's index
 * to produce the StartingCharacterFieldValue that fills name wildcards. Errors can also be set
 * from outside; removeReplicationError clears only the ReplicationEditorFieldError kind.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.services.replication.ReplicationEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class StartingCharacterField extends AbstractTextEditorField {

    public StartingCharacterField() {
        super(true);
    }

    @Override
    public EditorFieldError validate(String value) {
        if (value.isBlank()) {
            return new BasicEditorFieldError("Enter number or a single letter.");
        }
        // Numbers skip the length check, so "25" is valid while "ab" is rejected. "-3" parses but
        // fails the range check.
        if (isNumber(value)) {
            int intValue = Integer.parseInt(value);
            if (intValue < 0 || intValue > 1000) {
                return new BasicEditorFieldError("Must be a number between 0 and 1000");
            }
        } else if (value.length() > 1) {
            return new BasicEditorFieldError("Only single letter values are allowed.");
        }
        return null;
    }

    @Override
    public boolean isValidCharacter(char value) {
        return Character.isLetterOrDigit(value);
    }

    /**
     * The start is offset by the index: 5 with index 2 gives 7, and 'A' with index 2 gives 'C' by
     * character code. The value should already have passed validate, since an empty value makes
     * charAt(0) throw.
     */
    public StartingCharacterFieldValue getWildcardReplacementValue(int indexOfReplication) {
        String startingValue = getValue();
        if(isNumber(startingValue)) {
            int value = Integer.parseInt(startingValue);
            value += indexOfReplication;
            return new StartingCharacterFieldValue(Integer.valueOf(value));
        } else {
            char value = startingValue.charAt(0);
            value += indexOfReplication;
            return new StartingCharacterFieldValue(Character.valueOf(value));
        }
    }

    public boolean isNumber() {
        return isNumber(getValue());
    }

    /**
     * Whatever Integer.parseInt accepts counts as a number, including a leading sign. An
     * overflowing digit string such as "99999999999" does not, so it takes the letter path and
     * fails validate as too long.
     */
    private boolean isNumber(String value) {
        try {
            Integer.parseInt(value);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void setError(EditorFieldError error) {
        this.error = error;
        fireStateUpdatedNotificationToUI();
    }

    /**
     * Leaves any error of another type in place, so validation errors survive clearing replication
     * errors.
     */
    public void removeReplicationError() {
        if (error instanceof ReplicationEditorFieldError) {
            error = null;
            fireStateUpdatedNotificationToUI();
        }
    }
}
