/*
 * Field error that is always Fatal, which makes BasicReplicationEditor.editingComplete refuse to
 * save and skip the replication.
 */
package com.callazo.green.config.foundation.services.replication;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

public class ReplicationEditorFieldError extends BasicEditorFieldError {
    public ReplicationEditorFieldError(String message) {
        super(message, ErrorLevel.Fatal);
    }
}
