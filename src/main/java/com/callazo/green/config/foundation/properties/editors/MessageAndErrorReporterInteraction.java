/*
 * Callback pair through which editors pass lists of plain messages and field errors to a reporter.
 */
package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.List;

public interface MessageAndErrorReporterInteraction {
    void reportMessages(List<String> messages);

    void reportErrors(List<EditorFieldError> errors);
}
