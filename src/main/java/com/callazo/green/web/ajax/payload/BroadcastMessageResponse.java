package com.callazo.green.web.ajax.payload;

import org.dom4j.Element;
import org.dom4j.util.UserDataElement;

/**
 * Response payload carrying an operator broadcast message (already HTML-escaped) to the browser:
 * a BROADCAST element whose MESSAGETEXT child holds the text.
 */
public class BroadcastMessageResponse extends MessagePayload {
    public static final String MESSAGE_TYPE_ID = "broadcastReq";

    private final Element broadcastRoot = new UserDataElement("BROADCAST");
    /**
     * The child element is created once. setMessageText replaces its text instead of adding
     * further elements.
     */
    private final Element messageTextElement = broadcastRoot.addElement("MESSAGETEXT");
    private String messageText;

    public BroadcastMessageResponse() {
        messageTypeId = MESSAGE_TYPE_ID;
        body.add(broadcastRoot);
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
        // Null becomes empty element text, while getMessageText still returns null.
        messageTextElement.setText(messageText == null ? "" : messageText);
    }
}
