/*
 * Keeps the replicate count and the starting character consistent: on a change to either field it
 * checks that a letter start plus the count stays within that letter's case and sets or clears the
 * same error on both fields, then has the editor refresh its error status. The constructor
 * registers the object on both fields, so creating it is enough to activate it, and the caller
 * keeps no reference.
 */
package com.callazo.green.config.foundation.services.replication.editors;

import com.callazo.green.config.foundation.services.replication.ReplicationEditorFieldError;
import com.callazo.green.config.foundation.services.replication.fields.NumberOfTimesToReplicateField;
import com.callazo.green.config.foundation.services.replication.fields.StartingCharacterField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import org.apache.commons.lang.StringUtils;

class ReplicationRangeValidatingObserver implements EditorField.EditorFieldValueChangeObserver {
    private PlainNodeReplicationPropertyEditor editor;

    private NumberOfTimesToReplicateField numberOfTimesToReplicateField;
    private StartingCharacterField startingCharacterField;

    public ReplicationRangeValidatingObserver(PlainNodeReplicationPropertyEditor editor, NumberOfTimesToReplicateField numberOfTimesToReplicateField, StartingCharacterField startingCharacterField) {
        this.editor = editor;
        this.numberOfTimesToReplicateField = numberOfTimesToReplicateField;
        this.startingCharacterField = startingCharacterField;

        numberOfTimesToReplicateField.addEditorFieldValueChangeObserver(this);
        startingCharacterField.addEditorFieldValueChangeObserver(this);
    }

    @Override
    public void valueChanged() {
        String startingValue = startingCharacterField.getValue();

        // An empty starting value skips the check and falls through to clearing the errors on both
        // fields.
        if (!StringUtils.isEmpty(startingValue)) {
            char startingLetter = startingValue.charAt(0);
            int numberOfTimes = numberOfTimesToReplicateField.getNumericValue();

            // The last replica's letter is start + count - 1: 'x' with 3 copies ends at 'z' and
            // passes, while 4 copies go past 'z' and fail. A digit start such as "2" is neither
            // lower nor upper case, so it never fails here.
            if((Character.isLowerCase(startingLetter) && startingLetter + numberOfTimes - 1 > 'z') ||
                    (Character.isUpperCase(startingLetter) && startingLetter + numberOfTimes - 1 > 'Z')) {
                numberOfTimesToReplicateField.setError(new ReplicationEditorFieldError("Cannot repeat " + numberOfTimes + " times."));
                startingCharacterField.setError(new ReplicationEditorFieldError("Cannot repeat " + numberOfTimes + " times."));
                // Returning here skips the clearing steps below, so both errors stay set.
                editor.errorStatusChanged();
                return;
            }
        }

        // Reached when the range fits or there is no start value; both fields are cleared so that
        // fixing either one clears the error on both.
        numberOfTimesToReplicateField.removeReplicationError();
        startingCharacterField.removeReplicationError();
        editor.errorStatusChanged();
    }
}
