/*
 * Holds one message key with its level and parameters, and renders it for an operator through a
 * PropertyResource lookup.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

class AuditMessage {

    private int level;
    private String message;
    private Object[] messageParams;

    AuditMessage(int level, String message, Object[] messageParams) {
        if ((level < AuditManager.DEBUG) || (level > AuditManager.ERROR)) {
            throw new IllegalArgumentException("invalid level " + level + " for message");
        }
        // A null key is stored as an empty string, so the lookup in retrieveMessageForOperator
        // never receives null as its key.
        if (message == null) {
            message = "";
        }
        this.level = level;
        this.message = message;
        this.messageParams = messageParams;
    }

    int getLevel() {
        return level;
    }

    /**
     * Before the lookup, each ConversionException parameter is replaced with its own localized
     * text, keyed by getTypeKey with the exception message as argument. The array is changed in
     * place, so later calls find strings there instead of exceptions.
     */
    String retrieveMessageForOperator(PropertyResource resource, ProcessMemory memory) {
        if (messageParams != null) {
            for (int i = 0; i < messageParams.length; i++) {
                Object messageParam = messageParams[i];
                if (messageParam instanceof ConversionException) {
                    ConversionException exception = (ConversionException) messageParam;
                    messageParams[i] = resource.lookup(exception.getTypeKey(), exception.getMessage());
                }
            }
        }
        return resource.lookup(message, messageParams);
    }

}
