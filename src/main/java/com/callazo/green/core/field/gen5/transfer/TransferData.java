package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FieldDataSession;

/**
 * What a TransferHandler receives alongside the reply buffer.
 */
public interface TransferData {

    CoreNode getNode();

    RequestFactory getRequestFactory();

    FieldDataSession getFieldDataSession();

    /**
     *
     * @return the Conversation if this TransferData was generated via Conversation.startResponse()
     */
    Conversation getConversation();
}
