package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

/**
 * An audit message about one output element: its text is prefixed with the element's id.
 */
class OutputAuditMessage extends AuditMessage {

    private final String id;

    OutputAuditMessage(int level, String id, String message, Object[] messageParams) {
        super(level, message, messageParams);
        this.id = id;
    }

    String getId() {
        return id;
    }

    @Override
    String retrieveMessageForOperator(PropertyResource resource, ProcessMemory memory) {
        // The id comes first so the operator sees which element is meant, e.g. "label3: " followed
        // by the message text.
        return id + ": " + super.retrieveMessageForOperator(resource, memory);
    }
}
