/*
 * Carries a text message as a payload whose type id is always "clippingPostImportMessage";
 * setMessageTypeId leaves that id unchanged.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

public class ClippingPostImportMessage implements MessagePayloadableInterface
{
    String message = null;

    @Override
    public String getMessageTypeId() {
        return "clippingPostImportMessage";
    }

    @Override
    public void setMessageTypeId(String messageTypeId) {
        // the message type id is fixed
    }

    public String getMessage() {
        return  message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
