/*
 * Pairs an expanded replication value with its validation error. A null error means the value is
 * acceptable, and neither part changes after construction.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class ValueAndError {
    private String value;
    private EditorFieldError error;

    public ValueAndError(String value, EditorFieldError error) {
        this.value = value;
        this.error = error;
    }

    public String getValue() {
        return value;
    }

    public EditorFieldError getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    @Override
    public String toString() {
        return  value + (error != null ? error : "");
    }
}
