package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.services.replication.ReplicationEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

/**
 * <p>
 *     This editor field is here to let the user specify how many times a device or point
 *     is replicated. It is also used as a helper field for the preview fields.
 * </p>
 *
 */
public class NumberOfTimesToReplicateField extends AbstractNumberEditorField {

    public NumberOfTimesToReplicateField() {
        super(true);
    }

    /**
     * Valid counts are 1 to 1000 inclusive; blank input is reported as required rather than as out
     * of range.
     */
    public EditorFieldError validate(String value) {
        if(value == null || "".equals(value.trim())) {
            return new BasicEditorFieldError("This is a required field.");
        }
        try {
            int numberToEnd = Integer.parseInt(value);
            if(numberToEnd <= 0 || numberToEnd > 1000) {
                return new BasicEditorFieldError("Must be a number between 1 and 1000");
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            return new BasicEditorFieldError("Not a valid number");
        }

        return null;
    }

    @Override
    public void setError(EditorFieldError error) {
        this.error = error;
        fireStateUpdatedNotificationToUI();
    }

    /**
     * Clears only ReplicationEditorFieldError instances, leaving validation errors such as an
     * out-of-range count in place.
     */
    public void removeReplicationError() {
        if (error instanceof ReplicationEditorFieldError) {
            error = null;
            fireStateUpdatedNotificationToUI();
        }
    }
}
