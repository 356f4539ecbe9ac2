/*
 * Receives the node and the reason when an assignment check rejects it with a message.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.core.data.CoreNode;

public interface CoreNodeActionValidationInteraction {
    void validationFailed(CoreNode nodeToCheck, String reason);
}
